package com.synotor.qqm.utils

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.utils.TestConnection

/** The connection check and the one loading dialog v7's screens share. */
object LoadingIndicator {
    var loadingDialog: LoadingDialog? = null

    /** Whether the device is online. */
    fun test(): Boolean = TestConnection.test()
}
