/*
 * Shows a store screen for buying packs of extra lifelines or ad removal, filling each pack with a
 * cached or fallback price and showing the current lifeline count. A tap on a pack view is mapped
 * to a SKU string and, after an internet check, handed to InAppManager.buy. The outcome comes back
 * through onInAppResult. On success the view is refreshed, the purchase is logged to analytics,
 * and the count parsed from the SKU title is added. The count view is then rebuilt and flipped
 * once, and pulseAnim holds the running flip so a new one ends the old one first.
 */
package com.aldazo.quemquersermilionario.lib

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import com.android.billingclient.api.SkuDetails
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.utils.inapp.InAppManager
import com.synotor.wmanalytics.WMAnalyticsManager

class StoreActivity : SuperActivity(), View.OnClickListener, InAppManager.InAppDelegate {
    override val layoutId: Int
        get() = R.layout.activity_ajudas_extra

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // Fills prices and the lifeline count, and attaches click listeners because the flag is
        // true.
        buildUI(true)
    }

    public override fun onClick(v: View?) {
        if (v == null) {
            return
        }

        when (v.id) {
            // All four purchase views share one path that turns the view id into a SKU.
            R.id.pack1LinearLayout, R.id.pack2LinearLayout, R.id.pack3LinearLayout, R.id.removeAdsButton -> doButtonInApp(v.id)
            R.id.backImageButton -> doButtonBack()
            else -> {
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun buildUI(addListeners: Boolean) {
        // Each quantity is used as the price cache key suffix, as the displayed count and to pick
        // the fallback price string.
        setInAppPrice(150, R.id.pack1PriceTextView, R.id.qtLifelinesPack1, R.id.pack1LinearLayout)
        setInAppPrice(400, R.id.pack2PriceTextView, R.id.qtLifelinesPack2, R.id.pack2LinearLayout)
        setInAppPrice(1000, R.id.pack3PriceTextView, R.id.qtLifelinesPack3, R.id.pack3LinearLayout)
        (findViewById<View>(R.id.currentLifelinesTextView) as TextView).text = "" + LifelineManager.getExtraLifelines()
        if (addListeners) {
            findViewById<View>(R.id.backImageButton).setOnClickListener(this)
            findViewById<View>(R.id.pack1LinearLayout).setOnClickListener(this)
            findViewById<View>(R.id.pack2LinearLayout).setOnClickListener(this)
            findViewById<View>(R.id.pack3LinearLayout).setOnClickListener(this)
            // Premium users get no listener on the remove-ads button, so tapping it does nothing.
            findViewById<View>(R.id.removeAdsButton).setOnClickListener(if (PreferencesManager.isPremium()) null else this)
        }
    }

    @SuppressLint("SetTextI18n")
    public override fun refreshView() {
        (findViewById<View>(R.id.screenTitleTextView) as TextView).text = App.getLocalizedString(R.string.store)
        (findViewById<View>(R.id.removesAdsWarningTextView) as TextView).text = App.getLocalizedString(R.string.anyPurchaseRemovesAds)
        (findViewById<View>(R.id.removeAdsTitleTextView) as TextView).text = App.getLocalizedString(R.string.removeAds)
        (findViewById<View>(R.id.extraLifelineTitleTextView) as TextView).text = App.getLocalizedString(R.string.extraLifelines)

        // The remove-ads price is cached under the ADS_SKU key; when that is empty, a bundled
        // resource string is shown instead.
        var priceLifeLine = PreferencesManager.getSavedValue("user_prefs_in_app_price_" + InAppManager.ADS_SKU, "")
        if (Utils.isEmpty(priceLifeLine)) {
            priceLifeLine = App.context!!.getString(R.string.inAppLifelinesPriceNoAds)
        }

        (findViewById<View>(R.id.removeAdsButton) as TextView).text = App.getLocalizedString(R.string.removeAds) + " (" + priceLifeLine + ")"
        findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.back)
        // Reapplied on every refresh so the button turns inactive as soon as premium is set: no
        // listener, disabled and dimmed to 0.4 alpha.
        findViewById<View>(R.id.removeAdsButton).setOnClickListener(
                if (PreferencesManager.isPremium()) null else this)
        findViewById<View>(R.id.removeAdsButton).isEnabled = !PreferencesManager.isPremium()
        findViewById<View>(R.id.removeAdsButton).alpha = if (PreferencesManager.isPremium()) 0.4f else 1f
    }

    @SuppressLint("SetTextI18n")
    private fun setInAppPrice(quantity: Int, idTextViewPrice: Int, idTextViewQuantity: Int, idRelativeLayout: Int) {
        val resId: Int
        // For quantity 400 the cache key is "user_prefs_in_app_price_400".
        val price = PreferencesManager.getSavedValue("user_prefs_in_app_price_" + quantity, "")
        if (!Utils.isEmptyDB(price)) {
            (findViewById<View>(idTextViewPrice) as TextView).text = price
        } else {
            // Fallback when nothing is cached; a quantity other than 150, 400 or 1000 uses the
            // first pack's string.
            when (quantity) {
                150 -> resId = R.string.inAppLifelinesPrice1
                400 -> resId = R.string.inAppLifelinesPrice2
                1000 -> resId = R.string.inAppLifelinesPrice3
                else -> resId = R.string.inAppLifelinesPrice1
            }
            (findViewById<View>(idTextViewPrice) as TextView).setText(resId)
        }

        (findViewById<View>(idTextViewQuantity) as TextView).text = "" + quantity

        // Accessibility label built from the title, quantity and cached price, for example
        // "<title>, 400, <price>".
        findViewById<View>(idRelativeLayout).contentDescription = App.getLocalizedString(R.string.extraLifelines) + ", " + quantity + ", " + price
    }

    private fun doButtonInApp(@IdRes id: Int) {
        // Stays empty for any unmatched id, and then no purchase is started.
        var sku = ""
        when (id) {
            R.id.pack1LinearLayout -> sku = App.getLocalizedString(R.string.inAppSku150Lifelines)
            R.id.pack2LinearLayout -> sku = App.getLocalizedString(R.string.inAppSku400Lifelines)
            R.id.pack3LinearLayout -> sku = App.getLocalizedString(R.string.inAppSku1000Lifelines)
            R.id.removeAdsButton -> sku = App.getLocalizedString(R.string.inAppRemoveAdsSku)
            else -> {
            }
        }
        if (sku != "") {
            buyExtraLifeLines(sku)
        }
    }

    private fun addNewLifelines(quantity: Long) {
        // A zero or negative quantity changes nothing, so there is no rebuild and no animation.
        if (quantity > 0) {
            LifelineManager.addExtraLifelines(quantity)

            // Passes false so prices and the count are refreshed without setting the listeners
            // again.
            buildUI(false)

            animateCurrentLifelinesChange()
        }
    }

    /*
     * Para prevenir multi clicks nos botoes
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches with more than one pointer are reported as handled without reaching the views,
        // so two fingers can't press two packs at once.
        return ev.pointerCount > 1 || super.dispatchTouchEvent(ev)
    }

    /**
     * The layout is inflated again on rotation, so listeners, prices and localized texts must all
     * be applied again.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        setContentView(layoutId)
        buildUI(true)
        refreshView()
    }

    /**
     * Non-null only while a flip is running; the listener clears it on end or cancel.
     */
    internal var pulseAnim: ValueAnimator? = null // guarda a referência da animação para poder ser interrompida

    private fun animateCurrentLifelinesChange() {
        // Ends any running flip and resets the rotation so the new flip starts from 0 degrees.
        if (pulseAnim != null) {
            try {
                pulseAnim!!.end()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            pulseAnim = null
            findViewById<View>(R.id.currentLifelinesContainerRelativeLayout).rotationY = 0f
        }
        // One full turn around the vertical axis (0 to 180 to 360 degrees) in 1500 ms, with no
        // repeats.
        pulseAnim = ObjectAnimator.ofFloat(findViewById<View>(R.id.currentLifelinesContainerRelativeLayout),
                "rotationY",
                0F, 180F, 360F)
        pulseAnim!!.duration = 1500
        pulseAnim!!.repeatCount = 0
        pulseAnim!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            // Both end and cancel reset the rotation and clear the reference, so a later flip
            // starts clean.
            override fun onAnimationEnd(animator: Animator) {
                val container = findViewById<View>(R.id.currentLifelinesContainerRelativeLayout)
                container.rotationY = 0f
                pulseAnim = null
            }

            override fun onAnimationCancel(animator: Animator) {
                val container = findViewById<View>(R.id.currentLifelinesContainerRelativeLayout)
                container.rotationY = 0f
                pulseAnim = null
            }

            override fun onAnimationRepeat(animator: Animator) {}
        })
        pulseAnim!!.start()
    }

    private fun buyExtraLifeLines(sku: String) {
        // With no connection, a popup with an OK button that hides it is shown, and the purchase
        // is not started.
        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(
                    App.getLocalizedString(R.string.ok),
                    { PopUp.hide() },
                    1)
            return
        }
        InAppManager.buy(this, sku)
    }

    /**
     * Retorno do processo de compra de produtos do In-App.
     *
     * @param success: indica se a compra foi completada, ou seja, cobrada da conta do usuário, e deve entregar o produto ao usuário.
     * @param skuDetails: dados sobre a compra
     */
    override fun onInAppResult(success: Boolean, skuDetails: SkuDetails?) {
        // refreshView runs first so the remove-ads button shows the premium state right away.
        if (success) { // compra feita com sucesso, pode entregar o produto comprado ao usuário.
            refreshView()
            if (skuDetails != null) {
                // priceAmountMicros is the price times one million, so 4.99 is passed as
                // 4990000.0.
                WMAnalyticsManager.logPurchaseWithPrice(skuDetails.priceAmountMicros.toFloat(),
                        skuDetails.priceCurrencyCode,
                        true,
                        skuDetails.title,
                        skuDetails.type,
                        skuDetails.sku,
                        null)
                try {
                    // a quantidade de vidas é a primeira palavra do título
                    val parts = skuDetails.title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    var title = parts[0]
                    if (Utils.isEmpty(title)) {
                        title = parts[1]
                    }

                    addNewLifelines(Integer.parseInt(title).toLong())
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
            // Runs after every successful purchase, even when skuDetails is null.
            AchievementsManager.checkPremiumAchievement(this, true)
        }
    }
}
