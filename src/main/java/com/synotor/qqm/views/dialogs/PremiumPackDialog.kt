/*
 * A full-screen dialog offers the premium pack for sale and reports the outcome to its caller.
 * layout() inflates the popup and builds its binding by hand, and onBuildLayout fills in the texts
 * and listeners. A tap on the premium container starts a purchase through InAppManager. A
 * successful purchase is saved as a Game and synced, and then the dialog is cancelled. When the
 * out animation ends, the gold animation plays only if a pack was recorded as bought, and then the
 * delegate and onClosed are notified. The two GoldInApp fields carry the chosen pack across these
 * asynchronous steps.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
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
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.managers.AchievementManager.IAchievementManager
import com.synotor.qqm.databinding.PopupBecomePremiumBinding
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncPurchasesTask

import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.showError
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class PremiumPackDialog(@JvmField
                        val delegate: InAppDialog.InAppDelegate, private val onClosed: (() -> Unit)?) :
    BaseDialog(
        delegate.activityContext,
        R.style.modalDialogStyleMatchParent
    ), InAppManager.InAppDelegate, LoadingDialog.LoadingDialogDelegate,
    IAchievementManager {

    /**
     * The pack chosen when a purchase starts. It is copied into selectedInApp only once that
     * purchase has synced.
     */
    private var selectedInAppToBuy: GoldInApp? = null
    /**
     * Non-null only after a purchase has synced. onDialogOutAnimationFinished uses it to decide
     * whether the gold animation plays.
     */
    private var selectedInApp: GoldInApp? = null
    /**
     * Assigned only in layout(), so onBuildLayout depends on layout() having run first. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: PopupBecomePremiumBinding


    override val activityContext: Activity
        get() = delegate.activityContext

    /**
     * Inflates without a parent and checks every expected child, including ones that are not kept.
     * A layout missing any of them fails here with that view's resource name.
     */
    override fun layout(): View {
        val view = getLayoutInflater().inflate(
            layoutId, null, false
        )

        // Looks up a view the layout must contain, failing with its resource name otherwise
        fun <T : View> requiredView(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id)
                )

        requiredView<RelativeLayout>(R.id.becomePremiumBoxContainer)
        val becomePremiumButton = requiredView<AppCompatButton>(R.id.becomePremiumButton)
        val becomePremiumContainer = requiredView<LinearLayout>(R.id.becomePremiumContainer)
        val becomePremiumIconContainer = requiredView<ImageView>(R.id.becomePremiumIconContainer)
        requiredView<Guideline>(R.id.bottomGuideline)
        val closeButton = requiredView<ImageButton>(R.id.closeButton)
        val goldBonusIconContainer = requiredView<ImageView>(R.id.goldBonusIconContainer)
        val goldBonusLabelTextView = requiredView<AppCompatTextView>(R.id.goldBonusLabelTextView)
        requiredView<Guideline>(R.id.leftMarginGuideline)
        val noAdsIconContainer = requiredView<AppCompatTextView>(R.id.noAdsIconContainer)
        val popupMessageTextView = requiredView<AppCompatTextView>(R.id.popupMessageTextView)
        val popupTitleTextView = requiredView<AppCompatTextView>(R.id.popupTitleTextView)
        requiredView<LinearLayout>(R.id.poupContentContainer)
        val premiumBadgeLabelTextView = requiredView<AppCompatTextView>(R.id.premiumBadgeLabelTextView)
        requiredView<Guideline>(R.id.rightMarginGuideline)
        val specialPromoTextView = requiredView<AppCompatTextView>(R.id.specialPromoTextView)
        requiredView<Guideline>(R.id.topGuideline)

        // The arguments must follow the constructor's parameter order. The root must be a
        // ConstraintLayout, or the cast throws ClassCastException.
        binding = PopupBecomePremiumBinding(
            view as ConstraintLayout,
            becomePremiumButton,
            becomePremiumContainer,
            becomePremiumIconContainer,
            closeButton,
            goldBonusIconContainer,
            goldBonusLabelTextView,
            noAdsIconContainer,
            popupMessageTextView,
            popupTitleTextView,
            premiumBadgeLabelTextView,
            specialPromoTextView
        )
        return view
    }

    override val layoutId: Int
        get() = R.layout.popup_become_premium



    /**
     * Called with binding already set. It routes root, close and container clicks to onClick.
     */
    override fun onBuildLayout() {
        if (rootView != null) {
            rootView!!.setOnClickListener(this)
        }


        binding.popupTitleTextView.text = localize(R.string.becomePremium)
        binding.popupMessageTextView.text = localize(R.string.uniqueBadge)
        binding.premiumBadgeLabelTextView.text = localize(R.string.premiumBadge)

        // The amount and price shown come from the same PREMIUM_PACK whose SKU onClick buys, so
        // the label matches the purchase.
        var pack = GoldInApp.PREMIUM_PACK

        binding.goldBonusLabelTextView.text = formatNumber(pack.amount)

        // Puts the localized buy text on the first line and the price in parentheses on the
        // second.
        binding.becomePremiumButton.text =
            localize(R.string.buyNow) + "\n(" + pack.price + ")"

        binding.closeButton.contentDescription = localize(R.string.close)
        binding.closeButton.setOnClickListener(this)

        binding.becomePremiumContainer.setOnClickListener(this)

        // Touches on the button are handled by the surrounding container
        binding.becomePremiumButton.setOnTouchListener { _, event -> binding.becomePremiumContainer.onTouchEvent(event) }


    }







    /**
     * Only the container and the close button are handled here. Other views, such as the root,
     * reach only super.onClick.
     */
    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id) {
            R.id.becomePremiumContainer -> {
                selectedInAppToBuy = GoldInApp.PREMIUM_PACK
                // Clears any earlier result so that a failed or cancelled attempt never plays the
                // gold animation.
                selectedInApp = null
                InAppManager.buy(this, GoldInApp.PREMIUM_PACK.sku)
            }
            R.id.closeButton -> {
                cancel()
            }
        }

    }


    /**
     * Runs after the dialog has animated out. It chooses between the gold animation and calling
     * the callbacks directly.
     */
    override fun onDialogOutAnimationFinished() {

        try {
            val innerSelectedInApp: GoldInApp? = selectedInApp
            val localClosed = onClosed
            val innerDelegate: InAppDialog.InAppDelegate = delegate

            if (innerSelectedInApp != null) {
                try {
                    // When the activity is not a SuperActivity, no callback runs on this path.
                    if (delegate.activityContext is SuperActivity) {
                        (delegate.activityContext as SuperActivity).doGoldAnimation(
                            innerDelegate.goldView(),
                            innerDelegate.goldTextView(),
                            selectedInApp!!,
                            {
                                // The delegate and onClosed are called only once the gold
                                // animation reports completion.
                                delegate.onPurchaseComplete()
                                localClosed?.invoke()
                            },
                            {},
                            innerDelegate.animationWindow()
                        )
                    }
                } catch (_: Exception) {
                    // If starting the animation throws, the callbacks are still called directly.
                    innerDelegate.onPurchaseComplete()
                    localClosed?.invoke()
                }
            } else {
                innerDelegate.onPurchaseComplete()
                localClosed?.invoke()
            }
            // realCancel runs right after the animation is started, without waiting for its
            // completion callback.
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onIsOpen() {
    }

    override fun onLoadingClose() {

    }

    /**
     * On success with a purchase, shows a loader and syncs the purchase. On success without a
     * purchase, or on a failure other than user cancellation, shows a general error.
     */
    override fun onPurchaseComplete(success: Boolean, purchase: Purchase?, result: BillingResult?) {
        val innerDelegate = delegate
        if (success) {
            if (null != purchase) {
                val dialog = LoadingDialog(this)
                dialog.showDialog(innerDelegate.activityContext)

                // Builds the record from the current user's id and the billing Purchase.
                val newPurchase = Game.create(App.user.id, purchase)

                SyncPurchasesTask.execute(newPurchase) {
                    dialog.cancel()
                    // The pack must be promoted before cancel(), because the out-animation handler
                    // reads selectedInApp to decide on the gold animation.
                    selectedInApp = selectedInAppToBuy
                    AchievementManager.setDelegate(null)
                    cancel()
                }


            } else {
                showError(innerDelegate.activityContext, localize(R.string.generalError))
            }
        } else {
            // A null result counts as not cancelled, so it shows the error.
            val purchaseCancelled =
                null != result && result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED
            if (!purchaseCancelled) {
                showError(innerDelegate.activityContext, localize(R.string.generalError))
            }
        }
    }

}
