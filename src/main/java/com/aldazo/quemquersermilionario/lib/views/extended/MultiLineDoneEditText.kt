/*
 * Rewrites the editor options given to the keyboard so that this multi-line field offers a Done
 * action key.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

class MultiLineDoneEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        // The low byte holds the action, e.g. options 0x10000006 give 0x06.
        val imeActions = outAttrs.imeOptions and 0xff

        // replace the IME action with Done and let it show on multi-line input
        if ((imeActions and EditorInfo.IME_ACTION_DONE) != 0) {
            // XOR with the low byte clears it, so 0x10000006 becomes 0x10000000 before Done is
            // OR-ed back in.
            outAttrs.imeOptions = imeActions xor outAttrs.imeOptions
            outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_ACTION_DONE
        }

        if ((outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            // Left set, this flag tells the keyboard not to put the action on the Enter key.
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
        }

        return connection
    }
}
