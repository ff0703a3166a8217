package com.synotor.qqm.views.animation

import android.animation.ObjectAnimator
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

/** The view pops in: it fades in while growing past its size and settling back. */
class PopWithAlphaAnimator : BaseViewAnimator() {
    override fun prepare(target: View) {
        animatorAgent.playTogether(
            ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(target, View.SCALE_X, 0.3f, 1.1f, 1f),
            ObjectAnimator.ofFloat(target, View.SCALE_Y, 0.3f, 1.1f, 1f))
    }
}
