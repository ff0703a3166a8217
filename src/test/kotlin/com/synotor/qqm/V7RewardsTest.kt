/*
 * Robolectric tests of three reward screens: daily bonus chests opened with a key, a timed gold
 * rain, and card collections that grant a badge. Each test starts the program, notes
 * App.user.goldBars, opens an activity by intent, and drives it with clicks. It then checks the
 * gold against sums worked out in the test. Play.until waits on a condition and Play.idle lets
 * time pass between steps. The paid-purchase flag and the frame pause are process-wide statics, so
 * they are reset after every test.
 */
package com.synotor.qqm

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.views.dialogs.NewBadgeDialog
import com.synotor.qqm.supers.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

/** v7's daily bonus, gold rain and card collections, opened by their intents after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7RewardsTest {
    @get:Rule val windows = Play.shownWindows()

    @After
    fun frames() {
        // Frames are resumed here in case a helper paused them during the test.
        ShadowChoreographer.setPaused(false)
        // The flag is static, so a test that enabled paid purchases would otherwise leave them
        // succeeding in later tests.
        BillingClient.testPaid = false
    }

    /**
     * This is a getter, so each use reads the application Robolectric has at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only the digits of the chest's label are kept. For example, "+1,250" gives "1250", which is
     * 1250. A label with no digits throws NumberFormatException.
     */
    private fun chestGold(bonus: DailyBonusActivity, id: Int) =
        bonus.findViewById<TextView>(id).text.filter { it.isDigit() }.toString().toLong()

    @Test
    fun aChestPaysItsGoldASecondIsRefusedAndAVideoGivesAnotherKey() {
        Play.start()
        val gold = App.user.goldBars
        val bonus = Start.open(Intent(app, DailyBonusActivity::class.java)) as DailyBonusActivity
        assertTrue(Start.texts(bonus).contains("You have the key!"))
        // The amount is read before the click so the exact sum can be awaited.
        val first = chestGold(bonus, R.id.dailyBonusTextView3)
        bonus.findViewById<View>(R.id.chestImageView3).performClick()
        Play.until("the chest's gold is paid") { App.user.goldBars == gold + first }
        // Three seconds pass before the visibility checks.
        Play.idle(3000)
        // The screen's texts are the failure message, which shows its state if the check fails.
        assertEquals(Start.texts(bonus).toString(), View.VISIBLE, bonus.findViewById<View>(R.id.dailyBonusContainer3).visibility)

        // the key is spent: another chest opens nothing
        bonus.findViewById<View>(R.id.chestImageView4).performClick()
        // With the one key already used, a second chest must leave the gold and its container
        // unchanged.
        Play.idle(3000)
        assertEquals(gold + first, App.user.goldBars)
        assertEquals(View.INVISIBLE, bonus.findViewById<View>(R.id.dailyBonusContainer4).visibility)

        // a video watched to its end gives another key, and the next chest pays
        val second = chestGold(bonus, R.id.dailyBonusTextView4)
        bonus.findViewById<View>(R.id.watchVideoButton).performClick()
        // Half a second is allowed for the video to give its key before chest 4 is clicked again.
        Play.idle(500)
        bonus.findViewById<View>(R.id.chestImageView4).performClick()
        Play.until("the video's chest is paid") { App.user.goldBars == gold + first + second }
        Play.idle(3000)
        // The video's key is spent on chest 4, so chest 5 must pay nothing.
        bonus.findViewById<View>(R.id.chestImageView5).performClick()
        Play.idle(3000)
        assertEquals(gold + first + second, App.user.goldBars)
    }

    @Test
    fun theGoldRainsRulesThenTheGoldCaughtIsAddedAtTheEnd() {
        Play.start()
        val gold = App.user.goldBars
        val screen = Start.open(Intent(app, GoldDropActivity::class.java)) as GoldDropActivity
        val rain = screen.binding.rainView
        // Two seconds let the rules dialog appear before it is checked.
        Play.idle(2000)
        // its rules first; nothing falls before the player starts
        assertTrue(Play.dialogTexts().toString(), Play.dialogTexts().contains("Gold rain"))
        assertTrue(rain.drops.isEmpty())
        Play.click("Let's go!")
        // At least three drops are awaited so that two taps have targets.
        Play.until("gold falls") { rain.drops.size >= 3 }

        // two bars caught; a tap beside them catches none
        fun tap(x: Float, y: Float) {
            // The down time and event time are the same, and only ACTION_DOWN is sent, with no
            // ACTION_UP.
            val now = SystemClock.uptimeMillis()
            rain.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        }
        // Each tap aims at the current last drop, offset by half of barSize on both axes.
        repeat(2) { rain.drops.last().let { tap(it.x + rain.barSize / 2, it.y + rain.barSize / 2) } }
        // A point outside the view must catch nothing.
        tap(-10f, -10f)
        assertEquals(2L, GoldDropActivity.goldWon)
        assertEquals("2", screen.findViewById<TextView>(R.id.userCurrentGoldTextView).text.toString())
        // Caught gold is counted apart from the user's gold until the end.
        assertEquals(gold, App.user.goldBars)

        // at the end the final dialog adds what was caught
        Play.until("time's up", 30000) { Play.dialogTexts().contains("Time's up!") }
        assertTrue(Play.dialogTexts().contains("You caught 2 gold bars."))
        assertTrue(rain.drops.isEmpty())
        // Only after the final dialog do the two bars reach the user's gold.
        Play.until("the gold is added") { App.user.goldBars == gold + 2 }
        Play.idle(3000)

        // a video gives another rain, once: its final dialog offers no more
        Play.click("Try again")
        Play.until("it rains again") { rain.drops.isNotEmpty() }
        Play.until("time's up again", 30000) { Play.dialogTexts().contains("You caught 0 gold bars.") }
        Play.idle(1000)
        // Without "Not now", no further retry is offered, so the second rain is the last.
        assertFalse(Play.dialogTexts().contains("Not now"))
        Play.click("Great!")
        Play.idle(1000)
        // The empty second round adds nothing to the earlier sum.
        assertEquals(gold + 2, App.user.goldBars)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cardsBoughtOneByOneAndTheFirstCollectorBadgeAt19Cards() {
        Play.start()
        // gold for the cards: five paid packs (as only a test sets the billing stand-in)
        val store = Start.open(Intent(app, StoreActivity::class.java))
        Play.idle(500)
        // With this set, each billing flow answers OK with a purchase, so the packs pay gold.
        BillingClient.testPaid = true
        val packs = store.findViewById<GridView>(R.id.inappGridView)
        repeat(5) {
            val before = App.user.goldBars
            // The grid fills after the prices arrive asynchronously, so the test waits before each
            // click.
            Play.until("the packs") { packs.childCount > 0 }
            packs.getChildAt(0).performClick()
            // Each pack must raise the gold before the next one is bought.
            Play.until("the pack's gold") { App.user.goldBars > before }
        }
        store.finish()
        // The gold after the packs is the base for the card costs below.
        val gold = App.user.goldBars

        // no card yet: the header names the first badge and the cards so far
        val list = Start.open(Intent(app, CollectionsActivity::class.java))
        Play.idle(1000)
        val header = listOf("Bronze collector", "0/Complete 19 collections to unlock")
        // With no card yet, the header must show both the badge and "0/19".
        assertTrue(Start.texts(list).toString(), Start.texts(list).containsAll(header + "0/19"))

        // a card opened: the locked one is bought
        Play.click("Cards", list)
        // Start.next gives the intent started by the click, which is then opened.
        val cards = Start.open(Start.next())
        Play.idle(1000)
        Play.click("The Nile", cards)
        Play.idle(1000)
        // The button's text has two spaces before the price.
        Play.click("Buy now  150")
        // The Nile costs 150 gold, taken at once.
        assertEquals(gold - 150, App.user.goldBars)
        Play.clickId(Play.dialogs()[0].window!!.decorView, R.id.closeButton)
        Play.idle(1000)
        // After one card, this collection shows 5%.
        assertTrue(Start.texts(cards).contains("5%"))
        cards.finish()

        // the animals bought one by one: with the 18th, the 19th card, the first badge is announced
        Play.click("Animals", list)
        val animals = Start.open(Start.next())
        // A RecyclerView only makes holders for positions near the screen, so the grid is scrolled
        // first. Otherwise findViewHolderForAdapterPosition returns null and the !! throws.
        fun buyAnimal(screen: Activity, i: Int) {
            val grid = screen.findViewById<RecyclerView>(R.id.cardsGridView)
            grid.scrollToPosition(i)
            Play.idle(300)
            grid.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            Play.idle(1000)
            Play.click("Buy now")
            Play.idle(2000)
        }
        // Positions 0 to 16 are 17 animals, which with The Nile make 18 cards, one short of the
        // badge.
        for (i in 0 until 17) buyAnimal(animals, i)
        assertTrue(Play.dialogs().none { it is NewBadgeDialog })
        // Position 17 is the 18th animal.
        buyAnimal(animals, 17)
        Play.until("the badge") { Play.dialogs().any { it is NewBadgeDialog } }
        assertTrue(Play.dialogTexts().contains("Bronze collector"))
        // 150 + 18 × 50 = 1050 gold spent since the packs.
        assertEquals(gold - 150 - 18 * 50, App.user.goldBars)
        Play.clickId(Play.dialog<NewBadgeDialog>()!!.window!!.decorView, R.id.closeButton)
        Play.idle(1000)
        animals.finish()

        // once: the 20th card brings no badge; the header tells the 19 cards of the first
        Play.click("Animals", list)
        // Position 18 is the 19th animal.
        buyAnimal(Start.open(Start.next()), 18)
        // 1 Nile card plus 19 animals makes 20 cards.
        assertEquals(20, App.user.cards.size)
        assertTrue(Play.dialogs().none { it is NewBadgeDialog })
        val again = Start.open(Intent(app, CollectionsActivity::class.java))
        Play.idle(1000)
        assertTrue(Start.texts(again).toString(), Start.texts(again).containsAll(listOf("Bronze collector", "19/Complete 19 collections to unlock")))
    }
}
