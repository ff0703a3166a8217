package com.synotor.qqm.views.animation

import android.animation.ObjectAnimator
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

/** A pop: the view played on (or the one given) grows by percent % and comes back, in duration ms. */
class PopAnimator(duration: Int, private val view: View?, private val percent: Int) : BaseViewAnimator() {
    init {
        setDuration(duration.toLong())
    }

    override fun prepare(target: View) {
        val popped = view ?: target
        val peak = 1f + percent / 100f
        animatorAgent.playTogether(
            ObjectAnimator.ofFloat(popped, View.SCALE_X, 1f, peak, 1f),
            ObjectAnimator.ofFloat(popped, View.SCALE_Y, 1f, peak, 1f))
    }
}
