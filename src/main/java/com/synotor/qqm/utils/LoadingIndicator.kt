package com.synotor.qqm.utils

import android.app.Activity

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/** The connection check and the one loading dialog v7's screens share. */
object LoadingIndicator {
    var loadingDialog: LoadingDialog? = null

    /** Whether the device is online. */
    fun test(): Boolean = TestConnection.test()

    /** Whether the device is online; if not, the activity shows the no-internet alert. */
    fun checkConnection(activity: Activity): Boolean {
        if (test()) return true
        InfoDialog.show(activity)
        InfoDialog.setMessage(Utils.localize(R.string.errorNoInternet))
        InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { dialog, _ -> dialog.dismiss() }, 1)
        return false
    }
}
