// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget): a plain Button, usable
// in layouts, that logs in through the login stand-in (LoginManager) when tapped, or logs out when
// a user is signed in. Its text says which ("Log in with Facebook" / "Log out").
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class LoginButton extends Button {
    private static final Set<LoginButton> buttons = Collections.newSetFromMap(new WeakHashMap<>());

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private List<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        synchronized (buttons) {
            buttons.add(this);
        }
        update();
        setOnClickListener(v -> {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
                return;
            }
            Context c = getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c instanceof Activity) {
                LoginManager.getInstance().registerCallback(callbackManager, callback);
                LoginManager.getInstance().logInWithReadPermissions((Activity) c, permissions);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    /** Stand-in only: LoginManager calls this when the user signs in or out. */
    public static void updateAll() {
        List<LoginButton> list;
        synchronized (buttons) {
            list = new ArrayList<>(buttons);
        }
        for (LoginButton button : list) {
            if (Looper.myLooper() == Looper.getMainLooper()) button.update();
            else new Handler(Looper.getMainLooper()).post(button::update);
        }
    }

    private void update() {
        setText(AccessToken.getCurrentAccessToken() != null ? "Log out" : "Log in with Facebook");
    }
}
