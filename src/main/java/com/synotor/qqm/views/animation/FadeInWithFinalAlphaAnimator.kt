package com.synotor.qqm.views.animation

import android.animation.ObjectAnimator
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

/** A fade in from startAlpha that stops at finalAlpha (0.5: a dimmed view). */
class FadeInWithFinalAlphaAnimator(private val finalAlpha: Float, private val startAlpha: Float) : BaseViewAnimator() {
    override fun prepare(target: View) {
        animatorAgent.playTogether(ObjectAnimator.ofFloat(target, View.ALPHA, startAlpha, finalAlpha))
    }
}
