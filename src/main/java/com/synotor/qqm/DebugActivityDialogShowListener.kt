/*
 * Reveals the close button of the video-unavailable dialog once the dialog is shown, and wires it
 * to DebugActivityClickListener with classId 0, which cancels the dialog and starts a video. If
 * the close button is not found, nothing happens.
 */
package com.synotor.qqm

import android.content.DialogInterface
import android.view.View
import android.widget.ImageButton

import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.views.dialogs.VideoNotAvailableDialog

class DebugActivityDialogShowListener(
    private val dialog: VideoNotAvailableDialog,
    private val activity: DebugActivity
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        dialog.findViewById<ImageButton>(R.id.closeButton)?.apply {
            this.visibility = View.VISIBLE
            setOnClickListener(
                DebugActivityClickListener(
                    dialog,
                    activity,
                    0
                )
            )
        }
    }

}
