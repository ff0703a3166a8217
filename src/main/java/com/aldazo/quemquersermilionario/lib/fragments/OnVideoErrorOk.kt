/*
 * Singleton no-argument callback that only hides the current PopUp when invoked.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import com.aldazo.quemquersermilionario.lib.popup.PopUp

object OnVideoErrorOk : () -> Unit {
    override operator fun invoke() {
        PopUp.hide()
    }
}
