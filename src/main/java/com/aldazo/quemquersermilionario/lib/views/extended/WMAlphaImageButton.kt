/*
 * Image button that dims while pressed, fading the whole view when it has no image and only its
 * image otherwise.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton

/**
 * [ImageButton] that lowers its alpha while pressed.
 */
class WMAlphaImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ImageButton(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)

        // mutate keeps the alpha change from reaching other views that share the drawable's state;
        // 127 is about half of 255.
        if (drawable == null)
            alpha = if (pressed) 0.5f else 1.0f
        else
            drawable.mutate().alpha = if (pressed) 127 else 255
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(me: MotionEvent): Boolean {
        return super.onTouchEvent(me)
    }
}
