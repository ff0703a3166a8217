// Stand-in for the Facebook SDK 3's WebDialog (com.facebook.widget), the feed dialog: with an open
// Session the post is made at once (this stand-in has no Facebook to show), and the listener gets
// its post id; without one it gets an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static long posts;

    private final Session session;
    private final OnCompleteListener listener;

    private WebDialog(Session session, OnCompleteListener listener) {
        this.session = session;
        this.listener = listener;
    }

    public void show() {
        final Bundle values = new Bundle();
        final FacebookException error = session != null && session.isOpened() ? null : new FacebookException("no open session");
        if (error == null) values.putString("post_id", "post_" + (++posts));
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values, error));
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, listener);
        }
    }
}
