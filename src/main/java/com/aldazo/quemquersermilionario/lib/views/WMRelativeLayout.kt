/*
 * RelativeLayout whose position can be set as a fraction of its own width or height. Each setter
 * stores the fraction, then moves the view at once if it has a size, or defers the move to the
 * next pre-draw pass when it is not measured yet.
 */
package com.aldazo.quemquersermilionario.lib.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

class WMRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private var preDrawListenerX: ViewTreeObserver.OnPreDrawListener? = null
    private var preDrawListenerY: ViewTreeObserver.OnPreDrawListener? = null

    var xFraction: Float = 0.toFloat()
        get() = field
        set(fraction) {
            field = fraction

            // Width is 0 before layout, so one self-removing pre-draw listener reassigns
            // xFraction, rerunning this setter with the latest stored fraction; calls in between
            // only update the field.
            if (width == 0) {
                if (preDrawListenerX == null) {
                    preDrawListenerX = object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            viewTreeObserver.removeOnPreDrawListener(preDrawListenerX)
                            preDrawListenerX = null
                            xFraction = xFraction
                            return true
                        }
                    }
                    viewTreeObserver.addOnPreDrawListener(preDrawListenerX)
                }
                return
            }

            // E.g. width 400 and fraction -1 give x = -400, one full width to the left.
            x = width * fraction
        }

    var yFraction: Float = 0.toFloat()
        get() = field
        set(fraction) {
            field = fraction

            if (height == 0) {
                if (preDrawListenerY == null) {
                    preDrawListenerY = object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            viewTreeObserver.removeOnPreDrawListener(preDrawListenerY)
                            preDrawListenerY = null
                            yFraction = yFraction
                            return true
                        }
                    }
                    viewTreeObserver.addOnPreDrawListener(preDrawListenerY)
                }
                return
            }

            // Height 300 and fraction 0.5 give y = 150.
            y = height * fraction
        }

}
