package pt.synotor.walkmebase.views.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * v7's alert: one at a time, a message and up to two buttons (slots 1 and 2). A button runs its
 * listener; one handed the alert leaves the closing to it. With lockHide the alert can't be closed
 * with Back.
 */
object InfoDialog {

    var lockHide = false

    /** The alert on screen, if any. */
    var pw: BaseDialog? = null

    var message = ""
        private set

    fun show(activity: Activity) {
        dismiss(false)
        message = ""
        pw = Popup(activity).also {
            it.setCancelable(!lockHide)
            it.showDialog(activity)
        }
    }

    fun setMessage(message: String) {
        this.message = message
        (pw as? Popup)?.messageView?.text = message
    }

    fun setTitle(title: String) {
        (pw as? Popup)?.rootView?.findViewById<TextView>(R.id.messageTitleTextView)?.text = title
    }

    fun setButtonTextAndListener(text: String, listener: (InfoDialog, View) -> Unit, slot: Int) {
        val button = (pw as? Popup)?.button(slot) ?: return
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener { listener(this, it) }
    }

    /** A listener that isn't handed the alert: the alert closes, then the listener runs. */
    fun setButtonTextAndListener(text: String, listener: View.OnClickListener, slot: Int) {
        setButtonTextAndListener(text, { dialog, view ->
            dialog.dismiss()
            listener.onClick(view)
        }, slot)
    }

    fun isShowing(): Boolean = pw?.isShowing == true

    fun dismiss() = dismiss(true)

    private fun dismiss(unlock: Boolean) {
        pw?.realCancel()
        pw = null
        if (unlock) lockHide = false
    }

    private class Popup(activity: Activity) : BaseDialog(activity, R.style.modalDialogStyleMatchParent) {
        var messageView: TextView? = null

        override val layoutId: Int
            get() = R.layout.popup_message

        override fun onBuildLayout() {
            messageView = rootView?.findViewById(R.id.messageTextView)
            messageView?.text = message
        }

        fun button(slot: Int): Button? = rootView?.findViewById(if (slot == 2) R.id.messageButton2 else R.id.messageButton1)

        override fun onIsOpen() {}

        override fun cancel() {
            if (!lockHide) InfoDialog.dismiss()
        }
    }
}
