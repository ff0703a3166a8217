/*
 * Singleton no-argument callback whose only action is hiding the current PopUp.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import com.aldazo.quemquersermilionario.lib.popup.PopUp

object CheckAdLoadedOk : () -> Unit {
    override operator fun invoke() {
        PopUp.hide()
    }
}
