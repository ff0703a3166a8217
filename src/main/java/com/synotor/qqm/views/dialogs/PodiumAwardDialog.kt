package com.synotor.qqm.views.dialogs

import android.app.Activity

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.db.models.Podium

import pt.synotor.walkmebase.utils.localize

/** Tells the player of a place won on a week's podium (place 1 to 3). */
class PodiumAwardDialog(activity: Activity, val podium: Podium?, val place: Int) : MessageDialog(activity) {

    interface PodiumAwardDelegate

    companion object {
        private var isOpen = false

        fun isOpen() = isOpen
    }

    /** Off until the dialog has come in. */
    var canClose = false

    override fun onIsOpen() {
        isOpen = true
    }

    override fun onBuildLayout() {
        titleView.text = localize(R.string.podiumAwardTitle)
        messageView.text = localize(R.string.podiumAwardMessage, place.toString())
        button(1, localize(R.string.great)) { if (canClose) cancel() }
    }

    override fun onDialogInAnimationFinished() {
        canClose = true
    }

    override fun onDialogOutAnimationFinished() {
        isOpen = false
        realCancel()
    }
}
