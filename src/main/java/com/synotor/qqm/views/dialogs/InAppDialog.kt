package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.SuperActivity

import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * The gold shop pop-up: the store's gold packs, each bought through the app's one billing client.
 * When it has gone, a bought pack's gold flies into the delegate's gold counter; then, bought or
 * not, the delegate hears onPurchaseComplete().
 */
class InAppDialog(private val delegate: InAppDelegate) :
    BaseDialog(delegate.activityContext, R.style.modalDialogStyleMatchParent), InAppManager.InAppDelegate {

    interface InAppDelegate {
        val activityContext: Activity

        /** The window the gold flies over. */
        fun animationWindow(): Window

        fun goldTextView(): TextView

        /** Where the gold lands. */
        fun goldView(): ImageView

        fun onPurchaseComplete()
    }

    /** The pack being bought, and the one paid for (its gold is given when the pop-up has gone). */
    private var selectedInAppToBuy: GoldInApp? = null
    private var selectedInApp: GoldInApp? = null

    override val activityContext: Activity get() = delegate.activityContext

    override val layoutId: Int get() = R.layout.popup_in_app

    override fun onBuildLayout() {
        val root = rootView ?: return
        root.findViewById<TextView>(R.id.inAppTitleTextView).text = localize(R.string.store)

        // The store's gold packs: the first six of GoldInApp (the rest are offers and packs).
        val packs = root.findViewById<LinearLayout>(R.id.inAppPacksContainer)
        GoldInApp.values().take(6).forEach { pack ->
            packs.addView(Button(context).apply {
                text = localize(R.string.inAppGoldPack, formatNumber(pack.amount), pack.price)
                setBackgroundResource(R.drawable.button_orange)
                setTextColor(context.getColor(R.color.whiteColor))
                setOnClickListener {
                    this@InAppDialog.onClick(it)
                    selectedInAppToBuy = pack
                    InAppManager.buy(this@InAppDialog, pack.sku)
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (8 * context.resources.displayMetrics.density).toInt()
            })
        }

        root.findViewById<Button>(R.id.closeButton).apply {
            text = localize(R.string.close)
            setOnClickListener(this@InAppDialog)
        }
    }

    override fun onIsOpen() {}

    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == R.id.closeButton) cancel()
    }

    /** A paid pack closes the pop-up; a cancel leaves it open; any other answer is an error. */
    override fun onPurchaseComplete(success: Boolean, purchase: Purchase?, result: BillingResult?) {
        if (success) {
            selectedInApp = selectedInAppToBuy
            cancel()
        } else if (result?.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            InfoDialog.show(delegate.activityContext)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { dialog, _ -> dialog.dismiss() }, 1)
        }
    }

    override fun onDialogOutAnimationFinished() {
        realCancel()
        val pack = selectedInApp
        val activity = delegate.activityContext
        if (pack != null && activity is SuperActivity) {
            activity.doGoldAnimation(delegate.goldView(), delegate.goldTextView(), pack, { delegate.onPurchaseComplete() },
                null, delegate.animationWindow())
        } else {
            delegate.onPurchaseComplete()
        }
    }
}
