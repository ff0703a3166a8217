/*
 * Shows a localized "video not available" message with an OK button and a close button, and routes
 * taps on both to this dialog's onClick, which closes it. The out-animation hook then calls
 * realCancel and onClose, so the caller's callback runs only after that animation ends.
 */
package pt.synotor.walkmebase.views.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.utils.localize

/** "No video to watch now": its OK (or close) button closes it, then onClose runs. */
class VideoNotAvailableDialog(activity: Activity, private val onClose: () -> Unit) :
    BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    override val layoutId: Int
        get() = R.layout.popup_video_not_available

    override fun onBuildLayout() {
        // If rootView is null, nothing is filled in and neither button gets a listener.
        val root = rootView ?: return
        root.findViewById<TextView>(R.id.popupMessageTextView).text = localize(R.string.videoNotAvailable)
        root.findViewById<Button>(R.id.okButton).apply {
            text = localize(R.string.ok)
            setOnClickListener(this@VideoNotAvailableDialog)
        }
        root.findViewById<View>(R.id.closeButton).setOnClickListener(this)
    }

    override fun onIsOpen() {}

    override fun onClick(view: View) {
        super.onClick(view)
        cancel()
    }

    /**
     * realCancel runs before onClose, so the dialog is already dismissed when the caller's code
     * runs.
     */
    override fun onDialogOutAnimationFinished() {
        realCancel()
        onClose()
    }
}
