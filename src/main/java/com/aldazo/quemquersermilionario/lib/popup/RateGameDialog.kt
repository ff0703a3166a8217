/*
 * Shows a modal prompt asking the player to rate the game, with a rate button and a later button
 * whose text is filled from localized strings. Each button click sends an analytics event, stores
 * a value with PreferencesManager and calls cancel. Cancel only starts the out animation and
 * unregisters from the hosting SuperActivity. When the animation ends, the delegate is told and
 * the dialog is really cancelled. The delegate supplies the activity used as context and for
 * launching the store page.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmanalytics.WMAnalyticsManager
import com.aldazo.quemquersermilionario.lib.R as LibR

class RateGameDialog(internal val _delegate: RateGameDialogDelegate?) : Dialog(_delegate?.activityContext, R.style.modalDialogStyle), View.OnClickListener, SuperDialog {

    private lateinit var mModalInAnim: AnimationSet

    private lateinit var mModalOutAnim: AnimationSet

    internal var _rootView: View? = null
        private set
    private var _superActivity: SuperActivity? = null

    interface RateGameDialogDelegate {

        fun onRateGameDialogClose()

        val activityContext: Activity
    }

    /**
     * Rebuilds the whole layout, which refetches the root view and rebinds both button listeners.
     */
    override fun doOnRotationChanges() {
        buildLayout()
    }

    init {
        // The title feature has to be requested before any content is set, and content is first
        // set in onCreate.
        this.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches are ignored, so the two buttons are the only way to
        // close the dialog.
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)
        // The lateinit animation fields have to be set here, before onStart or cancel can use
        // them.
        this.initAnimations(_delegate!!.activityContext)
        WMAnalyticsManager.sendEvent("Rate", "Show", "-")
    }

    /**
     * Only a SuperActivity host registers the dialog; other activities just show it.
     */
    fun showDialog(activity: Activity?) {
        super.show()
        if (activity is SuperActivity) {
            _superActivity = activity
            activity.registerDialog(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_rate
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        this.buildLayout()
    }

    private fun buildLayout() {
        this.setContentView(getLayoutId())
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The root view stays null until onCreate runs, which is why onStart, cancel and the
        // animation listener check it.
        this._rootView = window!!.decorView.findViewById(android.R.id.content)

        (_rootView!!.findViewById<View>(LibR.id.rateAppTitleTextView) as TextView).text = App.getLocalizedString(R.string.appName)
        (_rootView!!.findViewById<View>(LibR.id.rateMessageTextView) as TextView).text = App.getLocalizedString(R.string.rateMessage, App.getMyString(R.string.appName))
        (_rootView!!.findViewById<View>(LibR.id.rateButton) as TextView).text = App.getLocalizedString(R.string.rate)
        (_rootView!!.findViewById<View>(LibR.id.laterButton) as TextView).text = App.getLocalizedString(R.string.later)

        _rootView!!.findViewById<View>(LibR.id.rateButton).setOnClickListener(this)
        _rootView!!.findViewById<View>(LibR.id.laterButton).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()

        if (_rootView != null) {
            this._rootView!!.startAnimation(mModalInAnim)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            LibR.id.laterButton -> {
                WMAnalyticsManager.sendEvent("Rate", "Remind Me Later", "-")
                // Schedules the prompt 30 games ahead: with 12 games played, 42 is stored.
                PreferencesManager.setNextRateDialog(PreferencesManager.getNumberOfGames() + 30)
                this.cancel()
            }
            LibR.id.rateButton -> {
                WMAnalyticsManager.sendEvent("Rate", "Click", "-")
                // Stores -1 in place of a game count before opening the store link.
                PreferencesManager.setNextRateDialog(-1)
                _delegate!!.activityContext.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(App.getMyString(R.string.googlePlayLink))))
                this.cancel()
            }
        }
    }

    private fun initAnimations(context: Context) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_out) as AnimationSet

        // The dialog is really closed only once the out animation has finished
        mModalOutAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    // Posting to the view runs the close after the animation callback has
                    // returned.
                    _rootView!!.post({
                        try {
                            if (_delegate != null) {
                                _delegate!!.onRateGameDialogClose()
                            }

                            // Calls Dialog.cancel directly, because this class's own cancel would
                            // only start the out animation again.
                            super@RateGameDialog.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * The dialog does not close here; it closes when the out animation's listener runs.
     */
    override fun cancel() {
        if (_rootView != null) {
            this._rootView!!.startAnimation(mModalOutAnim)
        }

        if (this._superActivity != null) {
            this._superActivity!!.unRegisterDialog(this)
        }
    }

    /**
     * Closes at once, with no out animation and no delegate callback.
     */
    override fun dismiss() {
        super.dismiss()

        if (this._superActivity != null) {
            this._superActivity!!.unRegisterDialog(this)
        }
    }
}
