/*
 * Checks every debug button against the dialog class it must show, then the premium checkbox and
 * back. The main screen's onClick is called by hand with a bare view; the id is all that picks the
 * route.
 */
package com.aldazo.quemquersermilionario.store

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import com.aldazo.quemquersermilionario.lib.DebugActivity
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The debug screen: behind the main screen's hidden route (a view with id 2); each button opens its popup, back saves. */
@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @Test
    fun eachDebugButtonOpensItsPopupAndBackSavesTheSettings() {
        // Only the activity is kept; this test never pauses or resumes the main screen.
        val main = Drive.main().get()
        main.onClick(View(main).apply { id = 2 })
        val debug = Start.open(Start.next())
        assertTrue(debug is DebugActivity)

        val popups = mapOf("Crosspromotion" to "CrossPromotionDialog", "Remove Ads" to "RemoveAdsDialog",
            "Level popup" to "LevelUpDialog", "Rate popup" to "RateGameDialog", "Follow us popup" to "FollowUsDialog",
            "Achievement unlocked popup" to "AchievementDialog", "Buy extra lifelines popup" to "BuyExtraLifelinesDialog",
            "Last chance popup" to "LastChanceDialog", "Patamar popup" to "LevelReachedDialog")
        val root = debug.window.decorView
        for ((button, popup) in popups) {
            // A fresh list for each label, so an earlier label's matches are not clicked again.
            val found = ArrayList<View>()
            root.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT)
            // findViewsWithText also matches plain text views that carry the label, so the first
            // Button among them is clicked.
            found.first { it is Button }.performClick()
            // The click may post its dialog to the main looper; idling lets it show before it is
            // read.
            Drive.idle()
            // The button label is the failure message, naming which entry showed the wrong dialog
            // or none.
            assertEquals(button, popup, Drive.dialog()?.javaClass?.simpleName)
            // Dismissing keeps the next loop from reading this dialog as the latest one showing.
            Drive.dialog()!!.dismiss()
        }

        // The checkbox is taken as the third child of the row holding the "Premium: " label.
        val label = ArrayList<View>().also { root.findViewsWithText(it, "Premium: ", View.FIND_VIEWS_WITH_TEXT) }.first()
        ((label.parent as ViewGroup).getChildAt(2) as CheckBox).isChecked = true
        debug.onBackPressed()
        assertTrue(PreferencesManager.isPremium())
        assertTrue(debug.isFinishing)
    }
}
