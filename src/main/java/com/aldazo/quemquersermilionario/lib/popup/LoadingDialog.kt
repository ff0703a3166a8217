/*
 * Shows a full-screen modal progress dialog that fades in, and can swap its spinner for a success
 * tick before fading out. A caller builds it with a delegate, calls showDialog, and later calls
 * hide(success), cancel or dismiss. The real close happens only when the fade-out animation ends:
 * that listener cancels the underlying Dialog and then calls the delegate's onLoadingClose.
 * _rootView is the view both fades run on, so it is refreshed whenever the layout is rebuilt. When
 * shown from a SuperActivity, the dialog registers with it and unregisters when closing.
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
import android.animation.Animator

import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * The delegate must not be null, because the superclass call dereferences it with !!, so passing
 * null throws before init runs.
 */
class LoadingDialog(
    internal val _delegate: LoadingDialogDelegate?
) : Dialog(_delegate!!.activityContext, R.style.modalDialogStyleWithBackground), Animator.AnimatorListener,
    SuperDialog {

    private var _superActivity: SuperActivity? = null
    internal var _rootView: View? = null
        private set

    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    override fun getLayoutId(): Int =
        R.layout.simple_progressdialog_with_tick

    init {
        // The title feature has to be requested before any content is set, which only happens
        // later in onCreate. Back-key and outside-touch cancelling are turned off, so the dialog
        // closes only through hide, cancel or dismiss.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initAnimations(_delegate!!.activityContext)
    }

    interface LoadingDialogDelegate {
        val activityContext: Activity

        fun onLoadingClose()
    }

    /**
     * Re-inflates the content for the new orientation and points _rootView at the new content
     * view, which both fades run on.
     */
    override fun doOnRotationChanges() {
        buildLayout()
    }

    fun showDialog(activity: Activity?) {
        super.show()
        // Only a SuperActivity is kept; with any other activity _superActivity stays null, and
        // cancel and dismiss then skip unregistering.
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
        setContentView(layoutId)

        window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        _rootView = window!!.decorView.findViewById(android.R.id.content)
    }

    override fun onStart() {
        super.onStart()
        // onCreate runs before onStart, so _rootView is normally set here and the fade-in plays
        // each time the dialog starts.
        if (null != _rootView) {
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    /**
     * Loads the modal animations; the fade-out one really closes the dialog when it ends.
     */
    private fun initAnimations(context: Context) {
        mModalInAnim =
            OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim =
            OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                if (null != _rootView) {
                    // Posting delays the real cancel and the delegate callback until this
                    // animation callback has returned. super.cancel is needed because this class's
                    // own cancel only starts the fade again.
                    _rootView!!.post(Runnable {
                        try {
                            super@LoadingDialog.cancel()
                            if (_delegate != null) {
                                _delegate.onLoadingClose()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })
    }

    /**
     * With false the dialog closes through the fade-out at once. With true the spinner is hidden
     * and the tick plays first; onAnimationEnd below then calls cancel, so onLoadingClose fires
     * only after both the tick and the fade finish.
     */
    fun hide(success: Boolean) {
        if (!success) {
            cancel()
        } else {
            val progressBar: View = findViewById(com.aldazo.quemquersermilionario.lib.R.id.loadingProgressBar)
            progressBar.visibility = View.INVISIBLE
            val successLottie = findViewById<LottieAnimationView>(com.aldazo.quemquersermilionario.lib.R.id.loadingSuccessTickView)
            successLottie.visibility = View.VISIBLE
            successLottie.addAnimatorListener(this)
            successLottie.playAnimation()
        }
    }

    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        cancel()
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    /**
     * Starts the fade-out rather than closing; the listener set in initAnimations cancels the
     * Dialog when the fade ends. Unregistering happens right away, not after the fade.
     */
    override fun cancel() {
        if (null != _rootView) {
            _rootView!!.startAnimation(mModalOutAnim)
        }
        if (null != _superActivity) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    /**
     * Closes at once with no fade-out, and the delegate's onLoadingClose is not called on this
     * path.
     */
    override fun dismiss() {
        super.dismiss()
        _superActivity?.unRegisterDialog(this)
    }
}
