// Stand-in for the Parse Android SDK's ParseException (com.parse): the error the in-memory
// stand-in store and cloud functions report. Written from how the app calls it.
package com.parse;

public class ParseException extends Exception {
    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
