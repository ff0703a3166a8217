/*
 * Shows a user's picture and, for premium users, loops a horizontal flip that briefly swaps in the
 * top-user achievement thumbnail and then swaps back. Each animator run squeezes the view's width
 * from full to zero and back, onDraw applies that scale, and the listener swaps the image at the
 * zero point. The public image setters and setPremium cancel any run in progress and start again,
 * while the swaps use private setters so they do not cancel their own animation.
 */
package com.aldazo.quemquersermilionario.lib.views.extended

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.millonario.lite.R

class UserImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) :
        LetterImageView(context, attrs, defStyleAttr) {

    private var _flipAnimator: ValueAnimator? = null
    private var _isAnimatingFlip: Boolean = false
    private var _isPremium: Boolean = false
    private var _flipScale: Float = 1F

    /**
     * Counts repeats across two animator runs: the first run's repeat (count 1) shows the badge,
     * its end restarts with the short delay, and the second run's repeat (count 3) restores the
     * saved picture.
     */
    internal var _flipAnimatorListener: Animator.AnimatorListener = object: Animator.AnimatorListener {
        private var _count: Int = 0
        private var _isFlipped: Boolean = false
        private var _originalDrawable: Drawable? = null

        // Runs after each animator finishes, including after a cancel; the guard stops any restart
        // once flipping was turned off or the user is no longer premium.
        override fun onAnimationEnd(animation: Animator) {
            if (!_isAnimatingFlip || !_isPremium) return

            if (_count == 1) {
                _count++
                doAnimation(force = true, restart = true)
            } else {
                _count = 0
                _originalDrawable = null
                _isFlipped = false
                // Count 3 means the loop is done, so state resets and the next loop waits the long
                // delay.
                doAnimation(force = true, restart = false)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
            _count = 0
            _originalDrawable = null
            _isFlipped = false
        }

        // Fires at scale zero, between the shrink and the grow, so the swap is not visible.
        override fun onAnimationRepeat(animation: Animator) {
            if (App.isRunningLowOnMemory) {
                _isAnimatingFlip = false
                _count = 0
                _originalDrawable = null
                _isFlipped = false
                return
            }

            _count++
            if (_originalDrawable == null && !_isFlipped && drawable != null)
                _originalDrawable = drawable

            if ((_count == 1 && !_isFlipped) || (_count == 3 && _isFlipped)) {
                _isFlipped = !_isFlipped

                if (_isFlipped)
                    internalsetImageResource(R.drawable.thumbnail_achievement_top_user)
                else
                    internalSetImageDrawable(_originalDrawable)
            }
        }

        override fun onAnimationStart(animation: Animator) {}
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        stopAndRestartAnimationIfNeccessary()
    }

    override fun setImageBitmap(bitmap: Bitmap) {
        super.setImageBitmap(bitmap)
        stopAndRestartAnimationIfNeccessary()
    }

    override fun setImageResource(@DrawableRes resId: Int) {
        super.setImageResource(resId)
        stopAndRestartAnimationIfNeccessary()
    }

    /**
     * Calls the base setter directly, so a swap during the flip does not cancel the running
     * animation.
     */
    private fun internalSetImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
    }

    private fun internalsetImageResource(@DrawableRes resId: Int) {
        super.setImageResource(resId)
    }

    fun setPremium(isPremium: Boolean) {
        if (_isPremium == isPremium) return

        _isPremium = isPremium
        stopAndRestartAnimationIfNeccessary()
    }

    private fun stopAndRestartAnimationIfNeccessary() {
        // The flag is cleared before cancel so the listener's end callback returns at its guard
        // instead of starting a new run.
        if (_isAnimatingFlip) {
            _isAnimatingFlip = false
            _flipAnimator?.cancel()
            _flipAnimator = null
            _flipScale = 1F
        }

        animateIfPremium()
    }

    fun animateIfPremium() {
        if (_isPremium && !_isAnimatingFlip)
            doAnimation(force = false, restart = false)
    }

    override fun onDraw(canvas: Canvas) {
        if (_isAnimatingFlip)
            // Applies the animated value to the x axis around the centre, so at 0.5 the picture is
            // drawn at half width.
            canvas.scale(_flipScale, 1F, (width / 2).toFloat(), (height / 2).toFloat())

        super.onDraw(canvas)
    }

    private fun doAnimation(force: Boolean, restart: Boolean) {
        // force lets the listener start the next run while the flag is still set; calls without
        // force do nothing while a run is going.
        if (!IS_ANIMATIONS_ON || !_isPremium || (!force && _isAnimatingFlip)) return

        if (App.isRunningLowOnMemory) {
            _isAnimatingFlip = false
            return
        }

        _isAnimatingFlip = true

        val flipAnimator = ValueAnimator.ofFloat(1F, 0F)
        _flipAnimator = flipAnimator
        flipAnimator.startDelay = if (restart) RE_FLIP_ANIMATION_DELAY else FLIP_ANIMATION_DELAY
        flipAnimator.duration = FLIP_ANIMATION_DURATION
        // One repeat in reverse makes each run go from 1 to 0 and back to 1, taking twice the
        // duration.
        flipAnimator.repeatCount = 1
        flipAnimator.repeatMode = ValueAnimator.REVERSE
        flipAnimator.addUpdateListener { animation ->
            _flipScale = animation.animatedValue as Float
            invalidate()
        }
        flipAnimator.addListener(_flipAnimatorListener)

        flipAnimator.start()
    }

    companion object {
        /**
         * Manually turn on or off all animations.
         */
        var IS_ANIMATIONS_ON: Boolean = true

        private var FLIP_ANIMATION_DELAY: Long = 3000 // 3sec
        private var FLIP_ANIMATION_DURATION: Long = 500
        private var RE_FLIP_ANIMATION_DELAY: Long = 500
    }
}
