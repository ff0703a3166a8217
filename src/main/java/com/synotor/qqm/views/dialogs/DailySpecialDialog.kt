/*
 * Shows a time-limited special-price offer for a single gold pack and runs its purchase. layout()
 * builds the view binding, onBuildLayout() fills the texts and picks one of two promo styles by
 * SKU, and updateTimer() counts down to a deadline 12 hours out, closing the dialog when it
 * passes. A tap on the buy-now button or the price area starts a store purchase through
 * InAppManager with this dialog as its delegate. A successful purchase becomes an Order passed to
 * SyncPurchasesTask under a loading dialog, is recorded in selectedInApp, and the dialog is
 * cancelled. Once the exit animation ends, the timer stops, a gold animation plays if something
 * was bought, and the delegate and onClosed are notified.
 */
package com.synotor.qqm.views.dialogs

import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupSpecialPriceBinding
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.Order
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncPurchasesTask
import java.util.Date
import java.util.concurrent.TimeUnit
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.utils.colorForId
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.formatTime
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.pixelSize
import pt.synotor.walkmebase.utils.showError
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/**
 * delegate supplies the activity context plus the gold views and animation window for the
 * post-purchase animation, and it is also told when the purchase flow ends. inApp is the pack on
 * offer. onClosed is optional and runs after that notification.
 */
