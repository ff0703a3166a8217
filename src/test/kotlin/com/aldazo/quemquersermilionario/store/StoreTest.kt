/*
 * Opens the store from the main screen and reads its packs, prices and remove-ads button. While
 * BillingClient.testPaid is false, purchases give nothing. With it true, a pack adds its lifelines
 * and remove-ads sets premium, and both survive a new StoreActivity. testPaid is static, so @After
 * clears it and consumes every purchase the client still reports.
 */
package com.aldazo.quemquersermilionario.store

import android.view.View
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.StoreActivity
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeResponseListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store: the packs and remove-ads with prices; the billing stand-in refuses, or (set by the test) takes the money. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @After
    fun payNoMore() {
        BillingClient.testPaid = false
        // The stand-in keeps what was bought for the JVM, like Play keeps it for the account: give it back.
        val client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build()
        // Each reported purchase token is consumed, so later tests' queries list none of this
        // test's purchases.
        client.queryPurchases(BillingClient.SkuType.INAPP).purchasesList
            .forEach { client.consumeAsync(it.purchaseToken, ConsumeResponseListener { _, _ -> }) }
        // The consume callbacks are asynchronous; idling lets them run before the next test.
        Drive.idle(100)
    }

    private fun openStore(): StoreActivity {
        val main = Drive.main().get()
        main.findViewById<View>(R.id.storeImageButton).performClick()
        val store = Start.open(Start.next()) as StoreActivity
        // Prices come from the billing client asynchronously; idling lets them fill the price
        // views before the screen is read.
        Drive.idle(1000)
        return store
    }

    @Test
    fun theStoreListsThePacksWithPricesAndAnUnpaidPurchaseGivesNothing() {
        val store = openStore()
        val texts = Start.texts(store)
        // The full text list is the failure message, so a missing entry shows what was there
        // instead.
        assertTrue(texts.toString(), texts.containsAll(listOf("Store", "150", "400", "1000")))
        assertTrue(texts.toString(), texts.any { it.startsWith("Remove ads (") })
        for (id in listOf(R.id.pack1PriceTextView, R.id.pack2PriceTextView, R.id.pack3PriceTextView))
            // Only a digit is required, leaving the currency and format free.
            assertTrue(store.findViewById<TextView>(id).text.any { it.isDigit() })

        store.findViewById<View>(R.id.pack1LinearLayout).performClick()
        store.findViewById<View>(R.id.removeAdsButton).performClick()
        // Both clicks are refused while testPaid is false.
        Drive.idle(1000)

        assertEquals(0L, LifelineManager.getExtraLifelines())
        // Index 1 of the screen texts is read as the shown lifeline count.
        assertEquals("0", Start.texts(store)[1])
        assertFalse(PreferencesManager.isPremium())
        // A refused purchase leaves the remove-ads button usable.
        assertTrue(store.findViewById<View>(R.id.removeAdsButton).isEnabled)
        assertNull(Drive.dialog())
    }

    @Test
    fun aPaidPurchaseGivesThePackOrRemovesTheAdsAndPremiumIsKept() {
        val store = openStore()
        BillingClient.testPaid = true

        store.findViewById<View>(R.id.pack2LinearLayout).performClick()
        Drive.idle(1000)
        // Pack 2 is the 400 entry of the listing; with no lifelines before, one paid purchase
        // leaves exactly 400.
        assertEquals(400L, LifelineManager.getExtraLifelines())
        assertFalse(PreferencesManager.isPremium())

        store.findViewById<View>(R.id.removeAdsButton).performClick()
        Drive.idle(1000)
        assertTrue(PreferencesManager.isPremium())
        // Once premium is set, the remove-ads button is disabled.
        assertFalse(store.findViewById<View>(R.id.removeAdsButton).isEnabled)

        store.finish()
        // A new store screen must read premium and the lifeline count from saved state, not from
        // the finished screen.
        val again = Start.open(android.content.Intent(store, StoreActivity::class.java))
        assertFalse(again.findViewById<View>(R.id.removeAdsButton).isEnabled)
        assertEquals("400", Start.texts(again)[1])
    }
}
