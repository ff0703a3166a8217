package com.synotor.qqm

import android.app.Activity

import pt.synotor.walkmebase.managers.PreferencesManager

/** v7's logout: the player's account data leaves this device and the Facebook session ends. */
object LoginManager {
    fun logout(activity: Activity) {
        com.facebook.login.LoginManager.getInstance().logOut()
        PreferencesManager.logout()
    }
}
