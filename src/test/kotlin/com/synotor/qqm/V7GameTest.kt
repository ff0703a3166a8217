package com.synotor.qqm

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.lib.ReportQuestionsActivity
import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as BankPreferences
import com.aldazo.quemquersermilionario.lib.R as LibR
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.managers.DailyChallengeManager
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.views.dialogs.DailyChallengeWinDialog
import com.synotor.qqm.views.dialogs.ExplanationDialog
import com.synotor.qqm.views.dialogs.InAppDialog
import com.synotor.qqm.views.dialogs.PauseDialog
import com.synotor.qqm.views.dialogs.WatchVideoDialog
import com.synotor.qqm.views.extended.FillAnimationLinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import standin.server.GameServerStandIn
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize

/** v7's game, started by its intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7GameTest {
    @get:Rule val windows = Play.shownWindows()

    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun aGameWithLifelinesUpTheLadderThenWalkingAwayWithTheMoney() {
        Play.start()
        val money = App.user.stats.score
        var game = V7Play.newGame()
        assertEquals(4, V7Play.answers(game).size)

        // the audience: a bar for each answer, 100 % in all, three quarters or more for the right one at level 1
        Play.clickId(game.window.decorView, R.id.lifelineAudienceButton)
        Play.idle(4000)
        val votes = V7Play.answers(game).associate { it.text.toString() to (it.parent as FillAnimationLinearLayout).progress }
        assertEquals(100f, votes.values.sum(), 0.01f)
        assertTrue(votes[game.getQuestion().correctAnswer]!! >= 75f)

        // a right answer: the ladder with the prize won, then the next question
        game = V7Play.nextQuestion(V7Play.answer(game, true))
        assertEquals(1, GameManager.currentQuestionIndex)

        // 50:50: two wrong answers go
        Play.clickId(game.window.decorView, R.id.lifeline5050Button)
        Play.idle(1500)
        assertEquals(2, V7Play.answers(game).size)
        assertTrue(V7Play.answers(game).any { it.text.toString() == game.getQuestion().correctAnswer })
        game = V7Play.nextQuestion(V7Play.answer(game, true))

        // the switch: another question in its place
        val before = GameManager.questions[2]
        Play.clickId(game.window.decorView, R.id.lifelineChangeQuestionButton)
        V7Play.ready(game)
        assertNotEquals(before, GameManager.questions[2])
        assertEquals(game.getQuestion().question, game.findViewById<TextView>(R.id.questionTextView).text.toString())
        game = V7Play.nextQuestion(V7Play.answer(game, true))

        // the free 50:50 and switch used, and too little gold for either: each opens the gold shop, again after it closes
        App.user.addGold(10 - App.user.goldBars, "SPENT")
        for (lifeline in listOf(R.id.lifeline5050Button, R.id.lifelineChangeQuestionButton)) repeat(2) {
            Play.clickId(game.window.decorView, lifeline)
            Play.clickId(Play.dialog<InAppDialog>()!!.window!!.decorView, R.id.closeButton)
            Play.until("the shop closes") { Play.dialog<InAppDialog>() == null && game.isGameUserInteractionOn }
        }

        // pause, and walk away with the 300 won
        Play.clickId(game.window.decorView, R.id.timeContainer)
        Play.until("the pause") { Play.dialog<PauseDialog>() != null }
        Play.clickId(Play.dialog<PauseDialog>()!!.window!!.decorView, R.id.quitButton)
        val end = V7Play.screen<FinalActivity>()
        assertTrue(Start.texts(end).contains(formatPoints(300, true)))
        assertEquals(money + 300, App.user.stats.score)
    }

    @Test
    fun afterAWrongAnswerAWatchedVideoLetsTheGameGoOn() {
        Play.start()
        var game = V7Play.newGame()
        val first = GameManager.questions[0]
        V7Play.answer(game, false)
        val offer = Play.dialog<WatchVideoDialog>()!!
        Play.clickId(offer.window!!.decorView, R.id.watchVideoButton)

        // the video is watched (the ads stand-in): another question in the same place, and the game goes on
        Play.until("the offer closes") { Play.dialog<WatchVideoDialog>() == null }
        V7Play.ready(game)
        assertEquals(0, GameManager.currentQuestionIndex)
        assertNotEquals(first, GameManager.questions[0])
        game = V7Play.nextQuestion(V7Play.answer(game, true))

        // the video is offered once a game: the next wrong answer ends it, with nothing won below the first safe level
        V7Play.answer(game, false)
        assertEquals(null, Play.dialog<WatchVideoDialog>())
        val end = V7Play.screen<FinalActivity>()
        assertTrue(Start.texts(end).containsAll(listOf(localize(R.string.gameOver), formatPoints(0, true))))
    }

    @Test
    fun theDailyChallengeLostOffersAVideoForAnotherThatIsWonThenPlayDealsANormalGame() {
        Play.start()
        val home = V7Play.home()
        // the challenge's button: one question, no lifelines
        Play.clickId(home.window.decorView, R.id.bonusChallengeImageView)
        var game = V7Play.screen<GameActivity>().also { V7Play.ready(it) }
        assertTrue(Start.texts(game).contains(localize(R.string.dailyChallenge)))
        assertFalse(game.findViewById<View>(R.id.lifeline5050Button).isClickable)

        // lost: the retry for a video deals another challenge, from its first question
        V7Play.answer(game, false)
        val fail = V7Play.screen<FailDailyBonusActivity>()
        assertTrue(Start.texts(fail).containsAll(listOf(localize(R.string.notThisTime), localize(R.string.tryAgain))))
        assertEquals(View.GONE, fail.findViewById<View>(R.id.closeButtonGreen).visibility)
        Play.clickId(fail.window.decorView, R.id.watchVideoButton)
        game = V7Play.screen<GameActivity>().also { V7Play.ready(it) }
        assertTrue(fail.isFinishing)
        assertFalse(DailyChallengeManager.canWatchVideo)
        assertEquals(listOf<Boolean>(), GameManager.answers)
        assertTrue(Start.texts(game).contains(localize(R.string.dailyChallenge)))

        // won: 100 gold bars
        val gold = App.user.goldBars
        V7Play.answer(game, true)
        Play.until("the challenge won") { Play.dialog<DailyChallengeWinDialog>() != null }
        Play.idle(3000)
        assertEquals(gold + 100, App.user.goldBars)

        // Play, in the same process: a normal game
        game.finish()
        game = V7Play.newGame()
        assertFalse(Start.texts(game).contains(localize(R.string.dailyChallenge)))
        assertTrue(game.findViewById<View>(R.id.lifeline5050Button).hasOnClickListeners())
    }

    @Test
    fun aGameLostOnAQuestionWithAnExplanationShowsItWithTheRightAnswersLetter() {
        Play.start()
        // science: the bank's first questions of the category have an explanation
        val game = V7Play.rightNotAtA(V7Play.newGame(R.id.categoryScienceAndNatureImageButton))
        val explanation = game.getQuestion().explanation!!
        val letter = "ABCD"[V7Play.rightAt(game)]
        V7Play.answer(game, false)
        Play.clickId(Play.dialog<WatchVideoDialog>()!!.window!!.decorView, R.id.closeButton)
        Play.until("the explanation") { Play.dialog<ExplanationDialog>() != null }
        assertTrue(Play.dialogTexts().contains(explanation))
        assertEquals("$letter:", Play.dialog<ExplanationDialog>()!!.findViewById<TextView>(R.id.answerALabelTextView).text.toString())
    }

    @Test
    fun reviewAPlayedQuestionLikeItAndReportAnother() {
        Play.start()
        var game = V7Play.newGame()
        val first = game.getQuestion()
        game = V7Play.nextQuestion(V7Play.answer(game, true))
        val second = game.getQuestion()
        V7Play.answer(game, false)
        Play.clickId(Play.dialog<WatchVideoDialog>()!!.window!!.decorView, R.id.closeButton)
        V7Play.screen<FinalActivity>()

        val review = Start.open(Intent(RuntimeEnvironment.getApplication(), ReviewQuestionsActivity::class.java))
        Play.idle(500)
        assertEquals("1/2", review.findViewById<TextView>(R.id.questionNumberTextView).text.toString())
        assertTrue(Start.texts(review).contains(first.question))

        // a like, kept with the bank's ratings for this player
        Play.clickId(review.window.decorView, R.id.likeButton)
        assertEquals(true, QuestionRating.getForQuestion(first.originalId, BankPreferences.getUserId())!!.isLike)

        // the second question, reported: an empty report is refused on the spot
        Play.clickId(review.window.decorView, R.id.nextQuestionImageButton)
        Play.idle(1000)
        assertEquals("2/2", review.findViewById<TextView>(R.id.questionNumberTextView).text.toString())
        Play.clickId(review.window.decorView, R.id.reportQuestionButton)
        val report = Start.open(Start.next())
        assertTrue(report is ReportQuestionsActivity)
        val reports = GameServerStandIn.reports.size
        Play.clickId(report.window.decorView, LibR.id.sendButton)
        Play.idle(500)
        assertTrue(Play.dialogTexts().contains("Tell us what is wrong with the question (at least 10 characters)."))
        Play.click("OK")
        assertEquals(reports, GameServerStandIn.reports.size)

        report.findViewById<EditText>(LibR.id.correctionEditText).setText("The answer has a spelling mistake")
        Play.clickId(report.window.decorView, LibR.id.spellingErrorCheckbox)
        Play.clickId(report.window.decorView, LibR.id.sendButton)
        Play.until("the report is sent") { report.isFinishing }
        assertEquals(second.originalId, GameServerStandIn.reports.last().get("questionId").asLong)
    }
}

/** v7's game as a player plays it: its screens opened as the program opens them. Not a test itself. */
object V7Play {
    private val app get() = RuntimeEnvironment.getApplication()

