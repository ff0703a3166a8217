package pt.synotor.walkmebase.managers.inapp

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails

import com.aldazo.quemquersermilionario.lib.utils.inapp.InAppManager as AppInAppManager

/**
 * v7's view of the app's one billing client, the one v6's InAppManager runs (a second client
 * would take over the connection the first one is making).
 */
object InAppManager {

    /** Hears how a purchase went: the purchase when paid, else the store's answer. */
    interface InAppDelegate {
        val activityContext: Activity

        fun onPurchaseComplete(success: Boolean, purchase: Purchase?, result: BillingResult?)
    }

    val mBillingClient: BillingClient? get() = AppInAppManager.instance.mBillingClient

    val isInited: Boolean get() = mBillingClient != null
    val isIniting: Boolean get() = mBillingClient == null
    val isConnecting: Boolean get() = mBillingClient?.isReady != true

    /** Starts the billing client (v6's InAppManager does it once, when first used). */
    fun init() {
        AppInAppManager.Companion
    }

    /** Whether the player owns this product (bought and not consumed). */
    fun hasInApp(sku: String): Boolean =
        getPurchases().any { it.sku == sku }

    /** What the player owns (bought and not consumed). */
    fun getPurchases(): List<Purchase> = mBillingClient?.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList ?: emptyList()

    /** Buys the product through v6's client, which keeps (or consumes) what is paid; the delegate hears the answer. */
    fun buy(delegate: InAppDelegate, sku: String) {
        AppInAppManager.buy(object : AppInAppManager.InAppDelegate, PurchasesUpdatedListener {
            override val activityContext: Activity get() = delegate.activityContext

            override fun onInAppResult(success: Boolean, skuDetails: SkuDetails?) {}

            override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
                val purchase = purchases?.lastOrNull { it.sku == sku }
                delegate.onPurchaseComplete(responseCode == BillingClient.BillingResponseCode.OK && purchase != null,
                    purchase, BillingResult(responseCode, ""))
            }
        }, sku)
    }
}
