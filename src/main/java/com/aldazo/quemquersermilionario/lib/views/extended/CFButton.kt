/*
 * Button that replaces any typeface set on it with the typeface FontManager returns for the same
 * style, so the app font is used wherever a typeface is set. In edit mode the given typeface is
 * passed through unchanged and FontManager is not called.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.Button
import com.aldazo.quemquersermilionario.lib.utils.FontManager

open class CFButton : Button {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setTypeface(typeface: Typeface?) {
        if (this.isInEditMode()) {
            super.setTypeface(typeface)
        } else {
            super.setTypeface(FontManager.getFontUrl(context, typeface?.style ?: 0))
        }
    }

    /**
     * Outside edit mode the typeface argument is ignored; only style decides what FontManager
     * returns.
     */
    override fun setTypeface(typeface: Typeface?, style: Int) {
        if (this.isInEditMode()) {
            super.setTypeface(typeface, style)
        } else {
            super.setTypeface(FontManager.getFontUrl(context, style))
        }

    }

}