    /** v7's home screen, opened by its intent. */
    fun home(): MainActivity = Start.open(Intent(app, MainActivity::class.java)) as MainActivity

    /** A classic game (or one of a category): the home screen's Play, the mode, then the game screen the dealt questions open. */
    fun newGame(categoryButton: Int? = null): GameActivity {
        val home = home()
        Play.clickId(home.window.decorView, R.id.playButton)
        Play.clickId(Play.dialogs()[0].window!!.decorView, if (categoryButton == null) R.id.gameModeNormalImageButton else R.id.gameModeCategoriesImageButton)
        if (categoryButton != null) Play.clickId(Play.dialogs()[0].window!!.decorView, categoryButton)
        return screen<GameActivity>().also { ready(it) }
    }

    fun ready(game: GameActivity) = Play.until("the answers can be tapped") { game.isGameUserInteractionOn && answers(game).all { it.isEnabled } }

    /** The answers still offered. */
    fun answers(game: Activity): List<TextView> =
        listOf(R.id.answerATextView, R.id.answerBTextView, R.id.answerCTextView, R.id.answerDTextView)
            .map { game.findViewById<TextView>(it) }.filter { (it.parent as View).visibility == View.VISIBLE }

    /** Where the right answer is shown (0: A). */
    fun rightAt(game: GameActivity) = answers(game).indexOfFirst { it.text.toString() == game.getQuestion().correctAnswer }

