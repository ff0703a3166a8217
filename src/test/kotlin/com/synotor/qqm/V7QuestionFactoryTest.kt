/*
 * Robolectric test that rates suggested questions on the question-rating screen from start to end.
 * It saves two suggestions under one random author, opens the rating activity, and then rates each
 * question the screen shows until the no-more-questions dialog appears. Each question is liked,
 * except the one to report. That one is reported only after an empty report is refused. Finally it
 * checks the like counts, the user's rated counter, and the comment that getUserQuestions returns
 * for that author.
 */
package com.synotor.qqm

import android.content.Intent
import android.widget.EditText
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.popup.ReportQuestionDialog
import com.aldazo.quemquersermilionario.lib.social.Social
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.parse.ParseCloud
import com.parse.ParseObject
import com.synotor.qqm.supers.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** v7's rating screen of the question factory, opened by its intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7QuestionFactoryTest {
    @get:Rule val windows = Play.shownWindows()

    /**
     * One id is shared by both suggestions and the final getUserQuestions call, so the report can
     * be looked up by this author.
     */
    private val author = (100000L..999999L).random()

    /** A question another player suggested, waiting in the Parse stand-in for ratings. */
    private fun suggest(text: String, vararg answers: String) = ParseUserQuestion().apply {
        userId = author
        status = "pending"
        question = text
        // answers[0] is the correct answer and 1 to 3 are wrong ones, so fewer than four answers
        // throws an index error.
        correctAnswer = answers[0]
        wrongAnswer1 = answers[1]
        wrongAnswer2 = answers[2]
        wrongAnswer3 = answers[3]
        // The save is not awaited. The returned object is kept so that its objectId and likes can
        // be compared later.
        saveInBackground()
    }

    @Test
    fun suggestedQuestionsAreRatedAndOneReportedAfterAnEmptyReportIsRefused() {
        Social.start()
        val liked = suggest("Which planet is the largest?", "Jupiter", "Saturn", "Mars", "Venus")
        val reported = suggest("Which ocean is the largest?", "Pacific", "Atlantic", "Indian", "Artic")
        // This is read before the screen opens, so the final check can add the number of ratings
        // made here.
        val rated = App.user.stats.totalRatedQuestions
        val screen = Start.open(Intent(RuntimeEnvironment.getApplication(), QuestionFactoryRateQuestionActivity::class.java))
                as QuestionFactoryRateQuestionActivity
        // every question waiting is shown in turn (other players' too): the reported one is reported, the others liked
        var ratings = 0
        while (true) {
            // The wait ends either on a shown question or on any dialog, which is how the closing
            // no-questions dialog stops the loop.
            Social.until("a question, or none left") { screen.currentQuestion != null || Social.dialogTexts().isNotEmpty() }
            val shown = screen.currentQuestion ?: break
            assertTrue(Social.texts(screen.window.decorView).containsAll(listOf(shown.question, shown.correctAnswer, shown.wrongAnswer3)))
            // The question is matched by objectId because questions from other players come
            // through the same loop.
            if (shown.objectId == reported.objectId) {
                Social.clickId(screen.window.decorView, R.id.reportQuestionButton)
                val report = Social.dialogs().first { it is ReportQuestionDialog }.window!!.decorView
                Social.clickId(report, R.id.sendButton)
                // Sending with the correction field still empty must show this message.
                assertTrue(Social.dialogTexts().contains("Tell us what is wrong with the question (at least 10 characters)."))
                Social.click("OK")
                // This comment has 19 characters, above the 10-character minimum.
                report.findViewById<EditText>(R.id.correctionEditText).setText("Arctic is misspelt.")
                Social.clickId(report, R.id.sendButton)
            } else {
                Social.clickId(screen.window.decorView, R.id.likeButton)
            }
            // Every rating is counted, whether it was a like or a report.
            ratings++
            Social.until("the next question") { screen.currentQuestion !== shown }
        }
        // The dialog's texts must be exactly its message and its button.
        assertEquals(listOf("There are no new questions.", "OK"), Social.dialogTexts())
        Social.click("OK")
        assertTrue(screen.isFinishing)
        // Each saved question is fetched again: the liked one has 1 like, and the reported one has
        // 0.
        assertEquals(listOf(1, 0), listOf(liked, reported).map { it.fetch<ParseUserQuestion>().likes })
        assertEquals(rated + ratings, App.user.stats.totalRatedQuestions)

        // the report reached the server: its author reads the one comment
        var reports: Map<*, *>? = null
        // The callback fills reports, so it stays null until the answer arrives. The answer is
        // keyed by question objectId, each holding a list of report objects.
        ParseCloud.callFunctionInBackground<Map<*, *>>("getUserQuestions", hashMapOf("userId" to author, "page" to 0)) { result, _ ->
            reports = result["reports"] as Map<*, *>
        }
        Social.until("the author's questions") { reports != null }
        assertEquals(listOf("Arctic is misspelt."), (reports!![reported.objectId] as List<*>).map { (it as ParseObject).getString("comment") })
    }
}
