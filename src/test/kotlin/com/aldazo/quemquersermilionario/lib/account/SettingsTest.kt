/*
 * Drives the settings screen under Robolectric: the volume bars, the option checkboxes, the
 * language and region grids, and the contact and policy buttons. Effects are read from the sound
 * players, PreferencesManager and the intents the screen starts. Persistence is shown by
 * destroying the settings activity and opening it again from the main screen through reopen. The
 * media shadows record each player made and each sound pool playback, so volumes are read off
 * them. The After methods turn frames back on and stop the shared music player.
 */
package com.aldazo.quemquersermilionario.lib.account

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.GridView
import com.aldazo.quemquersermilionario.lib.CrossPromotionActivity
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.SettingsActivity
import com.aldazo.quemquersermilionario.lib.account.Drive.click
import com.aldazo.quemquersermilionario.lib.account.Drive.open
import com.aldazo.quemquersermilionario.lib.account.Drive.popupSaying
import com.aldazo.quemquersermilionario.lib.account.Drive.tap
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.BackgroundMusic
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import pt.synotor.consentsdk.ConsentUtils

/** The settings screen; each change holds when the screen is left and opened again. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * languageAndRegion pauses frames for its question screen, so each test ends with them running
     * again.
     */
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    /** The music player is the process's: stopped, or its playback events run on in later tests and flood their looper. */
    @After
    fun noMusic() {
        BackgroundMusic.getInstance()?.stopGameMusic()
    }

    /** A finger put down and lifted at the left end of a volume bar: volume 0. */
    private fun slideToZero(bar: DiscreteSeekBar) {
        // The touches go to the bar's first child; both events carry x 0 and y 5, with down time t
        // and the lift 50 ms later.
        val seekBar = bar.getChildAt(0)
        val t = SystemClock.uptimeMillis()
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 5f, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0f, 5f, 0))
    }

    /** Leaves the settings and opens them again from the main screen. */
    private fun reopen(settings: ActivityController<SettingsActivity>, main: Activity) =
        settings.pause().stop().destroy().let { Drive.settings(main).get() }

    @Test
    fun soundMusicAndGameOptions() {
        // Every media source reports default info, so players prepare without real files. Each new
        // player's shadow is kept so its volume can be read.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val main = Start.launch()
        // the device's media volume at its top (Robolectric's starts at 0): a click then plays at the setting's volume
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        // the music player is made once per process; this run has a new Application and new preferences
        PreferencesManager.registerOnSharedPreferenceChangeListener(BackgroundMusic.getInstance())
        BackgroundMusic.getInstance().stopGameMusic()
        BackgroundMusic.getInstance().startGameMusic()
        val music = players.last()
        // Before any change, the music plays at half volume.
        assertEquals(0.5f, music.leftVolume)

        val settings = Drive.settings(main)
        // The music bar at 0 reaches the playing player at once, without leaving the screen.
        slideToZero(settings.get().findViewById(R.id.backgroundMusicSeekBar))
        slideToZero(settings.get().findViewById(R.id.gameSoundsSeekBar))
        assertEquals(0f, music.leftVolume)
        // Starting states are read first, so the asserts check a flip whatever the stored defaults
        // are.
        val confirm = settings.get().findViewById<CheckBox>(R.id.confirmAnswerCheckBox).isChecked
        val vibrate = settings.get().findViewById<CheckBox>(R.id.vibrationCheckBox).isChecked
        click(settings.get(), R.id.confirmAnswerCheckBox)
        click(settings.get(), R.id.vibrationCheckBox)
        // MediaUtils keeps its SoundPool in a private static field, read here by reflection. The
        // checkbox clicks played the key sound at the game-sounds volume, which is now 0.
        val clicks = MediaUtils::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(null) as SoundPool
        assertEquals(0f, shadowOf(clicks).getResourcePlaybacks(R.raw.lettertouch2).last().leftVolume)

        // reopen destroys the screen, so the values below come from what was stored, not from the
        // old views.
        val again = reopen(settings, main)
        assertEquals(0, again.findViewById<DiscreteSeekBar>(R.id.backgroundMusicSeekBar).progress)
        assertEquals(0, again.findViewById<DiscreteSeekBar>(R.id.gameSoundsSeekBar).progress)
        assertEquals(!confirm, again.findViewById<CheckBox>(R.id.confirmAnswerCheckBox).isChecked)
        assertEquals(!vibrate, again.findViewById<CheckBox>(R.id.vibrationCheckBox).isChecked)
    }

    @Test
    fun languageAndRegion() {
        val main = Start.launch()
        // Logs in with Facebook first, so that a language change has to ask to log out.
        Drive.facebookLogin(main)
        val settings = Drive.settings(main)
        val flags = settings.get().findViewById<GridView>(R.id.gridview_idiomas)
        fun flag(title: String) = (0 until flags.childCount).map { flags.getChildAt(it) }
            .first { (it as ViewGroup).getChildAt(0).contentDescription == title }

        // a logged-in player is asked first, and logged out
        flag("Spanish").performClick()
        // Accepting logs the player out and stores the short code of the chosen language.
        tap(popupSaying(app.getString(R.string.confirmLogout))[1])
        assertFalse(PreferencesManager.hasLogin())
        assertEquals("es", PreferencesManager.getLanguageShort())

        var again = reopen(settings, main)
        // After reopening in Spanish, the region grid shows and the Spanish flag cell is disabled.
        val regions = again.findViewById<GridView>(R.id.gridview_scopeOfQuestions)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ll_scopeOfQuestions).visibility)
        assertFalse(again.findViewById<GridView>(R.id.gridview_idiomas).let { g ->
            (0 until g.childCount).map { g.getChildAt(it) }.first { (it as ViewGroup).getChildAt(0).contentDescription == "Spanish" }.isEnabled })
        // Taps the region option by its text, searched within the region grid only.
        tap(app.getString(R.string.languageSpecificScope2), regions)
        assertEquals("ES-ES", PreferencesManager.getRegion())
        again = Drive.settings(main).get()
        // The region cell at index 1 is disabled on the settings opened again.
        assertFalse(again.findViewById<GridView>(R.id.gridview_scopeOfQuestions).getChildAt(1).isEnabled)

        // new games draw from the Spanish bank (its ids start at 20001)
        click(main, R.id.newGameButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gameModeNormalImageButton).performClick()
        ShadowChoreographer.setPaused(true)
        // Opening the question screen is enough for GameManager to hold a current question.
        open(QuestionActivity::class.java)
        assertTrue(GameManager.getCurrentQuestion()!!.id > 20000)
    }

    @Test
    fun contactConsentAndTheScreensItOpens() {
        // the consent shows on the first screen of a new install; this run is one, in a process that ran before
        App.firstRunSinceClose = true
        ConsentUtils.didAddView = false
        val main = Start.launch()
        // Waits until the view with id 19 has fully faded in, accepts it by its button text, then
        // waits until that view is gone.
        Drive.until { main.window.decorView.findViewById<View>(19)?.alpha == 1f }
        Drive.tap(app.getString(R.string.dcsdk_accept), main.window.decorView)
        Drive.until { main.window.decorView.findViewById<View>(19) == null }

        val settings = Drive.settings(main).get()
        val shadow = shadowOf(settings)
        click(settings, R.id.btn_enviarMail)
        // The mail button starts a chooser; the send intent is inside its EXTRA_INTENT.
        val mail = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // With no login, the mail body shows the user id as a dash.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("User id: -"))
        click(settings, R.id.dataPreferencesButton)
        // The data preferences button starts a view intent for the privacy page.
        assertEquals("https://company.example/privacy-policy-terms-services/", shadow.nextStartedActivity.dataString)
        click(settings, R.id.btn_avaliarApp)
        // Rating opens the store listing for this package.
        assertEquals("market://details?id=" + app.packageName, shadow.nextStartedActivity.dataString)
        click(settings, R.id.moreGamesContainer)
        assertEquals(CrossPromotionActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        // For a player with no account, the logout button starts the login screen, as in the
        // account tests.
        click(settings, R.id.logoutButton)
        assertEquals(com.aldazo.quemquersermilionario.lib.LoginActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }
}
