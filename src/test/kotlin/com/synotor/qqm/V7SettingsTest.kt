package com.synotor.qqm

import android.content.Intent
import android.view.View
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

/** Issue 18: v7's settings, opened by their intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7SettingsTest {
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun theSoundSwitchIsKeptAndTheRulesButtonOpensTheRules() {
        Play.start()
        val app = RuntimeEnvironment.getApplication()
        val settings = Start.open(Intent(app, SettingsActivity::class.java))
        val sound = settings.findViewById<StatefulImageButton>(R.id.soundsButton)
        val wasOn = PreferencesManager.canPlaySound()
        assertEquals(wasOn, sound.isChecked)
        sound.performClick()
        settings.finish()

        // opened again, the screen shows the switch as it was left
        val again = Start.open(Intent(app, SettingsActivity::class.java))
        assertEquals(!wasOn, again.findViewById<StatefulImageButton>(R.id.soundsButton).isChecked)
        assertEquals(!wasOn, PreferencesManager.canPlaySound())

        shadowOf(app).clearNextStartedActivities()
        again.findViewById<View>(R.id.rulesButton).performClick()
        val rules = Start.next()
        assertEquals(RulesActivity::class.java.name, rules.component!!.className)
        assertTrue(Start.texts(Start.open(rules)).contains("Game rules"))
    }
}
