/*
 * Shows a full-screen modal that congratulates the player on reaching milestone 1 or 2, filling
 * its title, description and prize amount from the level it is given. The layout is built in
 * onCreate and rebuilt by doOnRotationChanges. onStart plays a sound and the entry animation once
 * a root view exists. Closing goes through the overridden cancel, which starts the exit animation
 * and unregisters from the hosting SuperActivity. The exit animation's end handler then notifies
 * the delegate and performs the real cancel.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.lib.R as LibR

/**
 * The delegate is declared nullable but is dereferenced with !! when the superclass is built and
 * again in init, so it must be non-null at construction.
 */
@Suppress("DEPRECATION")
class LevelReachedDialog (
    internal val _delegate: LevelReachedDialogDelegate?,
    private val _currentLevel: Int
) : Dialog(_delegate!!.activityContext, R.style.modalDialogStyle), View.OnClickListener, SuperDialog {

    /**
     * Null until buildLayout runs; onStart, cancel and the exit animation all check it before
     * touching views.
     */
    internal var _rootView: View? = null

    private var _superActivity: SuperActivity? = null

    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    init {

        // Feature requests must happen before any content is set, so they run here in init, ahead
        // of setContentView in onCreate.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The back key and taps outside do nothing, so the two buttons wired in buildLayout are
        // the only way to close.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initAnimations(_delegate!!.activityContext)

    }

    interface LevelReachedDialogDelegate {
        val activityContext: Activity
        fun onPopUpClose()
    }

    override fun doOnRotationChanges() {
        buildLayout()
    }

    /**
     * Registration happens only when the activity is a SuperActivity; any other Activity just
     * shows the dialog unregistered.
     */
    fun showDialog(activity: Activity?) {
        super.show()
        if (activity is SuperActivity) {
            _superActivity = activity
            _superActivity!!.registerDialog(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    private fun buildLayout() {

        // Calling setContentView again on rotation replaces the old views, so listeners and texts
        // are applied again below.
        setContentView(layoutId)

        _rootView = window!!.decorView.findViewById(android.R.id.content)

        _rootView!!.findViewById<View>(LibR.id.buttonClosePopup).setOnClickListener(this)
        _rootView!!.findViewById<View>(LibR.id.continueButtonLinearLayout).setOnClickListener(this)

        (_rootView!!.findViewById<View>(LibR.id.titleTextView) as TextView).text = this.getLevelTitleForLevel(_currentLevel)
        (_rootView!!.findViewById<View>(LibR.id.descriptionTextView) as TextView).text = this.getLevelDescriptionForLevel(_currentLevel)
        (_rootView!!.findViewById<View>(LibR.id.milestoneValueTextView) as TextView).text = this.getLevelStringForLevel(_currentLevel)

        _rootView!!.findViewById<View>(LibR.id.buttonClosePopup).contentDescription = App.getLocalizedString(R.string.close)

    }

    override fun onStart() {
        super.onStart()

        // Before onCreate has built the layout there is no view to animate, so neither the sound
        // nor the animation runs.
        if (_rootView != null) {
            val music = App.Music()
            music!!.playSoundEffect(R.raw.som_patamar)
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            LibR.id.buttonClosePopup, LibR.id.continueButtonLinearLayout -> this.doButtonClose()
            else -> {
            }
        }
    }

    private fun initAnimations(context: Context) {

        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_out) as AnimationSet

        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            // The callback is posted to run after the animation frame finishes. It calls
            // super.cancel because this class's cancel would only restart the exit animation and
            // loop.
            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    _rootView!!.post(object : Runnable {
                        override fun run() {
                            _delegate?.onPopUpClose()
                            super@LevelReachedDialog.cancel()
                        }
                    })

                }
            }
        })

    }

    private fun doButtonClose() {
        cancel()
    }

    /**
     * Level 1 gives wellDone, level 2 gives excellent, and any other level returns an empty
     * string, leaving the title blank.
     */
    private fun getLevelTitleForLevel(level: Int): String {

        if (level == 1) {
            return App.getMyString(R.string.wellDone)
        } else if (level == 2) {
            return App.getMyString(R.string.excellent)
        }
        return ""

    }

    private fun getLevelDescriptionForLevel(level: Int): String {

        if (level == 1) {
            return App.getMyString(R.string.youJustReachedFirstMilestone)
        } else if (level == 2) {
            return App.getMyString(R.string.youJustReachedSecondMilestone)
        }
        return ""

    }

    /**
     * For level 2 the levelScore10 string is passed through the money formatter; other levels
     * outside 1 and 2 show nothing.
     */
    private fun getLevelStringForLevel(level: Int): String {

        if (level == 1) {
        return Utils.getFormatedMoneyForDisplay(App.getMyString(R.string.levelScore5))
        } else if (level == 2) {
        return Utils.getFormatedMoneyForDisplay(App.getMyString(R.string.levelScore10))
        }
        return ""

    }

    override fun getLayoutId(): Int =
        R.layout.popup_milestone_reached

    // Only starts the exit animation; the dialog itself is cancelled when it ends.
    override fun cancel() {

        // If _rootView is null no animation starts, so the end handler never fires and the base
        // cancel is never reached.
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalOutAnim)
        }

        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }

    }

    /**
     * Unregisters here too, so the dialog is removed from the SuperActivity even when dismissed
     * without going through cancel.
     */
    override fun dismiss() {
        super.dismiss()
        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

}
