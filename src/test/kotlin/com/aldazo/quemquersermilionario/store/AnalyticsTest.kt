/*
 * Checks that events the program sends reach the recorded lists of all three trackers, and that
 * refused consent keeps Firebase and Answers empty while GameAnalytics still records. Each test
 * starts the program through Drive.main, clears the lists, triggers events and compares their
 * recorded text. The After step restores consent to (false, true), under which every tracker
 * receives, so a refusal does not carry into another test.
 */
package com.aldazo.quemquersermilionario.store

import android.view.View
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import com.crashlytics.android.answers.Answers
import com.gameanalytics.sdk.GameAnalytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.synotor.wmanalytics.WMAnalyticsManager
import com.synotor.wmcrosspromotion.CPManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Analytics: App.initAnalytics adds the three trackers, and what the screens send reaches each tracker's stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Each list is cleared under its own lock.
     */
    private fun clear() = listOf(FirebaseAnalytics.events, GameAnalytics.events, Answers.events).forEach { synchronized(it) { it.clear() } }

    @After
    fun consent() = WMAnalyticsManager.updateUserConsent(false, true)

    @Test
    fun theScreensEventsReachEveryTracker() {
        val main = Drive.main().get()
        // The three trackers are registered by the time the main screen is up.
        assertEquals(3, WMAnalyticsManager.trackerCount())
        clear()
        // More games hands over to CrossPromotionActivity, which gives the screen-view event.
        // showPromotionIfNeeded gives the Show action.
        main.findViewById<View>(R.id.moreGamesImageButton).performClick()
        Start.open(Start.next())
        CPManager.showPromotionIfNeeded(main, PreferencesManager.getLanguageShort(), true)

        assertTrue(Answers.events.toString(), Answers.events.contains("ContentView {contentName=CrossPromotionActivity, contentType=Activity}"))
        assertTrue(Answers.events.toString(), Answers.events.contains("CrossPromotion {Action=Show}"))
        assertTrue(GameAnalytics.events.toString(), GameAnalytics.events.contains("design CrossPromotion:Show 1.0"))
        assertTrue(FirebaseAnalytics.events.toString(), FirebaseAnalytics.events.contains("CrossPromotion action=Show"))
    }

    @Test
    fun withConsentRefusedFirebaseAndAnswersGetNothing() {
        Drive.main()
        clear()
        WMAnalyticsManager.updateUserConsent(true, false)
        WMAnalyticsManager.sendEvent("Remove Ads", "Show", "-")
        // Firebase names replace spaces with underscores, as "Remove_Ads"; with (true, false) none
        // arrive.
        assertFalse(FirebaseAnalytics.events.any { it.startsWith("Remove_Ads") })
        assertFalse(Answers.events.any { it.startsWith("Remove Ads") })
        assertTrue(GameAnalytics.events.contains("design Remove Ads:Show:- 1.0"))

        WMAnalyticsManager.updateUserConsent(false, true)
        // Consent back at (false, true), the same event now reaches Firebase and Answers too.
        WMAnalyticsManager.sendEvent("Remove Ads", "Show", "-")
        assertTrue(FirebaseAnalytics.events.contains("Remove_Ads action=Show label=-"))
        assertTrue(Answers.events.contains("Remove Ads {Action=Show, Label=-}"))
    }
}
