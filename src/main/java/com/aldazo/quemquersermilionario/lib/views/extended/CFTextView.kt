/*
 * Base text view, extended by AutoResizeTextView, that replaces any typeface set on it with
 * FontManager's typeface for the same style. A null typeface counts as style 0, and in edit mode
 * the given typeface is kept.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.aldazo.quemquersermilionario.lib.utils.FontManager

open class CFTextView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setTypeface(typeface: Typeface?) {

        if (this.isInEditMode()) {
            super.setTypeface(typeface)
        } else {
            super.setTypeface(FontManager.getFontUrl(context, typeface?.style ?: 0))
        }
    }

    /**
     * Outside edit mode, style alone selects the font, and the result goes to the parent's
     * one-argument setTypeface.
     */
    override fun setTypeface(typeface: Typeface?, style: Int) {

        if (this.isInEditMode()) {
            super.setTypeface(typeface, style)
        } else {
            super.setTypeface(FontManager.getFontUrl(context, style))
        }
    }
}
