/*
 * Shows an avatar in a popup; locked or new avatars start greyed and half transparent. The grey
 * comes from a hardware layer drawn with a zero-saturation paint. For a new avatar, the start
 * animation triggers a flip, and at its midpoint the old layer type and full opacity are restored,
 * revealing the colour. A new avatar's dialog cannot be cancelled, and rotation stays blocked,
 * until the flip ends. Closing notifies the delegate once.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.views.animation.FlipAnimation

class AvatarDialog(@DrawableRes avatar: Int,
                   context: Context,
                   isNew: Boolean,
                   isLocked: Boolean,
                   delegate: AvatarDialogDelegate) : GeneralDialog(delegate, context), FlipAnimation.FlipAnimationDelegate {
    @DrawableRes private val _avatar: Int = avatar
    private val _isNew: Boolean = isNew
    private val _isLocked: Boolean = isLocked
    /**
     * Layer type from before greying, saved so the reveal can restore it.
     */
    private var _oldLayerType: Int = 0
    /**
     * Set at the flip midpoint, so a rebuild after rotation does not grey the avatar again.
     */
    private var _revealed: Boolean = false


    /**
     * Called through FlipAnimationDelegate; setting the saved layer type with a plain Paint drops
     * the grey filter.
     */
    override fun onHalfAnimationCompleted() {
        val view = findViewById<ImageView>(R.id.avatarImageView)
        view.setLayerType(_oldLayerType, Paint())
        _revealed = true

        if (view.drawable != null) {
            view.drawable.clearColorFilter()
            view.drawable.alpha = 255
        }
        view.alpha = 1.0f

        view.invalidate()
    }

    /**
     * Rebuilds all content on rotation; the state kept in fields carries the reveal through.
     */
    override fun doOnRotationChanges() {
        buildLayout()
    }

    @SuppressLint("SetTextI18n")
    override fun buildLayout() {
        val urlResId = layoutId
        setContentView(urlResId)
        setCanceledOnTouchOutside(true)
        _rootView = window!!.decorView.findViewById<View>(android.R.id.content)

        if (_rootView != null) {
            val btnCloseView = _rootView!!.findViewById<View>(R.id.btn_close_popup)
            btnCloseView?.setOnClickListener(this)
        }

        if (_rootView != null) {
            val btnCloseView = _rootView!!.findViewById<View>(R.id.btn_close_popup)
            btnCloseView?.contentDescription = App.getLocalizedString(R.string.close)
        }

        // A non-positive resource id skips all image setup.
        if (_avatar > 0) {
            val imageView = _rootView?.findViewById<View>(R.id.avatarImageView) as ImageView
            imageView.setImageResource(_avatar)
            (_rootView?.findViewById<View>(R.id.popUpTitleTextView) as TextView).text = App.getLocalizedString(if (_isLocked && !_isNew) R.string.avatarLocked else R.string.avatarUnlocked)
            _rootView?.setOnClickListener(this)

            // Resets the drawable before deciding whether to grey it.
            if (imageView.drawable != null) {
                imageView.drawable.clearColorFilter()
                imageView.drawable.alpha = 255
            }

            // Locked or not yet revealed avatars are shown greyed out and half transparent
            if ((_isLocked || _isNew) && !_revealed) {
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)

                val filter = ColorMatrixColorFilter(matrix)
                val paint = Paint()
                paint.colorFilter = filter
                imageView.alpha = 0.5f

                _oldLayerType = imageView.layerType
                // The paint's filter applies to the whole hardware layer, turning the image grey.
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_avatar_unlocked
    }

    override fun playSound() {
        //silence
    }

    interface AvatarDialogDelegate : GeneralDialogInterface {
        fun onAvatarDialogClose(context: Context)
    }

    /**
     * The delegate is cleared after the call, so a second closing does nothing.
     */
    override fun onClosing() {
        if (_delegate != null) {
            (_delegate as AvatarDialogDelegate).onAvatarDialogClose(context)
            _delegate = null
        }
    }

    init {
        // A new avatar stays uncancelable until the flip's end listener allows it.
        setCancelable(!_isNew)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Cancel requests are dropped while _isCancelable is false.
     */
    override fun cancel() {
        if (_isCancelable) {
            super.cancel()
        }
    }

    /**
     * Only new avatars flip; the others keep their initial look.
     */
    override fun onStartAnimationEnded() {
        if (_isNew) {
            flip()
        }
    }

    private fun flip() {
        if (_delegate != null) {
            GeneralDialog.blockRotation(_delegate?.activityContext, true)
        }
        val animation = FlipAnimation(findViewById(R.id.avatarImageView))
        animation.Delegate = this
        animation.duration = 500
        // With a 1000 ms offset and 500 ms duration, the flip runs from 1 s to 1.5 s after
        // starting.
        animation.startOffset = 1000
        animation.repeatCount = 0
        animation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
                val handler = Handler()
                // The sound is delayed by the same offset, so it plays as the flip begins.
                handler.postDelayed({ MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeAchievement) }, animation.startOffset)
            }

            override fun onAnimationEnd(animation: Animation) {
                // The flip has finished, so the dialog may be cancelled and the screen may rotate
                // again.
                setCancelable(true)
                if (_delegate != null) {
                    GeneralDialog.blockRotation(_delegate?.activityContext, false)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        findViewById<View>(R.id.avatarImageView).startAnimation(animation)
    }
}
