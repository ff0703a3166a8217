// Stand-in for the Parse Android SDK's FunctionCallback (com.parse): gets a cloud function's
// result (see ParseCloud) on the main thread.
package com.parse;

public interface FunctionCallback<T> {
    void done(T object, ParseException e);
}
