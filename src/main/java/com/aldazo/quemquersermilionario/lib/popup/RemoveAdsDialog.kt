/*
 * Shows a modal offer to buy the ad-removal product, priced from the saved store value or a
 * bundled default, and reports the result through onFinish. The constructor sets up the window and
 * loads the fade animations, showDialog displays the dialog and registers it with a SuperActivity,
 * and onCreate builds the view that onStart fades in. The buy button starts a purchase through
 * InAppManager, which calls back onInAppResult. A success sets adsRemoved, logs the price, credits
 * lifelines and may wait for achievement popups before closing. The companion decides from the
 * completed-game count whether the offer should appear.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.annotation.SuppressLint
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
import com.android.billingclient.api.SkuDetails
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.utils.inapp.InAppManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmanalytics.WMAnalyticsManager
import com.aldazo.quemquersermilionario.lib.R as LibR

/**
 * Popup offering the in-app purchase that removes ads.
 *
 * @property onFinish Callback invoked with whether ads were removed once the dialog has closed.
 */
class RemoveAdsDialog(activity: Activity, private val onFinish: ((Boolean) -> Unit)? = null) : Dialog(activity, R.style.modalDialogStyle), View.OnClickListener, IPopUpView, SuperDialog, AchievementsManager.AchievementManagerDelegate, InAppManager.InAppDelegate {

    /**
     * The activity passed to the constructor, used for popups, achievements and activityContext,
     * which throws if it is null.
     */
    private var _delegate: Activity? = null
    private var _rootView: View? = null
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null
    /**
     * Becomes true only after a successful purchase result, and is the value handed to onFinish.
     */
    var adsRemoved = false

    override fun getLayoutId(): Int {
        return R.layout.popup_buy_extra_lifelines
    }

    override val activityContext: Activity get() {
        return _delegate!!
    }

    private var _superActivity: SuperActivity? = null

    /**
     * Window features are requested here because Android requires that before setContentView,
     * which runs later in onCreate.
     */
    init {
        _delegate = activity
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The dialog cannot be cancelled by back or an outside touch, so only the two buttons or
        // the purchase flow close it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initAnimations(_delegate!!)
    }

    /**
     * Rebuilding replaces the whole content view, so the new orientation's resources load and both
     * click listeners are attached again.
     */
    override fun doOnRotationChanges() {
        buildLayout()
    }

