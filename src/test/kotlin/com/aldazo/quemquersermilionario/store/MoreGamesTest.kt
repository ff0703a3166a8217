/*
 * Opens the more-games screen from the main screen and checks the WebView URL it loads. It then
 * shows the cross-promotion dialog through CPManager and checks the dialog's page and close
 * button. A more-games link fed to the dialog's WebViewClient must start CrossPromotionActivity
 * and close the dialog.
 */
package com.aldazo.quemquersermilionario.store

import android.view.View
import android.webkit.WebView
import com.aldazo.quemquersermilionario.lib.CrossPromotionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.wmcrosspromotion.CPManager
import com.synotor.wmcrosspromotion.dialog.CrossPromotionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.synotor.wmcrosspromotion.R as CpR

/** More games: the screen behind the main screen's button, and the cross-promotion dialog leading to it. */
@RunWith(RobolectricTestRunner::class)
class MoreGamesTest {
    @Test
    fun theMoreGamesScreenLoadsItsPageAndTheDialogInflatesAndLeadsToIt() {
        val main = Drive.main().get()
        // Read once so both pages are checked against the same short language code.
        val lang = PreferencesManager.getLanguageShort()
        main.findViewById<View>(R.id.moreGamesImageButton).performClick()
        val screen = Start.open(Start.next())
        assertTrue(screen is CrossPromotionActivity)
        assertTrue(Start.texts(screen).contains("More games"))
        val page = shadowOf(screen.findViewById<WebView>(R.id.moreGamesWebView)).lastLoadedUrl
        // Only the prefix is checked, so the color value after it may be anything.
        assertTrue(page, page.startsWith("https://games.example/more-games/?language=$lang&color="))

        // Called straight on the main activity, so the dialog it shows becomes Robolectric's
        // latest dialog.
        CPManager.showPromotionIfNeeded(main, lang, true)
        val dialog = Drive.dialog() as CrossPromotionDialog
        val web = dialog.findViewById<WebView>(CpR.id.crossPromotionWebView)
        assertEquals("https://promo-host.example/cp/?app=${main.getString(R.string.appName)}&language=$lang", shadowOf(web).lastLoadedUrl)
        assertTrue(dialog.findViewById<View>(CpR.id.closeButton).hasOnClickListeners())

        // Calling the client's override by hand plays a tap on that link inside the page; its
        // result is seen as the next started intent.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://promo-host.example/more-games/")
        assertEquals(CrossPromotionActivity::class.java.name, Start.next().component!!.className)
        // The dialog closes only after the looper runs, so isShowing is read after idling.
        Drive.idle(1000)
        assertFalse(dialog.isShowing)
    }
}
