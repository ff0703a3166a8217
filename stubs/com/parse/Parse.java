// Stand-in for the Parse Android SDK's Parse entry point (com.parse): instead of connecting to a
// Parse server, it keeps the app context for the in-memory stand-in (ParseStore, ParseCloud).
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Parse {
    static volatile Context context;
    private static int logLevel = Log.ERROR;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void initialize(Configuration configuration) {
        context = configuration.context;
        if (logLevel <= Log.INFO) {
            Log.i("Parse", "in-memory stand-in for app " + configuration.applicationId + " (server " + configuration.server + " not used)");
        }
    }

    /** Runs r on the main thread, where the real SDK delivers its callbacks. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Configuration {
        final Context context;
        final String applicationId;
        final String server;

        Configuration(Builder b) {
            context = b.context;
            applicationId = b.applicationId;
            server = b.server;
        }

        public static class Builder {
            private final Context context;
            private String applicationId;
            private String server;

            public Builder(Context context) {
                this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder clientKey(String clientKey) {
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
