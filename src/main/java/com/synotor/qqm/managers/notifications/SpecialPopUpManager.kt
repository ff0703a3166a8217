package com.synotor.qqm.managers.notifications

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.views.dialogs.AnnouncementDialog
import com.synotor.qqm.views.dialogs.WelcomeDialog

import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * The pop-ups v7's home screen shows on special occasions. Each shows its pop-up and runs callback
 * once it has gone; with preview (the debug screen) a bonus pays no gold.
 */
object SpecialPopUpManager {
    /** Set by the migration for a player new to the game: the home screen welcomes them. */
    var isNewUser = false

    /** The gold of the welcome-back and update bonuses. */
    const val BONUS_GOLD = 50L

    fun showWelcomePopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        WelcomeDialog(activity, callback).showDialog(activity)

    fun showWelcomeBackPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        AnnouncementDialog(activity, localize(R.string.welcomeBack), localize(R.string.welcomeBackMessage), "", BONUS_GOLD,
            "WELCOME BACK", !preview, callback = callback).showDialog(activity)

    fun showUpdateBonusPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        AnnouncementDialog(activity, localize(R.string.updateSucess), localize(R.string.updateBonusMessage), "", BONUS_GOLD,
            "UPDATE BONUS", !preview, callback = callback).showDialog(activity)

    fun showWhatsNewPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        AnnouncementDialog(activity, localize(R.string.whatsNew), localize(R.string.whatsNewMessage), "", 0L,
            "WHATS NEW", false, callback = callback).showDialog(activity)

    /** A newer version: yes opens the store's page. */
    fun showUpdateAvailablePopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        ask(activity, localize(R.string.appUpdateAvailable), callback) { Utils.openUrl(activity, localize(R.string.googlePlayLink)) }

    /** The offer of notifications: yes asks for the permission (Android 13 and later). */
    fun showNotificationPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        ask(activity, localize(R.string.allowNotifications), callback) {
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 79136373)
            }
        }

    private fun ask(activity: Activity, message: String, callback: () -> Unit, onYes: () -> Unit) {
        InfoDialog.show(activity)
        InfoDialog.setMessage(message)
        InfoDialog.setButtonTextAndListener(localize(R.string.yes), { dialog, _ ->
            dialog.dismiss()
            onYes()
            callback()
        }, 1)
        InfoDialog.setButtonTextAndListener(localize(R.string.no), { dialog, _ ->
            dialog.dismiss()
            callback()
        }, 2)
    }
}
