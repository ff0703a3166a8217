// Stand-in for the Facebook SDK's LoginManager (com.facebook.login): a login with no Facebook app
// or web page. It signs in this device's own Facebook profile: a numeric id made once and kept in
// this stand-in's preferences, with the name "Facebook User". The registered callback gets
// onSuccess on the main thread, with the current AccessToken and Profile already set.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.widget.LoginButton;

import java.util.Collection;
import java.util.Random;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = signIn(activity);
        final FacebookCallback<LoginResult> cb = callback;
        if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(new LoginResult(token)));
    }

    /** Signs this device's profile in, without the registered callback (SDK 3's Session has callbacks of its own). */
    public AccessToken signIn(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("facebook_stand_in", Activity.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 899999999999999L));
            prefs.edit().putString("id", id).apply();
        }
        final AccessToken token = new AccessToken(id);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(id, "Facebook User"));
        LoginButton.updateAll();
        return token;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        LoginButton.updateAll();
    }
}
