// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): log() and logException() write
// the message with android.util.Log and keep the last 50 in memory (so a test can see it arrived) instead
// of sending them with crash reports.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    /** The last messages logged, oldest first. */
    @JvmField
    val logs = ArrayList<String>()

    @JvmStatic
    fun log(message: String?) {
        Log.i("Crashlytics", message ?: "null")
        synchronized(logs) {
            logs.add(message ?: "null")
            if (logs.size > 50) logs.removeAt(0)
        }
    }

    @JvmStatic
    fun logException(throwable: Throwable) {
        log(throwable.toString())
    }
}
