/*
 * Shows a modal offering extra lifelines, either one for a video or one of three purchasable packs
 * of 150, 400 or 1000. The constructor sets up the window and loads the fade animations, and each
 * onCreate or rotation rebuilds the views, labels, prices and click listeners. A pack click checks
 * connectivity, tells the delegate a purchase started and calls InAppManager.buy; onInAppResult
 * credits lifelines parsed from the product title, then ends the purchase either directly or after
 * achievement pop-ups close. cancel plays the fade-out, and that animation's end callback notifies
 * the delegate and really closes the dialog.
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

import androidx.annotation.IdRes

import com.android.billingclient.api.SkuDetails
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpView
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.utils.inapp.InAppManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmanalytics.WMAnalyticsManager

/**
 * The constructor dereferences the delegate with !!, so it must be non-null here; its activity
 * becomes the dialog's context and theme owner.
 */
class BuyExtraLifelinesDialog(private var _delegate: BuyExtraLifelinesDialogDelegate?) :
        Dialog(_delegate!!.activityContext, R.style.modalDialogStyle), View.OnClickListener, IPopUpView,
        SuperDialog, AchievementsManager.AchievementManagerDelegate,
        InAppManager.InAppDelegate {

    /**
     * Read through the delegate on every access rather than cached, so it also requires the
     * delegate to be non-null.
     */
    override val activityContext: Activity
        get() = _delegate!!.activityContext

    /**
     * Assigned in buildLayout, so it stays null until the first onCreate; onStart, cancel and the
     * fade-out callback check it before use.
     */
    private var _rootView: View? = null

    /**
     * Set only when showDialog receives a SuperActivity; otherwise later unregister calls are
     * skipped.
     */
    private var _superActivity: SuperActivity? = null

    /**
     * Both are loaded once in init and reused across rotations; the out animation carries the
     * listener that performs the real close.
     */
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null

    override fun getLayoutId(): Int =
        R.layout.popup_buy_extra_lifelines

    init {
        // Android requires requestFeature before any content is set, so this must run here, ahead
        // of the setContentView in buildLayout.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // With back-press and outside-touch cancelling disabled, the close button routed through
        // cancel() is the intended way out.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initAnimations(_delegate!!.activityContext)
    }

    override fun doOnRotationChanges() {
        // Calls setContentView again, so every view is replaced and all texts, prices and
        // listeners are bound anew.
        buildLayout()
    }

    fun showDialog(activity: Activity?) {
        // The first show triggers onCreate, which builds the layout before registration happens.
        super.show()

        if (activity != null && activity is SuperActivity) {
            _superActivity = activity
            _superActivity!!.registerDialog(this)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    @SuppressLint("SetTextI18n")
    private fun buildLayout() {
        setContentView(layoutId)
        // Lookups go through the content frame, which holds the inflated popup layout.
        _rootView = window!!.decorView.findViewById(android.R.id.content)
        _rootView!!.findViewById<TextView>(R.id.popupTitle).text = App.getLocalizedString(R.string.watchAVideoToContinue)
        _rootView!!.findViewById<TextView>(R.id.popupMessageTextView).text = App.getLocalizedString(R.string.buySomeExtraLifelines)

        // Free label (not present in every layout)
        if (_rootView!!.findViewById<View>(R.id.extraLifelineFreeTitleTextView) != null) {
            _rootView!!.findViewById<TextView>(R.id.extraLifelineFreeTitleTextView).text = App.getLocalizedString(R.string.free)
        }

        // Video label
        _rootView!!.findViewById<TextView>(R.id.extraLifelineVideoFreeTextView).text = App.getLocalizedString(R.string.video)
        // The video option always grants exactly one lifeline, matching the "1" spoken in its
        // content description below.
        _rootView!!.findViewById<TextView>(R.id.qtLifelinesWatchVideo).text = "1"
        _rootView!!.findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.close)
        _rootView!!.findViewById<View>(R.id.extraLifelineVideoFreeTextView).contentDescription = App.getLocalizedString(R.string.video) + " 1 " + App.getLocalizedString(R.string.free) + " " + App.getLocalizedString(R.string.extraLifelines)

        // Each pack prefers a price saved in preferences and falls back to a bundled price string.
        setInAppPrice(150, R.id.pack1PriceTextView, R.id.qtLifelinesPack1, R.id.pack1LinearLayout)
        setInAppPrice(400, R.id.pack2PriceTextView, R.id.qtLifelinesPack2, R.id.pack2LinearLayout)
        setInAppPrice(1000, R.id.pack3PriceTextView, R.id.qtLifelinesPack3, R.id.pack3LinearLayout)

        // Buttons
        _rootView!!.findViewById<View>(R.id.backImageButton).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.pack1LinearLayout).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.pack2LinearLayout).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.pack3LinearLayout).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.extraLifelineVideo).setOnClickListener(this)
    }

    /**
     * Overrides
     */

    override fun onStart() {
        super.onStart()
        if (_rootView != null) {
            // On a first show, onCreate has already run before onStart, so the root view exists
            // and the fade-in can play.
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    override fun dismiss(animate: Boolean) {
        // The animate flag is ignored; this closes at once with no fade-out and no
        // onExtraLifelinesDialogClose call.
        dismiss()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Only starts the fade-out; the dialog actually closes when that animation ends.
            R.id.backImageButton -> cancel()
            R.id.extraLifelineVideo -> if (_delegate != null) {
                _delegate!!.doButtonWatchVideo()
            }
            // The SKU comes from a localized string resource, so the product bought depends on
            // those resources.
            R.id.pack1LinearLayout -> doButtonBuyLifelines(App.getLocalizedString(R.string.inAppSku150Lifelines))
            R.id.pack2LinearLayout -> doButtonBuyLifelines(App.getLocalizedString(R.string.inAppSku400Lifelines))
            R.id.pack3LinearLayout -> doButtonBuyLifelines(App.getLocalizedString(R.string.inAppSku1000Lifelines))
            else -> {
            }
        }
    }

    /*********************************************************************************************
     * PRIVATE METHODS
     */

    private fun initAnimations(context: Context) {
        // The casts require these resources to be animation sets; any other animation type throws
        // here during construction.
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    // Posting defers the close out of the animation callback onto the view's
                    // message queue.
                    _rootView!!.post {
                        try {
                            if (_delegate != null) {
                                _delegate!!.onExtraLifelinesDialogClose()
                            }
                            // Calls Dialog.cancel directly, because this class's cancel override
                            // would only restart the fade-out and never close.
                            super@BuyExtraLifelinesDialog.cancel()
                        } catch (ebs: Exception) {
                            ebs.printStackTrace()
                        }
                    }
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setInAppPrice(qt: Int, @IdRes priceViewId: Int, @IdRes qtViewId: Int, @IdRes containerId: Int) {
        // The key ends with the pack size, e.g. "user_prefs_in_app_price_400" for the middle pack.
        val priceTxt = PreferencesManager.getSavedValue("user_prefs_in_app_price_" + qt, "")
        if (!Utils.isEmptyDB(priceTxt)) {
            _rootView!!.findViewById<TextView>(priceViewId).text = priceTxt
        } else {
            // The fallback picks a bundled price by pack size; any unlisted size gets the first
            // pack's price.
            _rootView!!.findViewById<TextView>(priceViewId).setText(when (qt) {
                150 -> R.string.inAppLifelinesPrice1
                400 -> R.string.inAppLifelinesPrice2
                1000 -> R.string.inAppLifelinesPrice3
                else -> R.string.inAppLifelinesPrice1
            })
        }
        _rootView!!.findViewById<TextView>(qtViewId).text = "" + qt
        _rootView!!.findViewById<View>(containerId).contentDescription = App.getLocalizedString(R.string.extraLifelines) + ", " + qt + ", " + priceTxt
    }

    private fun doButtonBuyLifelines(sku: String) {
        // Without a connection, a one-button error popup is shown and neither the delegate nor
        // InAppManager is contacted.
        if (!TestConnection.test()) {
            PopUp.show(activityContext, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                PopUp.hide()
            }, 1)
        } else {
            if (_delegate != null) {
                // Opens the start/end pair that onInAppResult or
                // onAchievementManagerAllPopUpsClosed later closes with onInAppEndPurchase.
                _delegate!!.onInAppStartPurchase()
            }
            InAppManager.buy(this, sku)
        }
    }

    /**
     * Reached when the premium achievement popups shown after a purchase close, finishing the pair
     * deferred in onInAppResult.
     */
    override fun onAchievementManagerAllPopUpsClosed() {
        if (_delegate != null) {
            _delegate!!.onInAppEndPurchase()
        }
    }

    /*********************************************************************************************
     * DELEGATES
     */

    override fun onInAppResult(success: Boolean, sku: SkuDetails?) {
        // A failed purchase skips crediting and the achievement check and goes straight to
        // onInAppEndPurchase.
        if (success) {
            if (sku != null) {
                // Log the purchase
                WMAnalyticsManager.logPurchaseWithPrice(sku.priceAmountMicros.toFloat(), sku.priceCurrencyCode, true, sku.title, sku.type, sku.sku, null)

                // Parse the number of lifelines from the product title
                try {
                    // For the title "150 Lifelines" the split gives ["150","Lifelines"] and 150 is
                    // credited; a title like " 400 x" gives ["","400","x"], so element 1 is used.
                    val str = sku.title
                    val strSplit = str.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val number = if (Utils.isEmpty(strSplit[0])) strSplit[1] else strSplit[0]
                    LifelineManager.addExtraLifelines(Integer.parseInt(number).toLong())

                } catch (nfe: Exception) {
                    nfe.printStackTrace()
                }

            }

            // Checking the premium achievement may trigger pop-ups, so wait until they finish
            AchievementsManager.setDelegate(this)
            // A non-null result means a popup will appear, so the delegate stays set and the
            // purchase end is reported later from onAchievementManagerAllPopUpsClosed.
            if (AchievementsManager.checkPremiumAchievement(activityContext, true) != null) {
                // A popup will be shown, so wait for the delegate to remove the blocked ui
                return
            }
            // No achievement is being unlocked, so reset the delegate
            AchievementsManager.setDelegate(null)
        }

        if (_delegate != null) {
            _delegate!!.onInAppEndPurchase()
        }
    }

    /**
     * Instead of closing immediately, this plays the fade-out; the SuperActivity is unregistered
     * now, before the animation ends.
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
        // Closes without animation and without calling onExtraLifelinesDialogClose on the
        // delegate.
        super.dismiss()
        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }
    
    /*********************************************************************************************
     * DELEGATE INTERFACE
     */

    interface BuyExtraLifelinesDialogDelegate {
        /**
         * Implemented by the host: it supplies the activity and receives the close, video, and
         * purchase start and end events, where start and end bracket each purchase attempt.
         */
        val activityContext: Activity
        fun onExtraLifelinesDialogClose()
        fun doButtonWatchVideo()
        fun onInAppStartPurchase()
        fun onInAppEndPurchase()
    }
}
