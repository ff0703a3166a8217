/*
 * Shows a full-screen modal that offers a choice between watching a video to continue and closing,
 * and reports the result to a delegate. The delegate supplies the Activity used for the window,
 * animations and popups. showDialog registers with a SuperActivity so rotations rebuild the
 * layout. A watch tap checks connectivity, then the reward video zone, and otherwise falls back to
 * a full-screen ad that is polled behind a LoadingDialog. Each close path runs through cancel,
 * which plays the out animation; only when that ends is the delegate told whether a video was
 * watched.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMSuperAd
import com.synotor.wmanalytics.WMAnalyticsManager

/**
 * The superclass receives _delegate?.activityContext, but init dereferences _delegate with !!, so
 * a null delegate throws during construction.
 */
class LastChanceDialog(internal val _delegate: LastChanceDialog.LastChanceDialogDelegate?) : Dialog(
    _delegate?.activityContext, R.style.modalDialogStyle
), View.OnClickListener, LoadingDialog.LoadingDialogDelegate,
    SuperDialog, IWMFullScreenAdDelegate, IWMRewardVideoDelegate {
    /**
     * Set in buildLayout to the window's content frame; stays null until onCreate, which is why
     * onStart and the out-animation listener check it.
     */
    internal var _rootView: View? = null
        private set
    private var _superActivity: SuperActivity? = null
    /**
     * Reported to the delegate on close: adDidShow sets it true, rewardVideoGiveReward sets it to
     * the given value and doButtonClose resets it to false.
     */
    internal var _didWatchVideo: Boolean = false
        private set
    /**
     * These two flags come from the most recent watch attempt and are used only to choose the
     * analytics label in doButtonClose.
     */
    private var _noInternet: Boolean = false
    private var _noVideo: Boolean = false

    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    /**
     * Throws if the delegate or its activity is null.
     */
    override val activityContext: Activity
        get() = _delegate!!.activityContext!!

    /**
     * Rebuilding replaces the content view and _rootView, so the texts and click listeners are
     * applied again.
     */
    override fun doOnRotationChanges() {
        buildLayout()
    }

    /**
     * super.show triggers onCreate the first time. Only a SuperActivity is recorded, so for other
     * activities the unRegisterDialog calls do nothing.
     */
    fun showDialog(activity: Activity?) {
        super.show()

        if (activity is SuperActivity) {
            _superActivity = activity
            activity.registerDialog(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_watch_video_to_continue
    }

    init {
        // Window features must be requested before content is set, so this runs in init ahead of
        // the setContentView in onCreate.
        this.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        this.window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Back presses and outside touches cannot close the dialog, so it closes only through its
        // buttons or the ad callbacks.
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)

        this.initAnimations(_delegate!!.activityContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.buildLayout()
        // The result is ignored here; the same check is repeated in doButtonWatchAVideo to choose
        // the branch when the button is tapped.
        WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault)
    }

    @SuppressLint("SetTextI18n")
    private fun buildLayout() {
        setContentView(getLayoutId())
        _rootView = this.window!!.decorView.findViewById(android.R.id.content)

        val title: String
        val watchButton: String
        val closeButton: String

        _rootView!!.findViewById<View>(R.id.buttonClosePopup).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.videoButtonLinearLayout).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.notNowButtonLinearLayout).setOnClickListener(this)

        // Premium users get an extra line before the title and a different label on the not-now
        // button.
        if (PreferencesManager.isPremium()) {
            title =
                App.getLocalizedString(R.string.achievementTopUserDescription) + "\n" + App.getLocalizedString(
                    R.string.watchAVideoToContinue
                )
            watchButton = App.getLocalizedString(R.string.watchAVideoAndContinue)
            closeButton = App.getLocalizedString(R.string.noThanks)
        } else {
            title = App.getLocalizedString(R.string.watchAVideoToContinue)
            watchButton = App.getLocalizedString(R.string.watchAVideoAndContinue)
            closeButton = App.getLocalizedString(R.string.notNowFinishTheGame)
        }

        val titleTextView = _rootView!!.findViewById<View>(R.id.titleTextView) as TextView
        titleTextView.text = title

        val watchTextView = _rootView!!.findViewById<View>(R.id.videoButtonTextView) as TextView
        watchTextView.text = watchButton

        val notNowTextView = _rootView!!.findViewById<View>(R.id.notNowButtonTextView) as TextView
        notNowTextView.text = closeButton

        // contentDescription
        _rootView!!.findViewById<View>(R.id.buttonClosePopup).contentDescription =
            App.getLocalizedString(R.string.close)
    }

    override fun onStart() {
        super.onStart()

        if (_rootView != null) {
            WMAnalyticsManager.sendEvent("View video to continue", "Appear", "-");

            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonClosePopup -> doButtonClose()

            R.id.notNowButtonLinearLayout -> {
                // Only premium users who choose not now have asking turned off; the close icon
                // skips this step.
                if (PreferencesManager.isPremium()) {
                    PreferencesManager.setAskToWatchVideo(false)
                }
                doButtonClose()
            }

            R.id.videoButtonLinearLayout -> doButtonWatchAVideo()
        }
    }

    interface LastChanceDialogDelegate {
        val activityContext: Activity?
        fun onLastChanceClosed(dialog: LastChanceDialog, didWatchVideo: Boolean)
    }

    /**
     * Loaded once from init. The out-animation listener is the only place where the delegate is
     * notified.
     */
    private fun initAnimations(context: Context?) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context!!, R.anim.dialog_modal_in) as AnimationSet

        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_out) as AnimationSet

        mModalOutAnim!!.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    if (_rootView != null) {
                        this@LastChanceDialog._rootView!!.post(Runnable {
                            try {
                                _delegate?.onLastChanceClosed(this@LastChanceDialog, _didWatchVideo)
                                super@LastChanceDialog.cancel()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                    }
                }
            })
    }

    /**
     * _noInternet is tested first: after a failed connection test the label is "Close - no
     * internet", even if _noVideo is still set.
     */
    private fun doButtonClose() {
        WMAnalyticsManager.sendEvent(
            "View video to continue",
            if (_noInternet) "Close - no internet" else if (_noVideo) "Close - no video" else "Close",
            "-"
        );

        // A button close always reports false to the delegate, whatever an earlier ad callback
        // set.
        this._didWatchVideo = false

        cancel()
    }

    private fun doButtonWatchAVideo() {
        // Without a connection a popup is shown and the dialog stays open for another try.
        this._noInternet = !TestConnection.test()
        if (this._noInternet) {
            if (_delegate != null && _delegate.activityContext != null) {
                PopUp.show(_delegate.activityContext, 1)
                PopUp.setMessage(App.getMyString(R.string.errorNoInternet))
                PopUp.setButtonTextAndListener("OK", {
                    PopUp.hide()
                }, 1)
            }
            return
        }

        // FORCE_5S_AD_CHECKBOX sends the tap down the full-screen ad fallback even when a reward
        // video is available.
        this._noVideo =
            (Constants.FORCE_5S_AD_CHECKBOX || !WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault));
        if (this._noVideo) {
            if (_delegate != null && _delegate.activityContext != null) {
                // The premium state is cleared for this load and restored from PreferencesManager
                // in checkAdLoaded once the attempt ends.
                WMAdManager.setPremium(false)
                WMAdManager.loadFullScreenAds(
                    _delegate.activityContext,
                    WMSuperAd.WMAdsLocation.FullScreenHome
                )

                // show loading
                val ld = LoadingDialog(this)
                // The LoadingDialog gets this dialog as its delegate; onLoadingClose does nothing.
                ld.showDialog(_delegate.activityContext)

                // check ad loaded
                val loadStart = System.currentTimeMillis()
                checkAdLoaded(loadStart, ld)
            }
            return
        }

        WMAnalyticsManager.sendEvent(
            "View video to continue",
            "Watch video",
            "-"
        );

        // The outcome arrives later through rewardVideoGiveReward and videoDidHide.
        WMAdManager.showRewardVideoWithDelegate(this, WMSuperAd.WMAdsLocation.VideoDefault);
    }

    /**
     * Polls every 500 ms until the ad loads or 5000 ms have passed. With a start at 1000 ms, a
     * check at 6000 still waits, but at 6001 it stops and tries to show the ad anyway. The Handler
     * binds to the calling thread's looper, and each retry is posted back onto the UI thread.
     */
    fun checkAdLoaded(loadStartTime: Long, ld: LoadingDialog) {
        try {
            val adLoaded = WMAdManager.isAdLoaded(WMSuperAd.WMAdsLocation.FullScreenHome)
            val canContinue = loadStartTime + 5000 >= System.currentTimeMillis()
            if (!adLoaded && canContinue) {
                val handler = Handler()
                val runnable = object : Runnable {
                    override fun run() {
                        _delegate?.activityContext
                            ?.runOnUiThread { checkAdLoaded(loadStartTime, ld) }
                    }
                }
                handler.postDelayed(runnable, 500)
            } else {
                // The loading dialog is hidden before either the ad or the error popup appears.
                ld.hide(false)
                val didShowAd = WMAdManager.showFullScreenAdsWithDelegate(
                    this,
                    WMSuperAd.WMAdsLocation.FullScreenHome
                )
                // When the ad shows, adDidShow marks it as watched and adDidHide closes this
                // dialog. Otherwise a popup opens on top and this dialog stays open.
                if (didShowAd) {
                    WMAdManager.setPremium(PreferencesManager.isPremium())
                    WMAnalyticsManager.sendEvent(
                        "View video to continue",
                        "Watch video",
                        "-"
                    );
                } else {
                    WMAdManager.setPremium(PreferencesManager.isPremium())

                    PopUp.show(_delegate!!.activityContext, 1)
                    PopUp.setMessage(App.getMyString(R.string.videoNotAvailable))
                    PopUp.setButtonTextAndListener("OK", {
                        PopUp.hide()
                    }, 1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onLoadingClose() {

    }

    /**
     * A false reward overwrites an earlier true value.
     */
    override fun rewardVideoGiveReward(reward: Boolean) {
        this._didWatchVideo = reward
    }

    override fun onWillStartRewardVideo() {
    }

    override fun onWillDisplayRewardVideo() {
    }

    /**
     * Closes whether or not a reward was granted; the delegate receives whatever _didWatchVideo
     * holds when the out animation ends.
     */
    override fun videoDidHide() {
        cancel()
    }

    /**
     * Any exception, including a null delegate, is silently discarded; this dialog stays open.
     */
    override fun onVideoError() {
        try {
            PopUp.show(_delegate!!.activityContext, 1);
            PopUp.setMessage(App.getMyString(R.string.videoNotAvailable));
            PopUp.setButtonTextAndListener("OK", {
                PopUp.hide();
            }, 1)
        } catch (e: Exception) {

        }
    }

    override fun adDidHide() {
        cancel()
    }

    override fun adDidShow() {
        this._didWatchVideo = true
    }

    /**
     * The real Dialog cancel runs only in the out-animation listener. If _rootView is null,
     * nothing animates and the dialog is only unregistered.
     */
    override fun cancel() {
        _rootView?.startAnimation(mModalOutAnim)
        _superActivity?.unRegisterDialog(this)
    }

    /**
     * Closes at once, with no out animation and no delegate callback.
     */
    override fun dismiss() {
        super.dismiss()
        _superActivity?.unRegisterDialog(this)
    }
}
