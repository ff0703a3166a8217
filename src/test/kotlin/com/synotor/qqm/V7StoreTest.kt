package com.synotor.qqm

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

/** v7's store, opened by its intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7StoreTest {
    @After
    fun reset() {
        BillingClient.testPaid = false
        ShadowChoreographer.setPaused(false)
    }

    @Test
    fun unpaidBuysGrantNothingAVideoGivesItsGoldAndAPaidPackItsGold() {
        Play.start()
        val store = Start.open(Intent(RuntimeEnvironment.getApplication(), StoreActivity::class.java))
        Play.idle(500)
        val gold = App.user.goldBars
        fun firstPack() = store.findViewById<GridView>(R.id.inappGridView).getChildAt(0)

        // a gold pack and the removal of ads: the billing stand-in answers unpaid, nothing is granted
        firstPack().performClick()
        Play.idle(1000)
        store.findViewById<View>(R.id.removeAdsContainer).performClick()
        Play.idle(1000)
        assertEquals(gold, App.user.goldBars)
        assertFalse(App.user.isPremiumBool())

        // gold for a video: the ads stand-in's video is watched, its gold added, one video less is left
        store.findViewById<View>(R.id.watchVideoContainer).performClick()
        Play.idle(1000)
        assertEquals(gold + 20, App.user.goldBars)
        assertEquals("4", store.findViewById<TextView>(R.id.notificationVideosAvailableTextView).text.toString())

        // paid (as only a test sets the stand-in), the first pack's gold is added
        BillingClient.testPaid = true
        firstPack().performClick()
        Play.until("the pack's gold") { App.user.goldBars == gold + 20 + GoldInApp.GOLD_1.amount }
    }
}
