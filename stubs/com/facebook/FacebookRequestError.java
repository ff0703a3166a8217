// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook): the error of a Graph
// request the Graph stand-in (GraphRequest) refuses.
package com.facebook;

public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + message;
    }
}
