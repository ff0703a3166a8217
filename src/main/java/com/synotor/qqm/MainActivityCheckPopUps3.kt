/*
 * Handles the yes or no answer of a prompt, with the behaviour picked by classId. For classId 0,
 * yes opens the store link and only no runs the callback. For any other classId, yes may ask for
 * notification permission, and the callback then runs whatever the answer was.
 */
package com.synotor.qqm

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.utils.Utils

class MainActivityCheckPopUps3(val activity: Activity, val callback: () -> Unit, val classId: Int) : Function1<Boolean, Unit> {
    override operator fun invoke(confirm: Boolean) {
        when (this.classId) {
            0 -> {
                if (confirm) {
                    Utils.openUrl(activity, activity.getString(R.string.googlePlayLink))
                } else {
                    callback.invoke()
                }
            }
            else -> {
                if (confirm) {
                    // Notification permission is only requested at runtime from Android 13 on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // The callback runs right after this request without waiting for the
                        // user's reply; the request code is what identifies this request in the
                        // permission result.
                        ActivityCompat.requestPermissions(activity, arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS), 79136373)
                    }
                }
                callback.invoke()
            }
        }
    }
}
