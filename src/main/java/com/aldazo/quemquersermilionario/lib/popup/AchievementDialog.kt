/*
 * Shows an achievement's picture, description and locked/unlocked title, and turns a newly earned
 * one from grey to colour with a flip and a sound. A new dialog can't be cancelled until the flip
 * ends. buildLayout greys the picture through a hardware layer whose paint has zero saturation. At
 * the flip's midpoint, onHalfAnimationCompleted restores the saved layer type and sets _revealed,
 * so a rebuild after rotation keeps the colour. Rotation is blocked while the flip runs. On
 * closing, the delegate is told once and then dropped.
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

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.Achievement
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.animation.FlipAnimation

class AchievementDialog
/***************
 * Constructor *
 */
(delegate: AchievementDialogDelegate, achievement: Achievement?, isNew: Boolean, showShare: Boolean, context: Context) : GeneralDialog(delegate, context), FlipAnimation.FlipAnimationDelegate {
    private var _achievement: Achievement? = null
    private var _content: View? = null
    private var _isNew: Boolean = false
    private var _showShare: Boolean = false
    // Layer type the picture had before the grey layer was applied; it is restored at the flip's
    // midpoint.
    private var _oldLayerType: Int = 0
    // Set once at the flip's midpoint and never cleared; it stops buildLayout from greying the
    // picture again.
    private var _revealed: Boolean = false

    init {
        _achievement = achievement
        _isNew = true
        _showShare = true
        _isNew = isNew
        _showShare = showShare
        // A new achievement cannot be cancelled at first; the flip's onAnimationEnd enables
        // cancelling.
        setCancelable(!_isNew)
    }

    // Called through FlipAnimationDelegate, registered in flip(). A plain Paint on the old layer
    // type removes the grey filter.
    override fun onHalfAnimationCompleted() {
        findViewById<View>(R.id.btn_levelup).setLayerType(_oldLayerType, Paint())
        _revealed = true
    }

    override fun doOnRotationChanges() {
        buildLayout()
    }


    /**************
     * Interfaces *
     */
    interface AchievementDialogDelegate : GeneralDialogInterface {
        /**
         * Receives the delegate's activityContext when the dialog closes.
         */
        fun onAchievementDialogClose(context: Context?)
    }

    @SuppressLint("SetTextI18n")
    override fun buildLayout() {

        setContentView(layoutId)
        // Outside touches are enabled here, but cancel() still ignores them while _isNew is true.
        setCanceledOnTouchOutside(true)

        _rootView = window!!.decorView.findViewById(android.R.id.content)
        _content = _rootView?.findViewById<View>(R.id.popupContentContainerRelativeLayout)!!

        if (_achievement != null) {

            // Falls back to the launcher icon when the achievement has no big image.
            if (_achievement!!.getBigImage(context) == null)
                (_rootView?.findViewById<View>(R.id.btn_levelup) as ImageView).setImageResource(R.drawable.ic_launcher)
            else
                (_rootView?.findViewById<View>(R.id.btn_levelup) as ImageView).setImageDrawable(_achievement!!.getBigImage(context))

            (_rootView?.findViewById<View>(R.id.txt_currentCategory) as TextView).text = _achievement!!.getDescription()
            (_rootView?.findViewById<View>(R.id.achievementUnlockedTitle) as TextView).text = App.getLocalizedString(if (_achievement!!.unlocked) R.string.achievementUnlocked else R.string.achievementLocked)

            // A tap anywhere on the root goes to onClick and then cancel(), which closes the
            // dialog only once it is no longer new.
            _rootView?.setOnClickListener(this)

            // Grey when not yet revealed and either locked or new. For example, unlocked + new +
            // not revealed gives grey until the flip; unlocked + not new gives colour; locked
            // gives grey.
            if ((!_achievement!!.unlocked || _isNew) && !_revealed) {
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)

                val filter = ColorMatrixColorFilter(matrix)
                val paint = Paint()
                paint.colorFilter = filter
                val v = findViewById<View>(R.id.btn_levelup)
                // The layer type is saved before switching to a hardware layer so
                // onHalfAnimationCompleted can put it back.
                _oldLayerType = v.layerType
                v.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            }
            if (Utils.isVoiceOverActive()) {
                _rootView?.findViewById<View>(R.id.achievementUnlockedTitle)?.isFocusable = false
                _rootView?.findViewById<View>(R.id.achievementUnlockedTitle)?.isFocusableInTouchMode = false
                _rootView?.findViewById<View>(R.id.achievementUnlockedTitle)?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Same screen-reader merging as the challenge popup: title text, a space, then the
                // description.
                _rootView?.findViewById<View>(R.id.txt_currentCategory)?.contentDescription = "${App.getLocalizedString(if (_achievement!!.unlocked) R.string.achievementUnlocked else R.string.achievementLocked)} ${_achievement!!.getDescription()}"
            }
        }
    }

    override fun onClosing() {
        // Calls back only when the delegate implements AchievementDialogDelegate. Clearing
        // _delegate afterwards means later closes send nothing.
        if (_delegate != null && _delegate is AchievementDialogDelegate)
            (_delegate as AchievementDialogDelegate).onAchievementDialogClose(_delegate!!.activityContext)
        _delegate = null
    }

    override fun cancel() {
        // While _isNew, every cancel request (back, outside touch, root tap) is ignored.
        if (!_isNew)
            super.cancel()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        cancel()
    }

    // Only a new achievement flips; otherwise the picture stays as buildLayout left it.
    override fun onStartAnimationEnded() {
        if (_isNew)
            flip()
    }

    private fun flip() {
        if (_delegate != null)
            // Rotation is blocked for the length of the flip, because a rebuild mid-flip would
            // recreate the views being animated.
            GeneralDialog.blockRotation(_delegate?.activityContext, true)

        val achievementUnlockedAnimation = FlipAnimation(findViewById<View>(R.id.btn_levelup))
        achievementUnlockedAnimation.setDelegate(this)
        achievementUnlockedAnimation.duration = 500
        // The flip waits 1000 ms and then runs for 500 ms.
        achievementUnlockedAnimation.startOffset = 1000
        achievementUnlockedAnimation.repeatCount = 0
        achievementUnlockedAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (_isNew)
                    // The sound is delayed by the same start offset (1000 ms), so it lines up with
                    // the visible start of the flip.
                    Handler().postDelayed({ MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeAchievement) }, animation.startOffset)
            }

            override fun onAnimationEnd(animation: Animation) {
                // Ending the flip makes the dialog cancelable and unblocks rotation.
                _isNew = false
                setCancelable(true)
                if (_delegate != null)
                    GeneralDialog.blockRotation(_delegate?.activityContext, false)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        findViewById<View>(R.id.btn_levelup).startAnimation(achievementUnlockedAnimation)
    }

    override fun getLayoutId(): Int =
        R.layout.popup_achievements

    // Left empty; the only sound this dialog plays is the achievement sound started in flip().
    override fun playSound() {

    }
}
