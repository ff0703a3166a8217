package com.synotor.qqm.managers.notifications

import android.app.Activity

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.MainActivityCheckPopUps3
import com.synotor.qqm.views.dialogs.AnnouncementDialog
import com.synotor.qqm.views.dialogs.WelcomeDialog

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * The pop-ups v7's home screen shows on special occasions. Each shows its pop-up and runs callback
 * once it has gone; with preview (the debug screen) a bonus pays no gold.
 */
object SpecialPopUpManager {
    /** Set by the migration for a player new to the game: the home screen welcomes them. */
    var isNewUser = false

    /** Set by a reminder to an idle player, opened: the home screen welcomes them back and counts the click (this
     *  build posts no such reminder, so they stay off). */
    var showWelcomeBack = false
    var didClickWelcomeBack = false

    /** Set once the home screen has offered notifications in this run. */
    var didRequestPermission = false

    /** True once after the game was updated (the version seen last is older; a first start is no update). */
    fun didUpdateApp(): Boolean {
        val version = BaseApp.context.packageManager.getPackageInfo(BaseApp.context.packageName, 0).versionCode.toLong()
        val last = PreferencesManager.getSavedValueLongNoEnc(version, "prefs_last_app_version")
        PreferencesManager.saveValueLongNoEnc(version, "prefs_last_app_version")
        return last < version
    }

    /** The announcements' animation (assets/loading_success_tick.json: the art of theirs isn't in the project). */
    private const val TICK = "loading_success_tick.json"

    /** The gold of the welcome-back and update bonuses. */
    const val BONUS_GOLD = 50L

    /** Shown (but as a preview) the welcome, welcome back and what's new are marked seen: once each. */
    fun showWelcomePopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        WelcomeDialog(activity) {
            if (!preview) {
                isNewUser = false
                PreferencesManager.saveValueBooleanNoEnc("pref_new_user", false)
            }
            callback()
        }.showDialog(activity)

    fun showWelcomeBackPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) {
        if (!preview) showWelcomeBack = false
        AnnouncementDialog(activity, localize(R.string.welcomeBack), localize(R.string.welcomeBackMessage), TICK, BONUS_GOLD,
            "WELCOME BACK", !preview, callback = callback).showDialog(activity)
    }

    fun showUpdateBonusPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        AnnouncementDialog(activity, localize(R.string.updateSucess), localize(R.string.updateBonusMessage), TICK, BONUS_GOLD,
            "UPDATE BONUS", !preview, callback = callback).showDialog(activity)

    fun showWhatsNewPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) {
        if (!preview) PreferencesManager.saveValueBooleanNoEnc("pref_should_show_whats_new_v20230401", false)
        AnnouncementDialog(activity, localize(R.string.whatsNew), localize(R.string.whatsNewMessage), TICK, 0L,
            "WHATS NEW", false, callback = callback).showDialog(activity)
    }

    /** A newer version: yes opens the store's page (MainActivityCheckPopUps3, kind 0). */
    fun showUpdateAvailablePopUp(activity: Activity, preview: Boolean, callback: () -> Unit) =
        ask(activity, localize(R.string.appUpdateAvailable), MainActivityCheckPopUps3(activity, callback, 0))

    /** The offer of notifications: yes asks for the permission (Android 13 and later; MainActivityCheckPopUps3, kind 1). */
    fun showNotificationPopUp(activity: Activity, preview: Boolean, callback: () -> Unit) {
        didRequestPermission = true
        ask(activity, localize(R.string.allowNotifications), MainActivityCheckPopUps3(activity, callback, 1))
    }

    private fun ask(activity: Activity, message: String, answer: (Boolean) -> Unit) {
        InfoDialog.show(activity)
        InfoDialog.setMessage(message)
        InfoDialog.setButtonTextAndListener(localize(R.string.yes), { dialog, _ ->
            dialog.dismiss()
            answer(true)
        }, 1)
        InfoDialog.setButtonTextAndListener(localize(R.string.no), { dialog, _ ->
            dialog.dismiss()
            answer(false)
        }, 2)
    }
}
