package com.synotor.qqm.views.animation

import android.animation.ObjectAnimator
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

/** A fade in rising into place, from a quarter of the view's height below (mode 0) or its whole height (mode 1). */
class FadeInUpWithDistanceAnimator(private val mode: Int) : BaseViewAnimator() {
    override fun prepare(target: View) {
        val distance = if (mode == 1) target.height.toFloat() else target.height / 4f
        animatorAgent.playTogether(
            ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, distance, 0f))
    }
}
