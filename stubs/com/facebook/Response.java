// Stand-in for the Facebook SDK 3's Response (com.facebook): the error of a Request, if any.
package com.facebook;

public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
