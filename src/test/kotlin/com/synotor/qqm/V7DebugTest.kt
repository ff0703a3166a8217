/*
 * Robolectric tests for the debug screen, opened by its intent after Play.start(). The first test
 * taps each popup button and checks which dialog opens, then sets the cheat boxes and fields and
 * closes the screen. The second plays a game with the cheats on and checks which answer shows the
 * right-answer colour. The cheat flags are statics, so each test turns them off again at its end.
 */
package com.synotor.qqm

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.supers.App
import com.synotor.qqm.utils.Cheats
import com.synotor.qqm.views.dialogs.DailySpecialDialog
import com.synotor.qqm.views.dialogs.ExplanationDialog
import com.synotor.qqm.views.dialogs.GoldRainFinalDialog
import com.synotor.qqm.views.dialogs.LevelUpDialog
import com.synotor.qqm.views.dialogs.NewBadgeDialog
import com.synotor.qqm.views.dialogs.PauseDialog
import com.synotor.qqm.views.dialogs.PodiumAwardDialog
import com.synotor.qqm.views.dialogs.PremiumPackDialog
import com.synotor.qqm.views.dialogs.UnlockedDialog
import com.synotor.qqm.views.dialogs.WatchVideoDialog
import com.synotor.qqm.views.dialogs.WelcomeDialog
import com.synotor.qqm.views.fragments.SuperQuestionFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.dialogs.VideoNotAvailableDialog

/** v7's debug screen, opened by its intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7DebugTest {
    @get:Rule val windows = Play.shownWindows()

    /**
     * Frames are unpaused after every test, so a paused frame clock cannot carry into the next
     * test.
     */
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun itsPopupButtonsOpenTheirDialogsAndItsCheatsChangeTheV7User() {
        Play.start()
        val debug = Start.open(Intent(RuntimeEnvironment.getApplication(), DebugActivity::class.java))
        val popups = mapOf(80 to PauseDialog::class.java, 83 to WatchVideoDialog::class.java, 102 to UnlockedDialog::class.java,
            113 to PodiumAwardDialog::class.java, 128 to NewBadgeDialog::class.java, 130 to LevelUpDialog::class.java,
            119 to DailySpecialDialog::class.java, 129 to PremiumPackDialog::class.java, 135 to WelcomeDialog::class.java,
            152 to GoldRainFinalDialog::class.java, 256 to ExplanationDialog::class.java, 258 to VideoNotAvailableDialog::class.java)
        // Each button is checked against the exact dialog class it opens, and the assertion names
        // the id that failed.
        for ((id, type) in popups) {
            Play.clickId(debug.window.decorView, id)
            // The check reads the first dialog shown, so the dialog is dismissed after each
            // button.
            val dialog: Dialog? = Play.dialogs().firstOrNull()
            assertEquals("button $id", type, dialog?.javaClass)
            dialog!!.dismiss()
        }
        // This button's dialog is not in the map. It is checked by its shown message, the
        // localized general error.
        Play.clickId(debug.window.decorView, 82)
        assertEquals(localize(R.string.generalError), InfoDialog.message)
        assertTrue(InfoDialog.isShowing())
        InfoDialog.dismiss()

        // the cheats: the game's, and the v7 player's gold, money and premium, kept when the screen is left
        debug.findViewById<CheckBox>(2).isChecked = true
        debug.findViewById<CheckBox>(4).isChecked = true
        debug.findViewById<CheckBox>(105).isChecked = true
        // The space in "1 234" is dropped when the value is applied, so the player's gold becomes
        // 1234.
        debug.findViewById<EditText>(8).setText("1 234")
        debug.findViewById<EditText>(104).setText("64000")
        // The view with id 1 applies the cheats and closes the screen, which is why the screen is
        // finishing next.
        debug.findViewById<View>(1).performClick()
        assertTrue(debug.isFinishing)
        assertTrue(Cheats.CHEATS_ACTIVATED && Cheats.CHEATS_ALWAYS_CORRECT)
        assertEquals(1234L, App.user.goldBars)
        assertEquals(64000L, App.user.stats.score)
        assertEquals("yes", App.user.premium)
        // The flag is a static, so it is turned off here so that later tests run without cheats.
        Cheats.CHEATS_ACTIVATED = false
    }

    @Test
    fun theRightAnswerCheatMarksWhereTheRightAnswerIsShown() {
        Play.start()
        val debug = Start.open(Intent(RuntimeEnvironment.getApplication(), DebugActivity::class.java))
        debug.findViewById<CheckBox>(2).isChecked = true
        debug.findViewById<CheckBox>(3).isChecked = true
        debug.findViewById<View>(1).performClick()
        try {
            // The game is played on until the right answer is not at A, so a mark on the first
            // answer cannot pass by chance.
            val game = V7Play.rightNotAtA(V7Play.newGame())
            // When an answer view has no background of its own, its parent's GradientDrawable is
            // read. Its fill colour must equal the correct-answer colour.
            val marked = V7Play.answers(game).filter { answer ->
                ((if (answer.background == null) answer.parent as View else answer).background as? GradientDrawable)?.color?.defaultColor == SuperQuestionFragment.ANSWER_BACKGROUND_CORRECT
            }
            assertEquals(listOf(game.getQuestion().correctAnswer), marked.map { it.text.toString() })
        } finally {
            // The flags are reset in finally, so a failed assertion still leaves later tests
            // without cheats.
            Cheats.CHEATS_ACTIVATED = false
            Cheats.CHEATS_SHOW_CORRECT_ANSWER = false
        }
    }
}
