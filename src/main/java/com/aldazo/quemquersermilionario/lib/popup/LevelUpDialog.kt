/*
 * Shows a full-screen modal announcing a newly reached level and, when an avatar resource is
 * given, reveals that avatar by flipping it from a grayed, half-transparent look to full color.
 * The constructor loads the in and out animations, onCreate builds the layout, and onStart plays a
 * sound and runs the in-animation. With an avatar, the end of the in-animation posts flip(), and
 * the FlipAnimation delegate callback restores the avatar's color. Cancelling plays the
 * out-animation first; only its end runs the real cancel and then the close runnable.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.views.animation.FlipAnimation
import com.aldazo.quemquersermilionario.millonario.lite.R

import java.util.Locale

/**
 * _avatar is a drawable resource id, and any value of zero or less hides the avatar section and
 * skips the flip. _closeRunnable may be null and runs only when the dialog is dismissed after the
 * out-animation.
 */
class LevelUpDialog(activity: Activity, private val _avatar: Int, private val _level: Long, private val _closeRunnable: Runnable?) : Dialog(activity, R.style.modalDialogStyle), View.OnClickListener, SuperDialog, FlipAnimation.FlipAnimationDelegate {
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    internal var _rootView: View? = null

    /**
     * Holds the avatar's layer type from before the grayscale hardware layer was applied, so the
     * reveal can put it back.
     */
    private var _oldLayerType: Int = 0

    /**
     * Set when the flip reveals the avatar, so a rebuild after rotation can color it again instead
     * of leaving it gray.
     */
    private var _avatarRevealed = false

    private var _superActivity: SuperActivity? = null

    /**
     * Takes the level from Stats.getCurrentLevel() instead of from the caller.
     */
    constructor(activity: Activity, avatar: Int, closeRunnable: Runnable) : this(activity, avatar, Stats.getCurrentLevel(), closeRunnable)

    init {
        // Runs in init, before onCreate calls setContentView.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // The back key still goes through the overridden cancel(), so it also plays the
        // out-animation.
        setCanceledOnTouchOutside(false)

        initAnimations(activity)
    }

    /**
     * Called through the FlipAnimation delegate. A plain Paint carries no color filter, so
     * restoring the old layer type with it drops the grayscale, and the view goes back to full
     * opacity.
     */
    override fun onHalfAnimationCompleted() {
        _avatarRevealed = true
        val imageView = findViewById(R.id.avatarImageView) as ImageView
        imageView.setLayerType(_oldLayerType, Paint())

        if (imageView.drawable != null) {
            imageView.drawable.clearColorFilter()
            imageView.drawable.alpha = 255
        }

        imageView.alpha = 1f
        imageView.invalidate()
    }

    /**
     * Rebuilding resets the avatar to its grayscale state, unless the flip has already revealed it.
     */
    override fun doOnRotationChanges() {
        // setContentView builds fresh views, so the grayscale is applied again here.
        buildLayout()
        if (_avatarRevealed && _avatar > 0) {
            onHalfAnimationCompleted()
        }
    }

    fun showDialog(activity: Activity?) {
        super.show()

        // Once registered, the SuperActivity can track this dialog. Both cancel() and dismiss()
        // unregister it.
        if (activity != null && activity is SuperActivity) {
            _superActivity = activity
            (_superActivity as SuperActivity).registerDialog(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buildLayout()
    }

    @SuppressLint("SetTextI18n")
    private fun buildLayout() {
        setContentView(layoutId)

        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        _rootView = (window!!.decorView).findViewById(android.R.id.content)
        // The content view fills the whole window, so a tap anywhere reaches onClick and cancels
        // the dialog.
        _rootView!!.setOnClickListener(this)

        val title = (_rootView!!.findViewById(R.id.newLevelTitle) as TextView)
        // The level is turned into text by concatenation, so a level of 7 becomes "7" in the
        // localized string.
        title.text = App.getLocalizedString(R.string.level, "" + _level)

        val description = (_rootView!!.findViewById(R.id.levelUpDescriptionTextView) as TextView)
        description.text = App.getLocalizedString(R.string.congratulations) + "\n" + App.getLocalizedString(R.string.levelUp, "" + _level)

        if (_avatar <= 0) {
            (_rootView!!.findViewById(R.id.avatarUnlockedContainer) as View).visibility = View.INVISIBLE
        } else {
            (_rootView!!.findViewById(R.id.avatarUnlockedTextView) as TextView).text = App.getLocalizedString(R.string.avatarUnlocked).toUpperCase(Locale.ENGLISH)

            val imageView = (_rootView!!.findViewById(R.id.avatarImageView) as ImageView)
            imageView.setImageResource(_avatar)

            // Clears any filter or alpha left on the drawable, so the only graying comes from the
            // layer paint below.
            if (imageView.drawable != null) {
                imageView.drawable.clearColorFilter()
                imageView.drawable.alpha = 255
            }

            val matrix = ColorMatrix()
            // A saturation of 0 turns every color into gray. The filter is set on the hardware
            // layer's paint, so it applies to the whole rendered view.
            matrix.setSaturation(0f)

            val filter = ColorMatrixColorFilter(matrix)

            val gradientPaint = Paint()
            gradientPaint.colorFilter = filter

            imageView.alpha = 0.5f
            // Must be read before setLayerType replaces it.
            _oldLayerType = imageView.layerType
            imageView.setLayerType(View.LAYER_TYPE_HARDWARE, gradientPaint)
        }
    }

    override fun getLayoutId(): Int =
        R.layout.popup_level

    override fun onStart() {
        super.onStart()

        // _rootView is null until buildLayout has run, so no sound or animation plays before then.
        if (_rootView != null) {
            App.Music()!!.playSoundEffect(R.raw.challenge_won)
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    override fun onClick(view: View) {
        // Every view id falls to else, so any click cancels.
        when (view.id) {
            else -> cancel()
        }
    }

    private fun initAnimations(context: Context) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_in) as AnimationSet

        // Only an avatar dialog chains the flip to the end of the in-animation. The flip is posted
        // so that it runs after the listener returns, and any error is only printed.
        if (_avatar > 0) {
            mModalInAnim!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    if (_rootView != null) {
                        _rootView!!.post {
                            try {
                                flip()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        }

        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    _rootView!!.post {
                        try {
                            // The listener is set just before closing, so _closeRunnable runs once
                            // the dialog is actually dismissed.
                            setOnDismissListener { _closeRunnable?.run() }
                            // Calls Dialog.cancel directly. The overridden cancel() would only
                            // start the out-animation again.
                            super@LevelUpDialog.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * The dialog does not close here. It starts the out-animation, and that animation's end
     * listener performs the real close.
     */
    override fun cancel() {
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalOutAnim)
        }

        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    override fun dismiss() {
        super.dismiss()

        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    fun flip() {
        // disable orientation change until the animations end
        if (_superActivity != null) {
            GeneralDialog.blockRotation(_superActivity!!, true)
        }

        val rotation = FlipAnimation(findViewById(R.id.avatarImageView))
        rotation.delegate = this
        // With these values the flip waits 500 ms after it starts, then turns for 500 ms, and it
        // plays once.
        rotation.duration = 500
        rotation.startOffset = 500
        rotation.repeatCount = 0
        rotation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                this@LevelUpDialog.setCancelable(true)

                if (_superActivity != null) {
                    // Rotation is allowed again only after the whole flip has ended, so a rebuild
                    // cannot interrupt it.
                    GeneralDialog.blockRotation(_superActivity!!, false)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        findViewById<View>(R.id.avatarImageView).startAnimation(rotation)
    }
}
