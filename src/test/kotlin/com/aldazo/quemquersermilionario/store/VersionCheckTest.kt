/*
 * Drives AppVersionUpdateTask against GameServerStandIn.storeVersion. The main screen starts a
 * check at launch, checked() waits for isChecking to drop, and the result is read from the saved
 * last-check time and any dialog saying "new version". A matching version records the time and
 * offers nothing. A later one, after the time is cleared, offers an update that opens the market.
 * With no store page the time stays 0 and the task reports false.
 */
package com.aldazo.quemquersermilionario.store

import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.BuildConfig
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.synotor.updatechecker.AppVersionUpdateTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.GameServerStandIn

/** The app version check: the store page (the server stand-in's) read by its once-a-day rule. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {
    /**
     * Key of the saved time of the last check; 0 means none, and saving 0 makes the next return to
     * the main screen check again.
     */
    private val lastCheck = "user_prefs_last_check_for_new_app_version"

    /**
     * As in a new process: an earlier test that ended while its main screen's check was done but not yet reported (the
     * report queued on the main looper, which Robolectric empties between tests) leaves the flag set, and no check starts.
     */
    @Before
    fun noCheckRunning() { AppVersionUpdateTask.isChecking = false }

    /**
     * storeVersion is static, so it is put back to null, the no-page case the second test runs
     * without setting.
     */
    @After
    fun noStorePage() { GameServerStandIn.storeVersion = null }

    @Test
    fun theSameVersionOnTheStorePageIsNoNewsAndANewerOneIsOfferedWithALinkToTheStore() {
        // The store shows the build's own version, so a check must record its time and offer no
        // update.
        GameServerStandIn.storeVersion = BuildConfig.VERSION_NAME
        val main = Drive.main()
        checked()
        // A nonzero time shows that the check finished and was recorded.
        assertNotEquals(0L, PreferencesManager.getSavedValue(lastCheck, 0L))
        assertFalse(Drive.dialog()?.let { dialogSays(it, "new version") } ?: false)

        // a day later the store has a newer one
        GameServerStandIn.storeVersion = "6.12.0"
        PreferencesManager.saveValue(lastCheck, 0L)
        // Resuming the main screen starts the check again, since the time was cleared.
        Drive.back(main)
        checked()
        val offer = Drive.dialog()!!
        assertTrue(dialogSays(offer, "new version"))
        Drive.click(offer.window!!.decorView, "Update")
        // The Update button must start a market intent whose data names this package.
        assertEquals("market://details?id=" + main.get().packageName, shadowOf(main.get()).nextStartedActivity.dataString)
    }

    private fun checked() {
        val end = System.currentTimeMillis() + 10000
        // Polls in 200 ms idle steps for up to 10 s; on timeout it returns quietly and leaves the
        // failure to the assertions that follow.
        while (AppVersionUpdateTask.isChecking && System.currentTimeMillis() < end) Drive.idle(200)
    }

    @Test
    fun theCheckFindsNoStorePageSoReportsNoNewVersionAndTriesAgainNextTime() {
        Drive.main()
        // Two seconds lets the launch check finish without a store page.
        Drive.idle(2000)
        assertFalse(AppVersionUpdateTask.isChecking)
        assertFalse(Drive.dialog()?.let { dialogSays(it, "new version") } ?: false)
        // A failed check leaves the time at 0, which is what lets the next launch try again.
        assertEquals(0L, PreferencesManager.getSavedValue(lastCheck, 0L))

        var reported: Boolean? = null
        // Run directly with a callback, so the reported value can be read; reported stays null
        // until the callback runs.
        AppVersionUpdateTask { reported = it }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        val end = System.currentTimeMillis() + 10000
        while (reported == null && System.currentTimeMillis() < end) Drive.idle(200)
        assertEquals(false, reported)
    }

    private fun dialogSays(d: android.app.Dialog, word: String): Boolean {
        val found = ArrayList<android.view.View>()
        d.window!!.decorView.findViewsWithText(found, word, android.view.View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    @Test
    fun theCheckRunsAtMostOnceADay() {
        Drive.main()
        // No time has been saved yet, so a check is due.
        assertTrue(AppVersionUpdateTask.shouldCheckForNewVersion())
        PreferencesManager.saveValue(lastCheck, System.currentTimeMillis() - 1000)
        assertFalse(AppVersionUpdateTask.shouldCheckForNewVersion())
        // 24 × 3600 × 1000 = 86,400,000 ms ago counts as due, while 1000 ms ago did not.
        PreferencesManager.saveValue(lastCheck, System.currentTimeMillis() - 24 * 3600 * 1000L)
        assertTrue(AppVersionUpdateTask.shouldCheckForNewVersion())
    }
}
