// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): logEvent
// writes the event with android.util.Log and keeps the last 50 in memory (so a test can see an
// event reached the tracker) instead of sending it; nothing is kept while collection is off.
// The app's tracker switches collection through the obfuscated member path zzb.zzL(boolean) of
// the real SDK, so that exact field and method name exist here, on a class of this stand-in's own.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /** The last events logged, oldest first. */
    public static final List<String> events = new ArrayList<>();

    public final CollectionSwitch zzb = new CollectionSwitch();

    public static final class CollectionSwitch {
        volatile boolean enabled = true;

        /** Turns analytics collection on or off. */
        public void zzL(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (!zzb.enabled) return;
        StringBuilder event = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) event.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", event.toString());
        synchronized (events) {
            events.add(event.toString());
            if (events.size() > 50) events.remove(0);
        }
    }
}
