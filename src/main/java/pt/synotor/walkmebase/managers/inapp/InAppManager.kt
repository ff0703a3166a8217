package pt.synotor.walkmebase.managers.inapp

import com.android.billingclient.api.BillingClient

import com.aldazo.quemquersermilionario.lib.utils.inapp.InAppManager as AppInAppManager

/**
 * v7's view of the app's one billing client, the one v6's InAppManager runs (a second client
 * would take over the connection the first one is making).
 */
object InAppManager {

    private val client: BillingClient? get() = AppInAppManager.instance.mBillingClient

    val isInited: Boolean get() = client != null
    val isIniting: Boolean get() = client == null
    val isConnecting: Boolean get() = client?.isReady != true

    /** Starts the billing client (v6's InAppManager does it once, when first used). */
    fun init() {
        AppInAppManager.Companion
    }

    /** Whether the player owns this product (bought and not consumed). */
    fun hasInApp(sku: String): Boolean =
        client?.queryPurchases(BillingClient.SkuType.INAPP)?.purchasesList?.any { it.sku == sku } == true
}
