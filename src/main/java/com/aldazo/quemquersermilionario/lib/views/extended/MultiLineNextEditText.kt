/*
 * Applies the same editor-option rewrite with Next, so this multi-line field's keyboard shows a
 * Next action key.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

class MultiLineNextEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        val imeActions = outAttrs.imeOptions and 0xff

        // replace the IME action with Next and let it show on multi-line input
        if ((imeActions and EditorInfo.IME_ACTION_NEXT) != 0) {
            // Clears the action byte first, e.g. 0x40000005 becomes 0x40000000, then Next is OR-ed
            // in.
            outAttrs.imeOptions = imeActions xor outAttrs.imeOptions
            outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_ACTION_NEXT
        }

        if ((outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // Left set, this flag tells the keyboard not to put the action on the Enter key.
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
        }

        // If super returned null, super is called again with the rewritten options and that result
        // is returned.
        return connection ?: super.onCreateInputConnection(outAttrs)
    }

}
