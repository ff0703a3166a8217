// Stand-in for the Parse Android SDK's ParseAnalytics (com.parse): logs the "app opened" event
// and keeps the last ones in memory (so a test can see it arrived) instead of sending it to Parse.
package com.parse;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ParseAnalytics {
    /** The last events received, oldest first (at most 50). */
    public static final List<String> events = new ArrayList<>();

    public static void trackAppOpenedInBackground(Intent intent) {
        String event = "appOpened " + (intent != null ? intent.getAction() : null);
        Log.i("ParseAnalytics", event);
        synchronized (events) {
            events.add(event);
            if (events.size() > 50) events.remove(0);
        }
    }
}
