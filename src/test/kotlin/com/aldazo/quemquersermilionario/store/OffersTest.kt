/*
 * Checks when the main screen offers remove-ads and cross-promotion. setGames writes the two
 * counters these rules read, and playAGame ends one game the way the game screen does. The first
 * test walks the whole flow back to the main screen. The others sweep the counts 1 to 100 through
 * the rule functions.
 */
package com.aldazo.quemquersermilionario.store

import android.view.View
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.wmcrosspromotion.CPManager
import com.synotor.wmcrosspromotion.dialog.CrossPromotionDialog
import com.synotor.wmcrosspromotion.utils.CPPreferencesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Jobs 13 and 15: the remove-ads and cross-promotion offers the main screen makes after games, by their own rules. */
@RunWith(RobolectricTestRunner::class)
class OffersTest {
    /**
     * The Constants fields are static and outlive the test in the same JVM, so the overrides set
     * below are put back here.
     */
    @After
    fun defaults() {
        Constants.RA_OVERRIDE = false; Constants.RA_OVERRIDE_VALUES = arrayOf(5L, 15L, 30L)
        Constants.CP_OVERRIDE = false; Constants.CP_OVERRIDE_VALUES = arrayOf(10L, 20L, 40L)
    }

    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun setGames(stats: Long, completed: Int) {
        // The total-games key ends in the short language code, so this count applies only to the
        // current language; remove-ads reads it in the sweep below.
        PreferencesManager.saveValue("user_prefs_stats_total_games_" + PreferencesManager.getLanguageShort(), stats)
        // The completed-games count is the one the cross-promotion sweep varies.
        PreferencesManager.saveValue("user_prefs_number_of_games", completed)
    }

    /** A classic game from the main screen's button, lost at once: its end is called as the game screen calls it. */
    private fun playAGame(main: ActivityController<MainScreenActivity>) {
        main.get().findViewById<View>(R.id.newGameButton).performClick()
        Drive.idle()
        // The game mode chooser is a dialog. Picking normal mode must start the question screen,
        // which is checked by class name suffix only.
        Drive.dialog()!!.findViewById<View>(R.id.gameModeNormalImageButton).performClick()
        assertTrue(Start.next().component!!.className.endsWith("QuestionActivity"))
        // No question is played: the counter is bumped and the game ended directly, then the main
        // screen is brought back through its lifecycle.
        PreferencesManager.completedGame()
        GameManager.endTheGame(true)
        Drive.back(main)
    }

    @Test
    fun afterItsGamesTheMainScreenOffersRemoveAdsThenTheCrossPromotion() {
        val main = Drive.main()
        // 4 total and 9 completed, so the one game below reaches 5 total, the first remove-ads
        // count, and 10 completed, the first cross-promotion count.
        setGames(4, 9)
        playAGame(main)
        val offer = Drive.dialog()
        assertTrue(offer is RemoveAdsDialog)
        // Declined by its text button, which leaves the cross-promotion still armed.
        Drive.click(offer!!.window!!.decorView, "Continue playing with ads")
        assertFalse(offer.isShowing)

        // The cross promotion armed by the same (10th) game waits for the next return to the main screen.
        Drive.back(main)
        assertTrue(Drive.dialog() is CrossPromotionDialog)
        Drive.dialog()!!.cancel()
        Drive.idle(1000)
        // A second return after the promotion was shown must not show it again.
        Drive.back(main)
        assertFalse(Drive.dialog() is CrossPromotionDialog)
    }

    @Test
    fun theRemoveAdsOfferShowsAfterGames5And15ThenEvery30UnlessPremium() {
        Drive.main()
        // Sweeps total games 1 to 100 with completed games at 0, keeping each count at which
        // shouldShow answers true.
        fun offered(): List<Long> = (1L..100L).filter { setGames(it, 0); RemoveAdsDialog.shouldShow() }
        RemoveAdsDialog.setShouldTryShow(true)
        // Default: 5 and 15, then each multiple of 30 up to 100, giving 30, 60 and 90.
        assertEquals(listOf(5L, 15L, 30L, 60L, 90L), offered())
        Constants.RA_OVERRIDE = true; Constants.RA_OVERRIDE_VALUES = arrayOf(3L, 10L)
        // With overrides 3 and 10, the last value becomes the period: 3, 10, then 20, 30.
        assertEquals(listOf(3L, 10L, 20L, 30L), offered().take(4))
        Constants.RA_OVERRIDE = false
        PreferencesManager.setIsPremium(true)
        assertEquals(emptyList<Long>(), offered())
        PreferencesManager.setIsPremium(false)
        // With the try-show flag off, no count qualifies even without premium.
        RemoveAdsDialog.setShouldTryShow(false)
        assertEquals(emptyList<Long>(), offered())
    }

    @Test
    fun theCrossPromotionIsArmedAfterGames10And20ThenEvery40AndShownOnce() {
        val main = Drive.main().get()
        // For each completed count, the app name is set, didPlay runs, and the armed flag is read
        // back from the CP preferences as 1.
        fun armed(): List<Long> = (1..100).filter {
            CPManager.setAppName(app); setGames(0, it); CPManager.didPlay()
            CPPreferencesManager.getValue(app, "cp_prefs_did_should_popup", 0) == 1L
        }.map { it.toLong() }
        // Default: 10 and 20, then every 40, giving 40 and 80 within 100.
        assertEquals(listOf(10L, 20L, 40L, 80L), armed())
        Constants.CP_OVERRIDE = true; Constants.CP_OVERRIDE_VALUES = arrayOf(3L)
        // With a single override of 3, the first armed counts are 3, 6 and 9, and 10 still
        // follows.
        assertEquals(listOf(3L, 6L, 9L, 10L), armed().take(4))

        CPManager.setAppName(app)
        CPManager.showPromotionIfNeeded(main, "en")
        assertFalse(Drive.dialog() is CrossPromotionDialog)
        // Three completed games arm it under the override, so the next call shows the dialog once;
        // after dismissal a further call shows nothing.
        setGames(0, 3); CPManager.didPlay()
        CPManager.showPromotionIfNeeded(main, "en")
        assertTrue(Drive.dialog() is CrossPromotionDialog)
        Drive.dialog()!!.dismiss()
        CPManager.showPromotionIfNeeded(main, "en")
        assertFalse(Drive.dialog() is CrossPromotionDialog)
    }
}
