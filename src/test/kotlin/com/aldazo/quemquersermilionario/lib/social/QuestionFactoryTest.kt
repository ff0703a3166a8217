/*
 * Covers the question factory with two players: suggestions and the form's checks, another
 * player's like and report, and the author reading that report. It also checks which gate a
 * logged-out or blocked player hits first. Three private helpers share the work. factory opens the
 * screen from the main screen and gives it a second to load. mine unwraps the "my questions" list
 * into ParseUserQuestion items. suggest picks a category, fills in the form, sends it and closes
 * the factory behind it. Every screen is taken with Social.next straight after the click that
 * opens it, so the calls have to run in order.
 */
package com.aldazo.quemquersermilionario.lib.social

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.aldazo.quemquersermilionario.lib.QuestionFactoryMyReportsActivity
import com.aldazo.quemquersermilionario.lib.QuestionFactoryRateQuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.popup.ReportQuestionDialog
import com.aldazo.quemquersermilionario.lib.social.Social.click
import com.aldazo.quemquersermilionario.lib.social.Social.clickId
import com.aldazo.quemquersermilionario.lib.social.Social.dialogTexts
import com.aldazo.quemquersermilionario.lib.social.Social.next
import com.aldazo.quemquersermilionario.lib.social.Social.texts
import com.aldazo.quemquersermilionario.lib.social.Social.until
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

@RunWith(RobolectricTestRunner::class)
class QuestionFactoryTest {
    private fun factory(main: Activity): Activity {
        clickId(main.window.decorView, LiteR.id.questionFactoryImageButton)
        val factory = next()
        // The factory loads its lists in the background; a second of idling lets them arrive
        // before anything is read.
        Social.idle(1000)
        return factory
    }

    /**
     * The adapter is wrapped because of header views; mapNotNull keeps only the rows that are
     * questions.
     */
    private fun mine(factory: Activity) = (factory.findViewById<ListView>(LiteR.id.myQuestionsListView).adapter as HeaderViewListAdapter)
        .let { a -> (0 until a.count).mapNotNull { a.getItem(it) as? ParseUserQuestion } }

    /**
     * The form is returned, so the caller can fix its fields or wait for it to finish.
     */
    private fun suggest(main: Activity, category: Int, question: String, vararg answers: String): Activity {
        val factory = factory(main)
        click("Suggest a new question", factory)
        clickId(Social.dialogs()[0].window!!.decorView, category)
        val form = next()
        val fields = listOf(R.id.questionEditText, R.id.correctAnswerEditText, R.id.incorrectAnswer1EditText, R.id.incorrectAnswer2EditText, R.id.incorrectAnswer3EditText)
        // Texts go to the fields by position: a question with three answers fills the first four
        // fields and leaves incorrectAnswer3 empty.
        Social.fill(form, *(listOf(question) + answers).mapIndexed { i, text -> fields[i] to text }.toTypedArray())
        clickId(form.window.decorView, R.id.sendQuestionButton)
        // The factory is closed, so the next factory(main) call builds a new one whose list loads
        // again.
        factory.finish()
        return form
    }

    @Test
    fun questionsAreSuggestedThenRatedAndReportedByAnotherPlayerWhoseCommentTheAuthorReads() {
        val main = Social.start()
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        val painter = "Who painted the Mona Lisa?"
        val river = "Which river flows through Paris?"
        Social.signUp(main, ana)
        // an empty answer is refused with the form's own message; with all five fields it is sent
        var form = suggest(main, R.id.categoryArtAndLitertureImageButton, painter, "Leonardo da Vinci", "Michelangelo", "Raphael")
        assertEquals(listOf("Please fill in all the fields.", "OK"), dialogTexts())
        click("OK")
        // Only the missing field is filled; the form keeps the text from before.
        Social.fill(form, R.id.incorrectAnswer3EditText to "Donatello")
        clickId(form.window.decorView, R.id.sendQuestionButton)
        until("sent") { form.isFinishing }
        form = suggest(main, R.id.categoryGeographyImageButton, river, "Seine", "Loire", "Rhone", "Garonne")
        until("sent") { form.isFinishing }
        var factory = factory(main)
        // The newest suggestion comes first, so river is listed before painter.
        until("both questions") { mine(factory).map { it.question } == listOf(river, painter) }
        assertTrue(texts(factory.window.decorView).containsAll(listOf("2", "Suggested")))
        factory.finish()
        Social.logOut(main)

        // Bob likes one and reports the other (a correction under ten characters is refused)
        Social.signUp(main, bob)
        factory = factory(main)
        click("Rate questions", factory)
        val rate = next() as QuestionFactoryRateQuestionActivity
        // The pager's order is not fixed, so each of the two passes looks up which question is
        // shown before liking or reporting it.
        repeat(2) {
            Social.idle(1000)
            // The questions sit in a static list on the activity, indexed by the pager's current
            // page.
            val shown = QuestionFactoryRateQuestionActivity.questions!![rate.findViewById<ViewPager>(R.id.qfRateQuestionsViewPager).currentItem]
            if (shown.question == painter) clickId(rate.window.decorView, R.id.likeButton) else {
                clickId(rate.window.decorView, R.id.reportQuestionButton)
                val report = Social.dialogs().first { it is ReportQuestionDialog }.window!!.decorView
                report.findViewById<CheckBox>(R.id.spellingErrorCheckbox).isChecked = true
                // "Rhône" has five characters, under the limit of ten, so this correction is
                // refused.
                report.findViewById<EditText>(R.id.correctionEditText).setText("Rhône")
                clickId(report, R.id.sendButton)
                assertTrue(dialogTexts().contains("Tell us what is wrong with the question (at least 10 characters)."))
                click("OK")
                // This correction has 24 characters, so it is sent.
                report.findViewById<EditText>(R.id.correctionEditText).setText("The Rhône has an accent.")
                clickId(report, R.id.sendButton)
            }
            // Two seconds of idling let the sent rating finish and the pager move on.
            Social.idle(2000)
        }
        until("nothing more to rate") { dialogTexts().contains("There are no new questions.") }
        click("OK")
        Social.logOut(main)

        // Ana sees the like and reads the comment on her questions
        Social.logIn(main, ana)
        factory = factory(main)
        until("her questions") { mine(factory).size == 2 }
        // [0, 1] follows the list order of river then painter: the reported river question has no
        // likes and painter has Bob's one.
        assertEquals(listOf(0, 1), mine(factory).map { it.likes })
        click(river, factory)
        val question = next()
        click("Comments (1)", question)
        val reports = next() as QuestionFactoryMyReportsActivity
        Social.idle(1000)
        assertTrue(texts(reports.window.decorView).containsAll(listOf("The Rhône has an accent.", bob)))
        // The suggested-questions count saved on the device is 2 after Ana logs back in.
        assertEquals(2L, PreferencesManager.getUserSuggestedQuestions())
    }

    @Test
    fun theFactoryRefusesBannedPlayersBeforeAskingOthersToLogIn() {
        // This test never signs up, so the player starts logged out.
        val main = Social.start()
        clickId(main.window.decorView, LiteR.id.questionFactoryImageButton)
        assertEquals(listOf("You need to log in to use this feature.", "Log in", "Close"), dialogTexts())
        click("Close")
        // The blocked flag is set while still logged out, and the blocked message wins over the
        // log-in request, so that check runs first.
        PreferencesManager.setUserCanSendQuestionsFactory(false)
        clickId(main.window.decorView, LiteR.id.questionFactoryImageButton)
        assertEquals(listOf("Your account has been blocked.", "OK"), dialogTexts())
    }
}
