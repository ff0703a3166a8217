package com.aldazo.quemquersermilionario.lib.utils

import com.aldazo.quemquersermilionario.lib.BuildConfig

/**
 * Trace log of the app. Writes to the Android log only in debug builds, so release builds stay
 * silent.
 */
object Log {

    fun e(tag: String, msg: String) {
        if (BuildConfig.DEBUG) {
            android.util.Log.e(tag, msg)
        }
    }
}
