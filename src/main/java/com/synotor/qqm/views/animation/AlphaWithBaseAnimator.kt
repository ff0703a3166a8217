package com.synotor.qqm.views.animation

import android.animation.ObjectAnimator
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

/** A fade with a base alpha: mode 1 fades in from base, mode 2 fades out from base, mode 0 fades to base. */
class AlphaWithBaseAnimator(private val mode: Int = 0, private val base: Float = 1f) : BaseViewAnimator() {
    override fun prepare(target: View) {
        val alphas = when (mode) {
            1 -> floatArrayOf(base, 1f)
            2 -> floatArrayOf(base, 0f)
            else -> floatArrayOf(target.alpha, base)
        }
        animatorAgent.playTogether(ObjectAnimator.ofFloat(target, View.ALPHA, *alphas))
    }
}
