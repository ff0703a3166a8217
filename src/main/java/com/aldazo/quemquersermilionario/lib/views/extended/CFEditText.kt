/*
 * EditText that routes each setTypeface call through FontManager, choosing the font by style,
 * except in edit mode, where the given typeface is used as is.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText
import com.aldazo.quemquersermilionario.lib.utils.FontManager

class CFEditText : EditText {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    override fun setTypeface(typeface: Typeface?) {
        if (this.isInEditMode()) {
            super.setTypeface(typeface)
        } else {
            super.setTypeface(FontManager.getFontUrl(context, typeface?.style ?: 0))
        }
    }

    /**
     * Outside edit mode only style is passed on, and the typeface argument is dropped.
     */
    override fun setTypeface(typeface: Typeface?, style: Int) {
        if (this.isInEditMode()) {
            super.setTypeface(typeface, style)
        } else {
            super.setTypeface(FontManager.getFontUrl(context, style))
        }

    }
}
