package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.views.dialogs.BaseDialog

/** The plain pop-ups (popup_message): a title, a message, an optional text field and up to two buttons. */
abstract class MessageDialog(activity: Activity) : BaseDialog(activity, R.style.modalDialogStyleMatchParent) {

    override val layoutId: Int
        get() = R.layout.popup_message

    val titleView: TextView get() = rootView!!.findViewById(R.id.messageTitleTextView)
    val messageView: TextView get() = rootView!!.findViewById(R.id.messageTextView)
    val editText: EditText get() = rootView!!.findViewById(R.id.messageEditText)

    /** Shows button 1 or 2 with the text; a tap runs the action. */
    fun button(slot: Int, text: String, action: () -> Unit) {
        val button: Button = rootView!!.findViewById(if (slot == 2) R.id.messageButton2 else R.id.messageButton1)
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            onClick(it)
            action()
        }
    }
}
