/*
 * A TableRow that shows the same press feedback: alpha drops to 0.5 on ACTION_DOWN, goes back to 1
 * on ACTION_UP or ACTION_CANCEL, and LinearLayout-style handling from TableRow still decides the
 * touch result.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TableRow

class AlphaTableRow(context: Context, attrs: AttributeSet?) : TableRow(
    context, attrs) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(me: MotionEvent): Boolean {
        if (me.action == MotionEvent.ACTION_DOWN) {
            alpha = 0.5f
        } else if (me.action == MotionEvent.ACTION_UP || me.action == MotionEvent.ACTION_CANCEL) {
            alpha = 1f
        }
        return super.onTouchEvent(me)
    }
}
