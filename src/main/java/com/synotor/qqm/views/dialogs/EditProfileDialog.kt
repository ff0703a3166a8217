/*
 * Reuses MessageDialog with its text field shown and filled with the player's current name. Saving
 * stores and updates the user, marks saved and closes. A shared flag tracks whether the dialog is
 * showing. The delegate hears saved only after the out animation, so the cancel button reports
 * false.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.resId

/** Changes the player's name; the delegate hears whether it was saved. */
class EditProfileDialog(activity: Activity, private val delegate: EditProfileDelegate?) : MessageDialog(activity) {

    interface EditProfileDelegate {
        fun onEditProfileClosed(saved: Boolean)
    }

    companion object {
        private var isOpen = false

        fun isOpen() = isOpen

        /** The avatars, one unlocked at each level (AVATARS[level + 1]). */
        val AVATARS = Array(29) { resId("quizit_multiplayer_avatar${it + 1}", "drawable") }
    }

    private var saved = false

    override fun onIsOpen() {
        isOpen = true
    }

    override fun onBuildLayout() {
        titleView.text = localize(R.string.editProfile)
        messageView.text = localize(R.string.name)
        editText.visibility = android.view.View.VISIBLE
        editText.setText(App.user.name)
        button(1, localize(R.string.save)) { save() }
        button(2, localize(R.string.cancel)) { cancel() }
    }

    private fun save() {
        // Surrounding spaces are dropped, so a name of only spaces counts as empty.
        val name = editText.text.toString().trim()
        if (name.isEmpty()) {
            editText.error = localize(R.string.emptyField)
            // The dialog stays open with the error shown, and nothing is saved.
            return
        }
        App.user.name = name
        App.user.update()
        saved = true
        cancel()
    }

    override fun onDialogOutAnimationFinished() {
        // The flag clears before the delegate is told, so the delegate sees isOpen() as false.
        isOpen = false
        realCancel()
        delegate?.onEditProfileClosed(saved)
    }
}
