package com.synotor.qqm.views.animation

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View

import com.daimajia.androidanimations.library.BaseViewAnimator

/**
 * A pulse: the view swells and comes back. Mode 1 is one swell by scale (0.5: to 1.5 times its size)
 * over the whole animation. Mode 0 is the looping call to action: scale is the cycle's length in ms,
 * whose first 500 ms swell to 1.1 and back, the view resting the rest of it.
 */
class PulseAnimation(private val scale: Float, private val mode: Int = 0) : BaseViewAnimator() {
    override fun prepare(target: View) {
        val swell = if (mode == 1) 1f else (500f / scale).coerceIn(0.01f, 1f)
        val peak = if (mode == 1) 1f + scale else 1.1f
        val frames = mutableListOf(Keyframe.ofFloat(0f, 1f), Keyframe.ofFloat(swell / 2, peak), Keyframe.ofFloat(swell, 1f))
        if (swell < 1f) frames += Keyframe.ofFloat(1f, 1f)
        animatorAgent.playTogether(ObjectAnimator.ofPropertyValuesHolder(target,
            PropertyValuesHolder.ofKeyframe(View.SCALE_X, *frames.toTypedArray()),
            PropertyValuesHolder.ofKeyframe(View.SCALE_Y, *frames.toTypedArray())))
    }
}
