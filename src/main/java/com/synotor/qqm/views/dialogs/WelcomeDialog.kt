/*
 * Welcomes the player with their gold count and an OK button that closes the dialog. A shared
 * isOpen flag is true from onIsOpen() until the out animation ends.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize

/** Welcomes a player new to the game, with the gold bars they start with. */
class WelcomeDialog(activity: Activity, private val callback: () -> Unit) : MessageDialog(activity) {

    companion object {
        /**
         * Lives in the companion, so callers can check it without an instance.
         */
        private var isOpen = false

        fun isOpen() = isOpen
    }

    override fun onIsOpen() {
        isOpen = true
    }

    override fun onBuildLayout() {
        titleView.text = localize(R.string.welcome)
        messageView.text = localize(R.string.welcomeMessage, formatNumber(App.user.goldBars))
        button(1, localize(R.string.ok)) { cancel() }
    }

    override fun onDialogOutAnimationFinished() {
        isOpen = false
        realCancel()
        // Runs only after the dialog is removed.
        callback()
    }
}
