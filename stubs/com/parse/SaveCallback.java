// Stand-in for the Parse Android SDK's SaveCallback (com.parse): told on the main thread when a
// save into the in-memory stand-in store has finished.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
