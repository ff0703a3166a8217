/*
 * Runs as a no-argument function that hides the loading dialog, turns premium status off in
 * WMAdManager and unchecks the premium checkbox on the debug screen.
 */
package com.synotor.qqm

import android.widget.CheckBox

import com.synotor.wmads.WMAdManager

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog

class DebugActivityResetInAppsAction(
    private val loadingDialog: LoadingDialog,
    private val activity: DebugActivity
) :
    () -> Unit {
    override fun invoke() {
        loadingDialog.hide(true)
        WMAdManager.setPremium(false)
        // Uncheck the premium checkbox
        activity.findViewById<CheckBox>(105).isChecked = false
    }
}
