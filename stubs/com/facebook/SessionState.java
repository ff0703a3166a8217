// Stand-in for the Facebook SDK 3's SessionState (com.facebook): whether a Session is open.
package com.facebook;

public enum SessionState {
    OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
