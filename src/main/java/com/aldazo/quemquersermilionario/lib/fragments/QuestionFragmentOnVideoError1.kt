package com.aldazo.quemquersermilionario.lib.fragments

import com.aldazo.quemquersermilionario.lib.popup.PopUp

/**
 * Closes the current pop-up when the video reports an error.
 */
class QuestionFragmentOnVideoError1 : () -> Unit {
    override operator fun invoke() {
        PopUp.hide()
    }
}
