/*
 * Keeps one shared billing connection for in-app products. It connects on the main thread when
 * first used, loads product details and caches their prices in preferences, restores the
 * ad-removal purchase as the premium flag, and consumes every other owned product. Purchases start
 * through buy, which waits for the connection, and the store's answer goes through
 * onPurchasesUpdated to that purchase's delegate. The isConnecting and isConnected flags on the
 * single instance keep startConnection from running twice.
 */
package com.aldazo.quemquersermilionario.lib.utils.inapp

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R

class InAppManager private constructor() : BillingClientStateListener, ConsumeResponseListener, PurchasesUpdatedListener, SkuDetailsResponseListener {

    internal var mBillingClient: BillingClient? = null
    private var isConnected: Boolean = false
    private var isConnecting: Boolean = false
    internal var delegate: InAppDelegate? = null

    interface InAppDelegate {
        val activityContext : Activity

        fun onInAppResult(success: Boolean, skuDetails: SkuDetails?)
    }

    private val SKU_DETAILS = HashMap<String, SkuDetails>()

    /**
     * Marks the connection as up whatever the response code, then asks for the ad-removal product
     * and the three lifeline packs. The answer arrives in onSkuDetailsResponse.
     */
    override fun onBillingSetupFinished(responseCode: Int) {
        instance.isConnecting = false
        instance.isConnected = true

        val skuList = ArrayList<String>()
        skuList.add(ADS_SKU)
        skuList.add(App.getMyString(R.string.inAppSku150Lifelines))
        skuList.add(App.getMyString(R.string.inAppSku400Lifelines))
        skuList.add(App.getMyString(R.string.inAppSku1000Lifelines))

        val params = SkuDetailsParams.newBuilder()

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        instance.mBillingClient!!.querySkuDetailsAsync(params.build(), instance)
    }

    override fun onBillingServiceDisconnected() {
        instance.isConnecting = false
        instance.isConnected = false
    }

    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
            var isPremium = false

            for (skuDetails in skuDetailsList) {
                val sku = skuDetails.sku
                // Details are cached by product id so that onPurchasesUpdated can hand them to the
                // delegate.
                SKU_DETAILS[sku] = skuDetails

                if (ADS_SKU == sku) {
                    PreferencesManager.saveValue("user_prefs_in_app_price_" + sku, skuDetails.price)
                    continue
                }

                // A title like "150 lifelines" saves the price under user_prefs_in_app_price_150.
                // If the first piece is empty the second one is used, and a non-numeric word only
                // prints the error.
                try {
                    // The lifeline amount is the first word of the product title
                    val data = skuDetails.title.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    var amount = data[0]

                    if (Utils.isEmpty(amount)) {
                        amount = data[1]
                    }

                    PreferencesManager.saveValue("user_prefs_in_app_price_" + amount.toInt(), skuDetails.price)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val purchases = instance.mBillingClient!!.queryPurchases(BillingClient.SkuType.INAPP)

            if (purchases != null && purchases.purchasesList != null) {
                // Owning the ad-removal product sets premium and stops the loop, so owned products
                // listed after it are not consumed this time. Every other owned product is
                // consumed so it can be bought again.
                for (purchase in purchases.purchasesList!!) {
                    if (ADS_SKU == purchase.sku) {
                        isPremium = true
                        break
                    } else {
                        instance.mBillingClient!!.consumeAsync(purchase.purchaseToken, instance)
                    }
                }

                PreferencesManager.setIsPremium(isPremium)
            }
        }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        // v7's purchases (walkmebase's InAppManager) hear the store's answer itself, a cancel too.
        (instance.delegate as? PurchasesUpdatedListener)?.onPurchasesUpdated(responseCode, purchases)
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.sku == ADS_SKU)
                    PreferencesManager.setIsPremium(true)
                else
                    instance.mBillingClient!!.consumeAsync(purchase.purchaseToken, instance)
            }

            if (instance.delegate != null)
                // Success is reported with the details of the last purchase in the list only.
                instance.delegate!!.onInAppResult(true, SKU_DETAILS[purchases[purchases.size - 1].sku])

        } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
            if (instance.delegate != null)
                instance.delegate!!.onInAppResult(false, null)
        }

        // The delegate is cleared after every store answer, so each purchase needs its own buy
        // call.
        instance.delegate = null
    }

    override fun onConsumeResponse(responseCode: Int, purchaseToken: String) { }

    companion object {
        internal val instance = InAppManager()

        val ADS_SKU = App.getMyString(R.string.inAppRemoveAdsSku)

        /**
         * Runs when the companion is first touched, after instance and ADS_SKU are set.
         */
        init {
            InAppManager.init()
        }

        fun init() {
            // Building the client and connecting is posted to the main looper, so mBillingClient
            // stays null until that message runs.
            Handler(Looper.getMainLooper()).post {
                instance.mBillingClient = BillingClient.newBuilder(App.context).setListener(instance).build()

                connect()
            }
        }

        internal fun connect() {
            // Skips when a connection is already up or pending, so startConnection is not called
            // twice.
            if (!instance.isConnecting && !instance.isConnected) {
                instance.isConnecting = true
                instance.isConnected = false

                instance.mBillingClient!!.startConnection(instance)
            }
        }


        fun buy(delegate: InAppDelegate?, sku: String) {
            instance.delegate = delegate

            if (instance.isConnected && instance.mBillingClient!!.isReady) {
                val flowParams = BillingFlowParams.newBuilder()
                flowParams.setSku(sku).setType(BillingClient.SkuType.INAPP)

                instance.mBillingClient!!.launchBillingFlow(instance.delegate!!.activityContext, flowParams.build())

            } else {
                val handler = Handler()
                handler.postDelayed({ buy(instance.delegate, sku) }, 100)
                if (!instance.isConnecting)
                    connect()
            }
        }
    }
}
