/*
 * Image button that tints its image with a colour filter while a touch is down and clears it on
 * release or cancel, only while enabled; the event still goes on to normal ImageButton handling.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton
import com.aldazo.quemquersermilionario.lib.R

class WMImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageButton(context, attrs, defStyleAttr) {
    private var _colorFilter = Color.argb(150, 155, 155, 155)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.WMImageButton, defStyleAttr, 0)
        // Default is a semi-transparent grey that styleable index 0 overrides; setTouchColorFilter
        // affects only later touches.
        _colorFilter = a.getColor(0, _colorFilter)
        a.recycle()
    }

    fun setTouchColorFilter(color: Int) {
        _colorFilter = color
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEnabled) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                setColorFilter(_colorFilter)
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                setColorFilter(null)
            }
        }

        return super.onTouchEvent(event)
    }
}