class DailySpecialDialog(
    private val delegate: InAppDialog.InAppDelegate,
    private val inApp: GoldInApp,
    private val onClosed: (() -> Unit)?
) : BaseDialog(delegate.activityContext, R.style.modalDialogStyleMatchParent), InAppManager.InAppDelegate, LoadingDialog.LoadingDialogDelegate {
    /**
     * Assigned only inside layout(). onBuildLayout(), updateTimer() and
     * onDialogOutAnimationFinished() all read it, so layout() must have run before any of them, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: PopupSpecialPriceBinding
    override val layoutId: Int get() = R.layout.popup_special_price
    /**
     * Forwards to the delegate, so this dialog and the loading dialog it opens share the
     * delegate's activity.
     */
    override val activityContext get() = delegate.activityContext

    /**
     * Set when a purchase starts and copied into selectedInApp only after the order sync
     * completes.
     */
    private var selectedInAppToBuy: GoldInApp? = null
    /**
     * Non-null only after a purchase has fully synced. onDialogOutAnimationFinished() uses it to
     * choose between playing the gold animation and just notifying. Each new purchase attempt
     * clears it.
     */
    private var selectedInApp: GoldInApp? = null

    /**
     * Lazy, so the deadline is fixed on first read, which is the updateTimer() call at the end of
     * onBuildLayout(), and is not recomputed on later ticks. Each dialog instance gets its own
     * deadline 12 hours from that moment.
     */
    private val baseTime by lazy { Date().time + TimeUnit.HOURS.toMillis(12) }

    /**
     * A single stored instance, so removeCallbacks() in onDialogOutAnimationFinished() can match
     * and drop the pending post from updateTimer().
     */
    private val timerRunnable = Runnable { updateTimer() }

    /**
     * Inflates the popup and looks up each child by ID in a fixed order, nesting one check inside
     * the next. A view that is absent, or of a different type than the safe cast expects, stops
     * the chain.
     */
    override fun layout(): View {
        val view = this.layoutInflater.inflate(R.layout.popup_special_price, null, false)
        // i always holds the ID being checked, so if the chain stops, the exception below names
        // the first missing view.
        var i = R.id.beforePromoPriceTextView
        // Guidelines and containers like this one are only checked for presence and are not kept
        // in the binding.
        if ((ViewBindings.findChildViewById(view, R.id.beforePromoPriceTextView) as? RelativeLayout) != null) {
            i = R.id.bottomGuideline
            if ((ViewBindings.findChildViewById(view, R.id.bottomGuideline) as? Guideline) != null) {
                i = R.id.buttonsTopGuideline
                if ((ViewBindings.findChildViewById(view, R.id.buttonsTopGuideline) as? Guideline) != null) {
                    i = R.id.buyButton
                    val buyButton = ViewBindings.findChildViewById(view, R.id.buyButton) as? AppCompatButton
                    if (buyButton != null) {
                        i = R.id.buyNowButton
                        val buyNowButton =
                            ViewBindings.findChildViewById(view, R.id.buyNowButton) as? AppCompatButton
                        if (buyNowButton != null) {
                            i = R.id.closeButton
                            val closeButton =
                                ViewBindings.findChildViewById(view, R.id.closeButton) as? ImageButton
                            if (closeButton != null) {
                                i = R.id.goldAmountStrikeView
                                val goldAmountStrikeView =
                                    ViewBindings.findChildViewById<View>(view, R.id.goldAmountStrikeView)
                                if (goldAmountStrikeView != null) {
                                    i = R.id.goldAmountTextView
                                    val goldAmountTextView =
                                        ViewBindings.findChildViewById(view, R.id.goldAmountTextView)
                                            as? AppCompatTextView
                                    if (goldAmountTextView != null) {
                                        i = R.id.goldBarsBonusImageView
                                        val goldBarsBonusImageView =
                                            ViewBindings.findChildViewById(view, R.id.goldBarsBonusImageView)
                                                as? ImageView
                                        if (goldBarsBonusImageView != null) {
                                            i = R.id.leftMarginGuideline
                                            if ((ViewBindings.findChildViewById(view, R.id.leftMarginGuideline) as? Guideline) != null) {
                                                i = R.id.limitedOfferCounterTextView
                                                val limitedOfferCounterTextView =
                                                    ViewBindings.findChildViewById(view, R.id.limitedOfferCounterTextView)
                                                        as? AppCompatTextView
                                                if (limitedOfferCounterTextView != null) {
                                                    i = R.id.limitedOfferTextView
                                                    val limitedOfferTextView =
                                                        ViewBindings.findChildViewById(view, R.id.limitedOfferTextView)
                                                            as? AppCompatTextView
                                                    if (limitedOfferTextView != null) {
                                                        i = R.id.loginGoldBonusContainer
                                                        if ((ViewBindings.findChildViewById(
                                                                view,
                                                                R.id.loginGoldBonusContainer
                                                            ) as? LinearLayout) != null
                                                        ) {
                                                            i = R.id.loginGoldBonusTextView
                                                            val loginGoldBonusTextView =
                                                                ViewBindings.findChildViewById(view, R.id.loginGoldBonusTextView)
                                                                    as? AppCompatTextView
                                                            if (loginGoldBonusTextView != null) {
                                                                i = R.id.loginGoldContainer
                                                                if ((ViewBindings.findChildViewById(
                                                                        view,
                                                                        R.id.loginGoldContainer
                                                                    ) as? LinearLayout) != null
                                                                ) {
                                                                    i = R.id.popularLabelImageView
                                                                    if ((ViewBindings.findChildViewById(view, R.id.popularLabelImageView) as? ImageView) != null) {
                                                                        i = R.id.popupTitleIntroContentContainer
                                                                        if ((ViewBindings.findChildViewById(view, R.id.popupTitleIntroContentContainer) as? LinearLayout) != null) {
                                                                            i = R.id.popupTitleTextView
                                                                            val popupTitleTextView =
                                                                                ViewBindings.findChildViewById(view, R.id.popupTitleTextView)
                                                                                    as? AppCompatTextView
                                                                            if (popupTitleTextView != null) {
                                                                                i = R.id.poupContentContainer
                                                                                if ((ViewBindings.findChildViewById(view, R.id.poupContentContainer) as? LinearLayout) != null) {
                                                                                    i = R.id.rightMarginGuideline
                                                                                    if ((ViewBindings.findChildViewById(view, R.id.rightMarginGuideline) as? Guideline) != null) {
                                                                                        i = R.id.rightMarginSaleGuideline
                                                                                        if ((ViewBindings.findChildViewById(view, R.id.rightMarginSaleGuideline) as? Guideline) != null) {
                                                                                            i = R.id.specialPriceContainer
                                                                                            val specialPriceContainer =
                                                                                                ViewBindings.findChildViewById(view, R.id.specialPriceContainer)
                                                                                                    as? RelativeLayout
                                                                                            if (specialPriceContainer != null) {
                                                                                                i = R.id.specialPromoTextView
                                                                                                val specialPromoTextView =
                                                                                                    ViewBindings.findChildViewById(view, R.id.specialPromoTextView)
                                                                                                        as? AppCompatTextView
                                                                                                if (specialPromoTextView != null) {
                                                                                                    i = R.id.topGuideline
                                                                                                    if ((ViewBindings.findChildViewById(view, R.id.topGuideline) as? Guideline) != null) {
                                                                                                        i = R.id.userTotalGoldContainer
                                                                                                        if ((ViewBindings.findChildViewById(view, R.id.userTotalGoldContainer) as? LinearLayout) != null) {
                                                                                                            i = R.id.userTotalGoldImageView
                                                                                                            if ((ViewBindings.findChildViewById(view, R.id.userTotalGoldImageView) as? ImageView) != null) {
                                                                                                                i = R.id.userTotalGoldTextView
                                                                                                                val userTotalGoldTextView =
                                                                                                                    ViewBindings.findChildViewById(view, R.id.userTotalGoldTextView)
                                                                                                                        as? AppCompatTextView
                                                                                                                if (userTotalGoldTextView != null) {
                                                                                                                    // Reached only when every lookup succeeded. The root
                                                                                                                    // is cast to ConstraintLayout, so a layout with a
                                                                                                                    // different root type fails here with a
                                                                                                                    // ClassCastException instead of the message below.
                                                                                                                    this.binding =
                                                                                                                        PopupSpecialPriceBinding(
                                                                                                                            view as ConstraintLayout,
                                                                                                                            buyButton,
                                                                                                                            buyNowButton,
                                                                                                                            closeButton,
                                                                                                                            goldAmountStrikeView,
                                                                                                                            goldAmountTextView,
                                                                                                                            goldBarsBonusImageView,
                                                                                                                            limitedOfferCounterTextView, limitedOfferTextView,
                                                                                                                            loginGoldBonusTextView,
                                                                                                                            popupTitleTextView,
                                                                                                                            specialPriceContainer,
                                                                                                                            specialPromoTextView,
                                                                                                                            userTotalGoldTextView
                                                                                                                        )
                                                                                                                    return view
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if goldAmountTextView is missing, i is still R.id.goldAmountTextView, and the
        // message carries that view's full resource name.
        throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(i)}")
    }

    /**
     * No action is taken when these callbacks fire.
     */
    override fun onIsOpen() {}
    override fun onLoadingClose() {}

    override fun onBuildLayout() {
        // The root forwards clicks to onClick(), where no ID branch matches it, so only the base
        // class's onClick() handling applies.
        this.rootView?.setOnClickListener(this)
        this.binding.popupTitleTextView.text = localize(R.string.specialPrice)
        this.binding.limitedOfferTextView.text = localize(R.string.limitedOffer)
        this.binding.userTotalGoldTextView.text = formatNumber(App.user.goldBars)
        val inApp = this.inApp
        this.binding.goldBarsBonusImageView.setImageResource(inApp.getGoldImage())
        // Half the pack amount is shown by default. The SKU branch below keeps it for the doubled
        // offer and overwrites it with the full amount otherwise.
        this.binding.goldAmountTextView.text = formatNumber(inApp.amount / 2)
        this.binding.loginGoldBonusTextView.text = formatNumber(inApp.amount)
        // Plain price text. The non-doubled branch below replaces it with a two-line spanned
        // price.
        this.binding.buyButton.setText(inApp.price)
        this.binding.buyNowButton.text = localize(R.string.buyNow)
        this.binding.closeButton.contentDescription = localize(R.string.close)
        // Dims the buy button while it is pressed
        this.binding.buyButton.setOnTouchListener { v, event ->
            when (event.action) {
                // Returning false below leaves the event unconsumed, so normal button press
                // handling still runs.
                MotionEvent.ACTION_DOWN -> v.alpha = 0.7f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }
        // The pack is matched by comparing its SKU with a localized string resource, so this
        // branch depends on that resource holding the SKU exactly.
        if (inApp.sku == localize(R.string.inAppGold5Sku)) {
            // Doubled offer. For an amount of 1000, goldAmountTextView keeps 500 from the line
            // above with the strike view over it, and loginGoldBonusTextView shows 1000.
            this.binding.specialPromoTextView.text = "2X"
            this.binding.goldAmountStrikeView.visibility = View.VISIBLE
            this.binding.loginGoldBonusTextView.visibility = View.VISIBLE
            this.binding.goldAmountTextView.setTextColor(colorForId(R.color.dailySpecialPromoGold))
            this.binding.goldAmountTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                pixelSize(R.dimen.textSizeLarge).toFloat()
            )
            this.binding.buyButton.setText(inApp.price)
        } else {
            // Half-price offer. The full amount is shown, and the strike view and bonus text are
            // hidden. They stay in the layout because INVISIBLE, unlike GONE, keeps their space.
            this.binding.specialPromoTextView.text = "50%"
            this.binding.goldAmountStrikeView.visibility = View.INVISIBLE
            this.binding.loginGoldBonusTextView.visibility = View.INVISIBLE
            this.binding.goldAmountTextView.setTextColor(colorForId(R.color.greenButtonColor))
            this.binding.goldAmountTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                pixelSize(R.dimen.dailySpecialPopupGoldTextSize).toFloat()
            )
            this.binding.goldAmountTextView.text = formatNumber(inApp.amount)
            // The reference price of GOLD_6 becomes the first line, and this pack's price the
            // second.
            val before = GoldInApp.GOLD_6.price
            val price = SpannableString("$before\n${inApp.price}")
            // All three spans cover indices 0 until before.length, so only the first line is
            // styled. Example: a 5-character reference price gives spans over indices 0–4, leaving
            // the newline and the second price untouched.
            price.setSpan(
                StrikethroughSpan(),
                0,
                before.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Shrinks the reference price to 80% of the button's text size.
            price.setSpan(
                RelativeSizeSpan(0.8f),
                0,
                before.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
            price.setSpan(
                ForegroundColorSpan(colorForId(R.color.whiteAlphaColor)),
                0,
                before.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Replaces the plain price set above with the styled two-line text.
            this.binding.buyButton.text = price
        }
        this.binding.closeButton.setOnClickListener(this)
        this.binding.buyNowButton.setOnClickListener(this)
        this.binding.specialPriceContainer.setOnClickListener(this)
        // First tick of the countdown. This first read also sets baseTime.
        updateTimer()
    }

    /**
     * The base class's handling runs first, then the ID decides the action. Any other ID gets only
     * the base handling.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.buyNowButton,
            R.id.specialPriceContainer -> {
                // The pack is remembered for when the purchase result arrives. selectedInApp is
                // cleared so a new attempt cannot inherit an earlier success.
                this.selectedInAppToBuy = inApp
                this.selectedInApp = null
                // The result comes back asynchronously in onPurchaseComplete(), because this
                // dialog is passed as the InAppManager delegate.
                InAppManager.buy(this, inApp.sku)
            }

            R.id.closeButton -> cancel()
        }
    }

    /**
     * Four outcomes. Success with a purchase syncs the order and returns. Success without a
     * purchase falls through to the error. A failure whose result code is USER_CANCELED returns
     * silently. Any other failure, including a null result, also reaches the error.
     */
    override fun onPurchaseComplete(
        success: Boolean,
        purchase: Purchase?,
        result: BillingResult?
    ) {
        val delegate = this.delegate

        if (success) {
            if (purchase != null) {
                // The loading dialog gets this dialog as its LoadingDialogDelegate and stays up
                // until the sync callback runs.
                val loadingPopup = LoadingDialog(this)
                loadingPopup.showDialog(delegate.activityContext)
                // Builds an Order from the current user's ID and the store purchase.
                val order: Order = Game.create(App.user.id, purchase)
                // The order is handed to SyncPurchasesTask. The loading dialog and this dialog
                // close only in its completion block.
                SyncPurchasesTask.execute(order) {
                    loadingPopup.cancel()
                    // Set before cancel() so that the exit handler,
                    // onDialogOutAnimationFinished(), sees the bought pack and plays the gold
                    // animation.
                    selectedInApp = selectedInAppToBuy
                    cancel()
                }
                return
            }
        } else if (!(result?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED)) {
        } else return

        // The error is shown in the delegate's activity, not in this dialog.
        this.delegate.activityContext.showError(localize(R.string.generalError))
    }

    /**
     * Runs after the exit animation and performs the final teardown, whether the dialog closed
     * after a purchase, on the close button, or because the timer expired.
     */
    override fun onDialogOutAnimationFinished() {
        try {
            // Stops the countdown first, so no further tick touches the views of a closing dialog.
            this.binding.limitedOfferCounterTextView.removeCallbacks(timerRunnable)
            // A non-null value means a purchase completed its sync, which is the only place it
            // gets set.
            if (this.selectedInApp != null) {
                val delegate = this.delegate
                // Copied to a local so the animation's completion lambda and the catch block can
                // call it.
                val mDialogInterface = this.onClosed
                try {
                    // The animation runs only when the context is a SuperActivity. Its first
                    // lambda then notifies the delegate and onClosed once the animation completes.
                    if (delegate.activityContext is SuperActivity) {
                        (delegate.activityContext as SuperActivity).doGoldAnimation(
                            delegate.goldView(),
                            delegate.goldTextView(), this.selectedInApp!!,
                            {
                                delegate.onPurchaseComplete()
                                mDialogInterface?.invoke()
                            },
                            {},
                            delegate.animationWindow()
                        )
                    }
                } catch (e: Exception) {
                    // If starting the animation throws, the same two notifications run directly,
                    // so the caller is not left waiting.
                    delegate.onPurchaseComplete()
                    if (mDialogInterface != null) {
                        mDialogInterface()
                    }
                }

            } else {
                // Without a completed purchase, the delegate is still notified through
                // onPurchaseComplete() before onClosed runs.
                delegate.onPurchaseComplete()
                if (this.onClosed != null) {
                    onClosed()
                }
            }
            // Final teardown step, reached after either branch above has handled its
            // notifications.
            realCancel()
        } catch (e: Exception) {
            // Any exception in this teardown is printed and swallowed, so the dialog's exit path
            // does not crash.
            e.printStackTrace()
        }
    }

    // Refreshes the countdown until the offer expires, then closes the dialog
    fun updateTimer() {
        // Once the deadline passes, the dialog is cancelled and no new tick is posted.
        if (this.baseTime - System.currentTimeMillis() <= 0) {
            cancel()
            return
        }
        // Shows the remaining milliseconds through formatTime(). Example: with 3,600,000 ms left,
        // it formats one hour.
        this.binding.limitedOfferCounterTextView.text =
            (this.baseTime - System.currentTimeMillis()).formatTime()
        // Reschedules itself every 10 ms on the counter view, and stops when the time runs
        // out. The pending callback is removed once the dialog's exit animation finishes.
        this.binding.limitedOfferCounterTextView.postDelayed(
            timerRunnable, 10
        )
    }
}