    /** Plays on, answering right, to a question (of the first five) whose right answer is not shown at A. */
    fun rightNotAtA(game: GameActivity): GameActivity {
        var shown = game
        repeat(4) { if (rightAt(shown) == 0) shown = nextQuestion(answer(shown, true)) }
        return shown
    }

    /** Taps the right answer (or a wrong one) and returns the screen that opens next (the ladder, the final screen). */
    fun answer(game: GameActivity, right: Boolean): GameActivity {
        val correct = game.getQuestion().correctAnswer
        (answers(game).first { (it.text.toString() == correct) == right }.parent as View).performClick()
        Play.idle(1000)
        return game
    }

    /** From the ladder (after a right answer) to the next question. */
    fun nextQuestion(game: GameActivity): GameActivity {
        val ladder = screen<LevelsActivity>()
        assertTrue(Start.texts(ladder).any { it.contains(formatPoints(GameManager.getScore(), true)) })
        Play.clickId(ladder.window.decorView, R.id.continueButton)
        return (Start.open(Start.next()) as GameActivity).also { ready(it) }
    }

    /** The next screen the program opens; an explanation shown as a game ends is read and closed on the way. */
    inline fun <reified T : Activity> screen(): T {
        Play.until("the next screen", 20000) {
            Play.dialog<ExplanationDialog>()?.let { Play.clickId(it.window!!.decorView, R.id.closeButton) }
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
        }
        val intent = Start.next()
        assertEquals(T::class.java.name, intent.component!!.className)
        return (Start.open(intent) as T).also { Play.idle(1000) }
    }
}
