/*
 * Robolectric tests of the settings screen. One test toggles sound, reopens the screen to check
 * the state was kept in PreferencesManager, then follows the rules button. The other checks that a
 * language picked in the older settings screen reached through Drive changes the settings texts
 * and the question scope, and that a new game's first question then comes from that language's
 * bank.
 */
package com.synotor.qqm

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import com.aldazo.quemquersermilionario.lib.account.Drive
import com.aldazo.quemquersermilionario.lib.R as LibR
import java.io.File
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.views.extended.StatefulImageButton

/** v7's settings, opened by their intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7SettingsTest {
    /**
     * Only the frame pause is reset here, since these tests set no purchase flag.
     */
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun theSoundSwitchIsKeptAndTheRulesButtonOpensTheRules() {
        Play.start()
        val app = RuntimeEnvironment.getApplication()
        val settings = Start.open(Intent(app, SettingsActivity::class.java))
        val sound = settings.findViewById<StatefulImageButton>(R.id.soundsButton)
        // The starting value is read rather than assumed, so the test works whichever way the
        // preference begins.
        val wasOn = PreferencesManager.canPlaySound()
        assertEquals(wasOn, sound.isChecked)
        sound.performClick()
        settings.finish()

        // opened again, the screen shows the switch as it was left
        val again = Start.open(Intent(app, SettingsActivity::class.java))
        assertEquals(!wasOn, again.findViewById<StatefulImageButton>(R.id.soundsButton).isChecked)
        // Both the reopened button and the stored preference must show the flipped value.
        assertEquals(!wasOn, PreferencesManager.canPlaySound())

        // The recorded started activities are cleared, so the intent read next is the one from the
        // rules button.
        shadowOf(app).clearNextStartedActivities()
        again.findViewById<View>(R.id.rulesButton).performClick()
        val rules = Start.next()
        // The started intent's target class is compared by name.
        assertEquals(RulesActivity::class.java.name, rules.component!!.className)
        assertTrue(Start.texts(Start.open(rules)).contains("Game rules"))
    }

    @Test
    fun theLanguageChosenInV6sSettingsIsV7s() {
        // The returned main screen is what Drive.settings opens the language grid from.
        val main = Play.start()
        val app = RuntimeEnvironment.getApplication()
        // in English: v7's settings offer no question scope
        val english = Start.open(Intent(app, SettingsActivity::class.java))
        assertTrue(Start.texts(english).contains("Other languages"))
        // In English the scope label is hidden as GONE, taking no space.
        assertEquals(View.GONE, english.findViewById<View>(R.id.questionsScopeTextView).visibility)
        english.finish()

        // Spanish chosen in v6's settings: v7's texts, its question scope and its game's questions follow
        val flags = Drive.settings(main).get().findViewById<GridView>(LibR.id.gridview_idiomas)
        // The flag grid fills later, so the test waits for its first child.
        Drive.until { flags.childCount > 0 }
        (0 until flags.childCount).map { flags.getChildAt(it) as ViewGroup }.first { it.getChildAt(0).contentDescription == "Spanish" }.performClick()
        val spanish = Start.open(Intent(app, SettingsActivity::class.java))
        assertTrue(Start.texts(spanish).toString(), Start.texts(spanish).containsAll(listOf("Otros idiomas", "Preguntas", "Todas las regiones")))
        // Read from the working directory, the header line is dropped and the third tab-separated
        // column is taken. A line with fewer than three columns throws.
        val bank = File("tools/banks/questions-es.tsv").readLines().drop(1).map { it.split("\t")[2] }
        // The first question of a new game must come from the Spanish bank.
        assertTrue(V7Play.newGame().getQuestion().question in bank)
    }
}
