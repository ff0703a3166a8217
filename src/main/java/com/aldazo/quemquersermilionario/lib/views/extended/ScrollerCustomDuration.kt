/*
 * Scales the duration passed to the five-argument startScroll by a settable factor, 1.0 by
 * default, truncating toward zero. At 1.5, 250 ms becomes 375; at 0.5, 333 becomes 166.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollerCustomDuration(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

    private var mScrollFactor = 1.0

    fun setScrollDurationFactor(scrollFactor: Double) {
        this.mScrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
    }

}
