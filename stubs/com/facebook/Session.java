// Stand-in for the Facebook SDK 3's Session (com.facebook), as the older screens use it: the active
// session signs in through the login stand-in (LoginManager), so it is this device's own profile.
// Opening and closing tell the caller's callback and those of the live UiLifecycleHelpers, on the
// main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final List<StatusCallback> helpers = new ArrayList<>();
    private static Session active;

    private SessionState state = SessionState.CLOSED;

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    /** Signs in (this stand-in needs no login screen) and makes the open session the active one. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        LoginManager.getInstance().signIn(activity);
        return open(callback);
    }

    /** The session of a login still held (the current access token), or null. */
    public static Session openActiveSessionFromCache(Context context) {
        return AccessToken.getCurrentAccessToken() == null ? null : open(null);
    }

    private static Session open(StatusCallback callback) {
        active = new Session();
        active.change(SessionState.OPENED, callback);
        return active;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public void closeAndClearTokenInformation() {
        LoginManager.getInstance().logOut();
        change(SessionState.CLOSED, null);
    }

    /** This stand-in starts no login activity, so there is no result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void change(final SessionState state, StatusCallback callback) {
        this.state = state;
        final List<StatusCallback> told = new ArrayList<>(helpers);
        if (callback != null) told.add(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StatusCallback c : told) c.call(this, state, null);
        });
    }
}
