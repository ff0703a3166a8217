// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.share.widget): it can be shown
// while a user is signed in through the login stand-in; "sending" the request logs it and keeps
// it in memory (no one on Facebook receives it).
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    /** The requests sent, oldest first. */
    public static final List<GameRequestContent> sent = new ArrayList<>();

    public static boolean canShow() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static void show(Activity activity, GameRequestContent content) {
        Log.i("GameRequestDialog", "game request " + content);
        synchronized (sent) {
            sent.add(content);
        }
    }
}
