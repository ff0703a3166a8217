// Stand-in for the Facebook SDK 3's UiLifecycleHelper (com.facebook): while its activity lives
// (onCreate to onDestroy) its callback hears the Session stand-in's changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (callback != null) Session.helpers.add(callback);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        Session.helpers.remove(callback);
    }
}
