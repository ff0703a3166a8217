/*
 * Checks the single-player rules against the shipped question bank: how questions are drawn and
 * the fallback to an easier level, no repeats within a game, the lifelines' odds, the time-trial
 * record, the rate prompt and the money ladder. Most tests call App.DB, GameManager, Lifelines and
 * PreferencesManager directly rather than through screens.
 */
package com.aldazo.quemquersermilionario.game

import android.app.Activity
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.Lifelines
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the single-player game rests on, as the code has them, on the shipped question bank. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {

    /**
     * The exclusion list is copied into a new ArrayList, and the region comes from the player's
     * preferences.
     */
    private fun draw(level: Int, category: Int, except: List<Question>) =
        App.DB().getQuestionNotIn(level, category, PreferencesManager.getRegion(), ArrayList(except), false)

    @Test
    fun theDrawTakesLevelAndCategoryAndFallsBackOneLevelEasier() {
        val seen = ArrayList<Question>()
        repeat(4) { // the bank has four history questions of level 2
            val q = draw(2, 3, seen)!!
            assertEquals(2, q.difficulty)
            assertEquals(3, q.category)
            seen.add(q)
        }
        // With all four level-2 history questions excluded, a level-2 draw still succeeds by
        // returning a level-1 question.
        val easier = draw(2, 3, seen)!!
        assertEquals(1, easier.difficulty)
        assertEquals(3, easier.category)
        seen.add(easier)
        repeat(4) { seen.add(draw(1, 3, seen)!!) } // five at level 1, one drawn above
        assertNull(draw(2, 3, seen)) // none left at level 2 nor 1
        // Worked count: 4 at level 2, 1 fallback and 4 more at level 1 make 9 questions, all with
        // distinct ids.
        assertEquals(9, seen.map { it.id }.distinct().size)
    }

    @Test
    fun aGameNeverDrawsAQuestionTwiceWithItsSwitchesAndLastChance() {
        PreferencesManager.setSelectedGameMode(GameModeDialog.MODE_CATEGORIES)
        PreferencesManager.setSelectedGameCategory(3)
        GameManager.initGame(Robolectric.buildActivity(Activity::class.java).setup().get())
        val ids = ArrayList<Long>()
        for (index in 0 until 15) {
            // The index is set directly, so the loop walks all 15 questions without answering any.
            GameManager.currentQuestionIndex = index
            ids.add(GameManager.getCurrentQuestion().id)
            // the worst case for a category of the bank: both switches at level 1, the last chance at level 2
            if (index == 2 || index == 5) repeat(if (index == 2) 2 else 1) {
                GameManager.switchQuestion()
                ids.add(GameManager.getCurrentQuestion().id)
                assertEquals(3, GameManager.getCurrentQuestion().category)
            }
        }
        // 15 questions plus 2 switches at index 2 and 1 at index 5 give 18 ids, and all of them
        // must be distinct.
        assertEquals(18, ids.size)
        assertEquals(ids.size, ids.distinct().size)
    }

    @Test
    fun theLifelinesFavourTheRightAnswer() {
        // Five levels with 20 draws each, since the vote split is random.
        for (level in 1..5) repeat(20) {
            val q = draw(level, -1, emptyList())!!
            val votes = Lifelines.newAudienceLifeline(q)
            val right = votes[q.getCorrectAnswerIndex()]
            assertEquals(100, votes.sum())
            // at least 75, 65, 55, 40, 30 % for levels 1 to 5
            assertTrue(right >= intArrayOf(75, 65, 55, 40, 30)[level - 1])
            // Each wrong answer gets between 0 and 40 percent.
            assertTrue(votes.filterIndexed { i, _ -> i != q.getCorrectAnswerIndex() }.all { it in 0..40 })
        }
        // the phone names the right answer's letter, before and after 50:50
        val q = draw(3, -1, emptyList())!!
        val letters = arrayOf("A", "B", "C", "D")
        q.getAnswers() // shuffled as the question screen shows them
        assertEquals("I think the answer is ${letters[q.getCorrectAnswerIndex()]}.", Lifelines.phoneLifeline(q, letters))
        val wrong = q.getAnswers().filter { !q.isCorrectAnswer(it) }.take(2)
        // Keeps the letters of the answers that stay visible, in their original order, so the
        // phone's letter refers to this shorter list.
        val shown = letters.filterIndexed { i, _ -> q.getOriginalAnswers()!![i] !in wrong }
        wrong.forEach { q.hideAnswer(it) }
        val named = Lifelines.phoneLifeline(q, shown.toTypedArray()).removePrefix("I think the answer is ").removeSuffix(".")
        // The named letter is mapped back through the full A to D list to find the original answer
        // and check that it is the right one.
        assertTrue(q.isCorrectAnswer(q.getOriginalAnswers()!![letters.indexOf(named)]))
        // After two answers are hidden, the audience votes only on the two that remain.
        assertEquals(2, Lifelines.newAudienceLifeline(q).size)
    }

    @Test
    fun theTimeTrialRecordKeepsTheMostLevelsInTheLeastTime() {
        // Each run starts the timer, adds ms of play and ends the game at the given level count,
        // then reads back the stored best levels and best time.
        fun run(ms: Long, levels: Long): Pair<Long, Long> {
            GameManager.initializeTimer()
            GameManager.updateTimer(ms)
            GameManager.endTimer(levels)
            return PreferencesManager.getUserTimeBestScore() to PreferencesManager.getUserTime()
        }
        // Results below show that a new record needs more levels, or the same levels in less time.
        assertEquals(0L to -1L, run(0, 5)) // no time, no record
        assertEquals(10L to 90000L, run(90000, 10))
        assertEquals(10L to 90000L, run(50000, 9)) // fewer levels
        assertEquals(10L to 90000L, run(95000, 10)) // same levels, slower
        assertEquals(10L to 80000L, run(80000, 10)) // same levels, faster
        assertEquals(11L to 200000L, run(200000, 11)) // more levels
    }

    @Test
    fun theRatePromptComesOnceFromTheThirtiethGame() {
        App.isFirstGame = false
        App.showRateApp = true
        PreferencesManager.saveValue("user_prefs_number_of_games", 12)
        assertFalse(PreferencesManager.canShowRateDialog())
        // showRateApp is set again so the 30-game check does not depend on what the first call
        // left.
        App.showRateApp = true
        PreferencesManager.saveValue("user_prefs_number_of_games", 30)
        assertTrue(PreferencesManager.canShowRateDialog())
        assertFalse(PreferencesManager.canShowRateDialog()) // asked once per start
    }

    @Test
    fun theMoneyLadder() {
        // The money for levels 1 to 15.
        val ladder = (1..15).map { GameManager.getScoreForLevel(it) }
        assertEquals(listOf(100L, 200, 300, 500, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 125000, 250000, 500000, 1000000), ladder)
        // getLevelForScore is the inverse of getScoreForLevel on every step of the ladder.
        ladder.forEachIndexed { i, money -> assertEquals(i + 1, GameManager.getLevelForScore(money.toInt())) }
    }
}
