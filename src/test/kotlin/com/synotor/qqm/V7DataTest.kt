package com.synotor.qqm

import com.aldazo.quemquersermilionario.game.Game
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.account.Drive
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.synotor.qqm.supers.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.supers.BaseApp
import com.aldazo.quemquersermilionario.lib.classes.App as AppV6

/** v7's data layer under the one Application, from the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7DataTest {
    @get:Rule val windows = Play.shownWindows()

    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun theV7PlayerIsMigratedFromV6sPlayerAndReadsTheBanksQuestions() {
        BaseApp._didSlowInit = false // as in a new process (the sandbox keeps statics between tests)
        val main = Play.start()
        Drive.facebookLogin(main)
        // a v6 game: one right answer, then the player walks away with its money
        val q = Play.newGame(main, R.id.gameModeNormalImageButton)
        Game.answer(q, true)
        Game.nextQuestion(q)
        Play.clickId(q.window.decorView, R.id.icn_arrowRight)
        Play.click("Yes")
        Game.nextScreen()
        assertEquals(100L, PreferencesManager.getUserScore())
        // v6's screens do none of v7's start-up work
        assertFalse(BaseApp._didSlowInit)

        // the v7 player, made by the migration from v6's: name, account, money, and the starting gold
        val user = App.user
        assertTrue(PreferencesManager.getUserName().isNotBlank())
        assertEquals(PreferencesManager.getUserName(), user.name)
        assertEquals(PreferencesManager.getUserId(), user.id)
        assertEquals("facebook", user.authType)
        assertEquals(100L, user.stats.score)
        assertEquals(250L, user.goldBars)

        // v7's question database holds the bank's questions
        val question = App.DB().question(emptyList(), 1, -1, "en", true, false, false)!!
        val bank = AppV6.DB().getQuestion(question.originalId.toInt(), false)
        assertEquals(1, question.difficulty)
        assertEquals(bank.question, question.question)
        assertEquals(listOf(bank.correctAnswer, bank.wrongAnswer1, bank.wrongAnswer2, bank.wrongAnswer3), question.originalAnswers)
    }
}
