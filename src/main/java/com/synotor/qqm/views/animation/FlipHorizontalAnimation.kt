package com.synotor.qqm.views.animation

import android.graphics.Camera
import android.view.View

import com.aldazo.quemquersermilionario.lib.views.animation.FlipAnimation
import com.aldazo.quemquersermilionario.lib.views.animation.FlipVerticalAnimation

/** v6's flip about the vertical axis, turning right (direction 0) or left, telling the delegate at its midpoint. */
class FlipHorizontalAnimation(view: View, private val direction: Int) : FlipAnimation(view) {
    private var delegate: FlipVerticalAnimation.FlipAnimationDelegate? = null

    fun setDelegate(delegate: FlipVerticalAnimation.FlipAnimationDelegate) {
        this.delegate = delegate
    }

    override fun rotate(camera: Camera, degrees: Float) {
        camera.rotateY(if (direction == 0) degrees else -degrees)
    }

    override fun onHalfAnimationCompleted() {
        delegate?.onHalfAnimationCompleted(view)
    }
}
