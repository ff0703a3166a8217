// Stand-in for the Facebook SDK's GameRequestContent (com.facebook.share.model): a game request
// (invitation) as the app builds it for the GameRequestDialog stand-in.
package com.facebook.share.model;

public class GameRequestContent {
    final String to;
    final String title;
    final String message;

    private GameRequestContent(Builder b) {
        to = b.to;
        title = b.title;
        message = b.message;
    }

    @Override
    public String toString() {
        return "to=" + to + " title=" + title + " message=" + message;
    }

    public static class Builder {
        private String to;
        private String title;
        private String message;

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
