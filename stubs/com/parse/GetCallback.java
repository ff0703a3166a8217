// Stand-in for the Parse Android SDK's GetCallback (com.parse): told on the main thread when an
// object has been read from the in-memory stand-in store (or with the error when it could not be).
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