    fun showDialog(context: Activity?) {
        WMAnalyticsManager.sendEvent("Remove Ads", "Show", "-")
        super.show()
        // The dialog is registered only when the caller is a SuperActivity; otherwise it is shown
        // but not registered.
        if (context != null && context is SuperActivity) {
            _superActivity = context
            _superActivity!!.registerDialog(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    @SuppressLint("SetTextI18n")
    private fun buildLayout() {
        // The content view is replaced on every build, so _rootView must be fetched again
        // afterwards.
        setContentView(R.layout.popup_watch_video_to_continue)

        _rootView = window!!.decorView.findViewById(android.R.id.content)

        _rootView!!.findViewById<TextView>(LibR.id.titleTextView).isAllCaps = true

        _rootView!!.findViewById<TextView>(LibR.id.titleTextView).text = App.getLocalizedString(R.string.removeAds)

        // Stored store price of the ads SKU, falling back to the bundled default price
        var price = PreferencesManager.getSavedValue("user_prefs_in_app_price_${InAppManager.ADS_SKU}", "")
        // If no store price was ever saved for the ads product, the bundled default price string
        // is shown instead.
        if (Utils.isEmpty(price)) {
            price = App.context!!.getString(R.string.inAppLifelinesPriceNoAds)
        }

        _rootView!!.findViewById<TextView>(LibR.id.videoButtonTextView).text = "${App.getLocalizedString(R.string.removeAds)} ($price)"

        _rootView!!.findViewById<TextView>(LibR.id.notNowButtonTextView).text = App.getLocalizedString(R.string.continuePlayingWithAds)

        _rootView!!.findViewById<View>(LibR.id.videoButtonLinearLayout).setOnClickListener(this)
        _rootView!!.findViewById<View>(LibR.id.notNowButtonLinearLayout).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()

        // The root view is null only before the first build, in which case no fade-in is played.
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    /**
     * The animate flag is ignored and the dialog closes at once.
     */
    override fun dismiss(animate: Boolean) {
        dismiss()
    }

    override fun onClick(v: View) {
        when (v.id) {
            LibR.id.videoButtonLinearLayout -> doButtonNoAds()
            // Declining closes the dialog and leaves adsRemoved false.
            LibR.id.notNowButtonLinearLayout -> cancel()
        }
    }

    private fun initAnimations(context: Context) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet

        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}

            // The work is posted to the root view so it runs after this callback returns; onFinish
            // gets adsRemoved before Dialog's own cancel, and any exception is only printed.
            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    _rootView!!.post {
                        try {
                            onFinish?.let { it(adsRemoved) }
                            super@RemoveAdsDialog.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    private fun doButtonNoAds() {

        // When offline, a one-button error popup is shown and no purchase is started.
        if (!TestConnection.test()) {
            PopUp.show(_delegate, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), { PopUp.hide() }, 1)
            return
        }

        WMAnalyticsManager.sendEvent("Remove Ads", "Click", "-")
        // Passing this as the delegate routes the purchase outcome to onInAppResult.
        InAppManager.buy(this, InAppManager.ADS_SKU)
    }

    /**
     * Once the achievement popups are gone, the dialog can close.
     */
    override fun onAchievementManagerAllPopUpsClosed() {
        cancel()
    }

    override fun onInAppResult(aSuccess: Boolean, aDetails: SkuDetails?) {
        if (aSuccess) {
            adsRemoved = true
            WMAnalyticsManager.sendEvent("Remove Ads", "Purchased", "-")
            if (aDetails != null) {
                // priceAmountMicros is the price times one million, so 1.99 arrives as 1990000 and
                // is logged as that float.
                val priceCurrencyAmount = aDetails.priceAmountMicros.toFloat()
                val priceCurrencyCode = aDetails.priceCurrencyCode
                val localizedTitle = aDetails.title
                val type = aDetails.type
                val localizedInAppItemTitle = aDetails.sku
                WMAnalyticsManager.logPurchaseWithPrice(priceCurrencyAmount, priceCurrencyCode, true, localizedTitle, type, localizedInAppItemTitle, null)
                try {
                    // The title starts with the number of extra lifelines granted
                    val title = aDetails.title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    LifelineManager.addExtraLifelines((if (Utils.isEmpty(title[0])) title[1] else title[0]).toLong())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The delegate is set before the check so that, if an achievement popup appears, the
            // return keeps the dialog open until its closing callback cancels it. Otherwise the
            // delegate is cleared and the dialog closes at once.
            AchievementsManager.setDelegate(this)
            if (AchievementsManager.checkPremiumAchievement(_delegate!!, true) != null) return
            AchievementsManager.setDelegate(null)
        }

        // A failed purchase also closes the dialog.
        cancel()
    }

    companion object {

        private var PREFS_CAN_SHOW = "prefs_can_show_no_ads"

        /**
         * Stores the flag that shouldShow reads for non-premium users.
         */
        fun setShouldTryShow(aTry: Boolean) {
            PreferencesManager.saveValue(PREFS_CAN_SHOW, aTry)
        }

        fun shouldShow(): Boolean {
            val total = Stats.getGameTotal()

            // With the override on, the configured list decides alone. For values [3, 10], totals
            // 3, 10, 20 and 30 show the offer and 25 does not, because only the last value repeats
            // as a multiple.
            if (Constants.RA_OVERRIDE) {
                val values = Constants.RA_OVERRIDE_VALUES

                if (total > 0 && values.size > 0) {
                    for (i in values.indices) {
                        val lValue = values[i]

                        if (lValue != null && total == lValue)
                            return true

                        if (i == values.size - 1 && total > values[i]!! && total % values[i]!! == 0L)
                            return true
                    }
                }

                return false
            }

            // Premium users never see the offer, and others need the saved flag to be true.
            val canShow = if (!PreferencesManager.isPremium()) PreferencesManager.getSavedValue(PREFS_CAN_SHOW, false)!! else false

            // With the flag set, the offer appears after game 5, after game 15, and then at every
            // multiple of 30 (30, 60, 90); 45 does not qualify because 45 % 30 is 15.
            return canShow && (total == 5L || total == 15L || total > 15 && total % 30 == 0L)
        }
    }
}
