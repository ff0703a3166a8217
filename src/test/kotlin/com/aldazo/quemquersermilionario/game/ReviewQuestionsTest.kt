/*
 * Plays a two-question classic game, one right and one wrong, then opens the review from the final
 * screen. It likes the first question and checks the rating stored for this player. It reports the
 * second one through the report screen, checking both the refusal of an empty report and what
 * reaches GameServerStandIn.reports.
 */
package com.aldazo.quemquersermilionario.game

import android.widget.EditText
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.ReportQuestionsActivity
import com.aldazo.quemquersermilionario.lib.ReviewQuestionsActivity
import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating
import com.aldazo.quemquersermilionario.lib.popup.GenericDialog
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.GameServerStandIn

/** The played questions, reviewed from the final screen: liked, reported. */
@RunWith(RobolectricTestRunner::class)
class ReviewQuestionsTest {
    /**
     * Keeps windows marked as shown for the whole test.
     */
    @get:Rule val windows = Play.shownWindows()

    @Test
    fun reviewLikeAndReportAQuestion() {
        val main = Play.start()
        val q = Play.newGame(main, R.id.gameModeNormalImageButton)
        val first = Game.question()
        Game.answer(q, true)
        Game.nextQuestion(q)
        val second = Game.question()
        // A wrong answer at the second question ends the game, so the review holds two questions.
        Game.answer(q, false)
        val end = Game.nextScreen()
        Play.click("View game", end)

        // Start.next takes the activity the app launched next, and Start.open opens it.
        val review = Start.open(Start.next())
        Play.idle(500)
        assertTrue(review is ReviewQuestionsActivity)
        assertEquals("1/2", review.findViewById<TextView>(R.id.txt_numeroPergunta).text.toString())
        assertTrue(Play.texts(review.window.decorView).contains(first.question))

        // a like, kept in question_rating for this player
        Play.clickId(review.window.decorView, R.id.likeButton)
        assertEquals(true, QuestionRating.getForQuestion(first.id, PreferencesManager.getUserId())!!.isLike)

        // the second question, reported
        Play.clickId(review.window.decorView, R.id.nextQuestionImageButton)
        Play.idle(1000)
        assertEquals("2/2", review.findViewById<TextView>(R.id.txt_numeroPergunta).text.toString())
        Play.clickId(review.window.decorView, R.id.reportQuestionButton)
        val report = Start.open(Start.next())
        assertTrue(report is ReportQuestionsActivity)
        // The report count is taken before sending, so the checks below compare counts rather than
        // absolute totals.
        val reports = GameServerStandIn.reports.size

        // an empty report is refused on the spot
        Play.clickId(report.window.decorView, R.id.sendButton)
        Play.idle(500)
        assertTrue(Play.dialogTexts().contains("Tell us what is wrong with the question (at least 10 characters)."))
        Play.click("OK")
        Play.idle(1000)
        // The refused send added nothing.
        assertEquals(reports, GameServerStandIn.reports.size)

        report.findViewById<EditText>(R.id.correctionEditText).setText("The answer has a spelling mistake")
        // With this box ticked, the sent report carries types [1].
        Play.clickId(report.window.decorView, R.id.spellingErrorCheckbox)
        Play.clickId(report.window.decorView, R.id.sendButton)
        // The screen finishes only after the report is sent.
        Play.until("the report is sent and the screen closes") { report.isFinishing }
        val sent = GameServerStandIn.reports.last()
        assertEquals(reports + 1, GameServerStandIn.reports.size)
        assertEquals(second.id, sent.get("questionId").asLong)
        assertEquals("[1]", sent.get("types").toString())
        // At least the two played questions are still held in answeredQuestions after the review.
        assertTrue(GameManager.answeredQuestions!!.size() >= 2)
    }
}
