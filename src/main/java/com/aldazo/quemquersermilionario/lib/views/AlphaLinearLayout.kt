/*
 * Dims this LinearLayout to half opacity when a touch goes down on it and restores full opacity
 * when that touch is released or cancelled.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

open class AlphaLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(me: MotionEvent): Boolean {
        if (me.action == MotionEvent.ACTION_DOWN) {
            alpha = 0.5f
        } else if (me.action == MotionEvent.ACTION_UP || me.action == MotionEvent.ACTION_CANCEL) {
            alpha = 1f
        }
        // The alpha change is only visual, so the result still comes from LinearLayout's own touch
        // handling.
        return super.onTouchEvent(me)
    }
}
