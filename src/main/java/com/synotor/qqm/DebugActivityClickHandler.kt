/*
 * Runs one of several debug screen actions through a single Function1, with the action fixed by
 * cid when the handler is built. The first three cases act only when handed true: opening the
 * localized store link, asking for notification permission, or playing a video through
 * VideoManager. The later cases take the clicked View. They start or stop debugActivity's
 * updateTask, close the shared InfoDialog.pw popup unless InfoDialog.lockHide is set, send a
 * broadcast, or call checkPodiums. The argument is cast without a check, so a wrong type for the
 * given cid throws ClassCastException.
 */
package com.synotor.qqm

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.millonario.lite.R

import kotlin.jvm.internal.Lambda

import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

// Debug screen callbacks selected by cid: 0-2 receive a Boolean confirmation, the others the clicked View
class DebugActivityClickHandler(private val debugActivity: DebugActivity, private val cid: Int) : Lambda<Unit>(1), Function1<Any?, Unit> {
    override fun invoke(o: Any?) {
        when (cid) {
            0 -> {
                val b = o as Boolean
                if (b) {
                    val context = this@DebugActivityClickHandler.debugActivity
                    // The link is opened only on a true answer; false does nothing.
                    Utils.openUrl(context, localize(R.string.googlePlayLink))
                }
            }
            1 -> {
                val b3 = o as Boolean
                if (b3) {
                    val activity = this@DebugActivityClickHandler.debugActivity
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        var z = true
                        // On API 33 and above POST_NOTIFICATIONS is a runtime permission, so a
                        // request is made only when it is not yet granted; below API 33 this case
                        // does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            z = false
                        }
                        if (!z) {
                            // The result comes back to the activity's onRequestPermissionsResult
                            // under this request code.
                            ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 79136373)
                        }
                    }
                }
            }
            2 -> {
                val b2 = o as Boolean
                if (b2) {
                    VideoManager.watchVideo(this@DebugActivityClickHandler.debugActivity, "Debug", true, false)
                }
            }
            3 -> {
                val view = o as View
                try {
                    // While lockHide is set the popup stays open, but the update below still
                    // starts.
                    if (!InfoDialog.lockHide) {
                        try {
                            if (InfoDialog.pw != null) InfoDialog.pw?.cancel()
                            InfoDialog.pw = null
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    // If updateTask is null, the !! throws NullPointerException, which the outer
                    // catch swallows, so nothing starts.
                    this@DebugActivityClickHandler.debugActivity.updateTask!!.startUpdate()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            4 -> {
                val view = o as View
                if (!InfoDialog.lockHide) {
                    try {
                        if (InfoDialog.pw != null) InfoDialog.pw?.cancel()
                        InfoDialog.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                try {
                    // stop and checkPodiums share one try block, so if stop throws, including when
                    // updateTask is null, checkPodiums is skipped; updateTask is still cleared
                    // afterwards.
                    this@DebugActivityClickHandler.debugActivity.updateTask!!.stop()
                    this@DebugActivityClickHandler.debugActivity.checkPodiums()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                this@DebugActivityClickHandler.debugActivity.updateTask = null
            }
            5 -> {
                val view = o as View
                try {
                    // Here the stop failure is caught on its own, so the task is cleared and
                    // checkPodiums at the end still runs even when stopping fails.
                    this@DebugActivityClickHandler.debugActivity.updateTask!!.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                this@DebugActivityClickHandler.debugActivity.updateTask = null
                if (!InfoDialog.lockHide) {
                    try {
                        if (InfoDialog.pw != null) InfoDialog.pw?.cancel()
                        InfoDialog.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                this@DebugActivityClickHandler.debugActivity.checkPodiums()
            }
            6 -> {
                val view = o as View
                if (!InfoDialog.lockHide) {
                    try {
                        // Unlike the other cases, this path dismisses the popup rather than
                        // cancelling it.
                        if (InfoDialog.pw != null) InfoDialog.pw?.dismiss()
                        InfoDialog.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                // This implicit broadcast names only an action, so it reaches any receiver
                // registered for "killGlobal".
                val intentToSend = Intent("killGlobal")
                this@DebugActivityClickHandler.debugActivity.sendBroadcast(intentToSend)
                this@DebugActivityClickHandler.debugActivity.checkPodiums()
            }
            else -> {
                // Any cid outside 0 to 6, negative values included, lands here: it closes the
                // popup if allowed and rechecks podiums.
                val view = o as View
                if (!InfoDialog.lockHide) {
                    try {
                        if (InfoDialog.pw != null) InfoDialog.pw?.cancel()
                        InfoDialog.pw = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                this@DebugActivityClickHandler.debugActivity.checkPodiums()
            }
        }

    }
}
