package com.aldazo.quemquersermilionario.game

import com.aldazo.quemquersermilionario.lib.FinalScreenActivity
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.run.Start
import org.robolectric.Shadows.shadowOf
import com.aldazo.quemquersermilionario.lib.popup.AchievementDialog
import com.aldazo.quemquersermilionario.lib.popup.BuyExtraLifelinesDialog
import com.aldazo.quemquersermilionario.lib.popup.LastChanceDialog
import com.aldazo.quemquersermilionario.lib.popup.LevelUpDialog
import com.aldazo.quemquersermilionario.lib.popup.LifelineAudienceDialog
import com.aldazo.quemquersermilionario.lib.popup.LifelinePhoneDialog
import com.aldazo.quemquersermilionario.lib.popup.RateGameDialog
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Single-player games from the main screen's "New game" to the final screen. */
@RunWith(RobolectricTestRunner::class)
class SinglePlayerGameTest {
    @get:Rule val windows = Play.shownWindows()

    @Test
    fun classicGameLostOnAWrongAnswerAfterTwoLifelines() {
        val main = Play.start()
        PreferencesManager.saveValue("user_prefs_number_of_games", 29) // the rate prompt comes at the 30th game
        val q = Play.newGame(main, R.id.gameModeNormalImageButton)
        assertTrue(q is QuestionActivity)
        assertEquals(1, Game.question().difficulty)
        assertEquals(4, Game.answers(q).size)

        // 50:50: two answers go, the right one stays
        Game.lifeline(q, R.id.lifeline5050ImageButton)
        assertEquals(2, Game.answers(q).size)
        assertTrue(Game.answers(q).any { Game.question().isCorrectAnswer(it.text.toString()) })
        // the audience: one bar per answer left, 100 % in all, the most for the right one at level 1
        Game.lifeline(q, R.id.lifelineAudienceImageButton)
        val bars = Play.texts(Play.dialog<LifelineAudienceDialog>()!!.window!!.decorView).filter { it.endsWith("%") }
        assertEquals(2, bars.size)
        assertEquals(100, bars.sumOf { it.dropLast(1).toInt() })
        Play.click("Close")

        Game.answer(q, true)
        Game.nextQuestion(q)
        assertEquals(100L, GameManager.currentScore)
        Game.playTo(q, 5)
        assertEquals(1000L, GameManager.currentScore)
        assertEquals(2, Game.question().difficulty)

        // 50:50 again: used once already, so it asks for an extra lifeline
        Game.lifeline(q, R.id.lifeline5050ImageButton)
        val buy = Play.dialog<BuyExtraLifelinesDialog>()!!.window!!.decorView
        Play.clickId(buy, LiteR.id.pack1LinearLayout) // billing answers unpaid: nothing given
        Play.idle(1000)
        assertEquals(0L, LifelineManager.getExtraLifelines())
        Play.clickId(buy, LiteR.id.extraLifelineVideo) // the video is watched: one given
        Play.idle(1000)
        assertEquals(1L, LifelineManager.getExtraLifelines())
        Play.clickId(buy, LiteR.id.backImageButton)
        Play.until("the offer closes") { Play.dialog<BuyExtraLifelinesDialog>() == null }
        Game.lifeline(q, R.id.lifeline5050ImageButton)
        assertEquals(0L, LifelineManager.getExtraLifelines())
        assertEquals(2, Game.answers(q).size)

        // wrong: the last chance (a video) gives another question of the same level, once a game
        Game.answer(q, false)
        Play.until("last chance") { Play.dialog<LastChanceDialog>() != null }
        val missed = Game.question()
        Play.clickId(Play.dialog<LastChanceDialog>()!!.window!!.decorView, LiteR.id.videoButtonLinearLayout)
        Play.idle(3000)
        assertEquals(5, GameManager.currentQuestionIndex)
        assertNotEquals(missed.id, Game.question().id)
        assertEquals(4, Game.answers(q).filter { it.isEnabled }.size)
        Game.answer(q, false)
        Play.idle(1500)
        assertEquals(null, Play.dialog<LastChanceDialog>())
        val end = Game.nextScreen()
        assertTrue(end is FinalScreenActivity)
        assertEquals(1000L, GameManager.currentScore)
        assertEquals(1000L, PreferencesManager.getUserScore())
        assertEquals(1L, Stats.getGameTotal())
        assertEquals(1, App.DB().allGames.size)
        // no level up for 1000 points; no new achievement; the 30th game brings the rate prompt
        Play.until("rate prompt") { Play.dialog<RateGameDialog>() != null }
        assertTrue(Play.texts(end.window.decorView).containsAll(listOf("View game", "Play")))
    }

    @Test
    fun classicGameWalkedAwayAfterTwoLifelinesKeepsItsMoney() {
        val main = Play.start()
        val q = Play.newGame(main, R.id.gameModeNormalImageButton)
        Game.answer(q, true)
        Game.nextQuestion(q)

        // the phone names the letter of the right answer (all four shown)
        Game.lifeline(q, R.id.lifelinePhoneImageButton)
        val letter = "ABCD"[Game.answers(q).indexOfFirst { Game.question().isCorrectAnswer(it.text.toString()) }]
        assertTrue(Play.texts(Play.dialog<LifelinePhoneDialog>()!!.window!!.decorView).any { it.contains("answer is $letter") })
        Play.click("OK")
        // switch: another question of the same level
        val before = Game.question()
        Game.lifeline(q, R.id.lifelineChangeImageButton)
        Play.idle(1000)
        assertNotEquals(before.id, Game.question().id)
        assertEquals(before.difficulty, Game.question().difficulty)
        assertEquals(Game.question().question, q.findViewById<android.widget.TextView>(R.id.questionTextView).text.toString())

        Game.playTo(q, 10)
        assertEquals(2, Game.milestones) // the level-reached dialog at 1000 and at 32000
        assertEquals(32000L, GameManager.currentScore)
        Play.clickId(q.window.decorView, R.id.icn_arrowRight)
        Play.click("Yes")
        val end = Game.nextScreen()
        assertTrue(end is FinalScreenActivity)
        assertEquals(32000L, GameManager.currentScore)
        assertEquals(32000L, PreferencesManager.getUserScore())
        // 32000 points and one game (1000) reach level 3
        Play.until("level up") { Play.dialog<LevelUpDialog>() != null }
        assertEquals(3L, Stats.getCurrentLevel())

        // share (the multiplayer result's button calls it): the picture goes out through the app's provider
        // once the player allows the storage permission the screen asks for
        val picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)
        (end as FinalScreenActivity).doButtonShare(picture)
        val asked = shadowOf(end).lastRequestedPermission
        assertEquals(5, asked.requestCode)
        shadowOf(end.application).grantPermissions(*asked.requestedPermissions)
        end.onRequestPermissionsResult(5, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = Start.next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.aldazo.quemquersermilionario.millonario.lite.provider", uri.authority)
        assertTrue(java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!).length() > 0)
    }

    @Test
    fun categoryGameDrawsItsCategoryUpToTheMillion() {
        val main = Play.start()
        val q = Play.newGame(main, R.id.gameModeCategoriesImageButton, LiteR.id.categoryHistoryImageButton)
        val played = ArrayList<Long>()
        while (true) {
            val question = Game.question()
            assertEquals(3, question.category)
            assertEquals(GameManager.currentQuestionIndex / 3 + 1, question.difficulty)
            played.add(question.id)
            if (GameManager.currentQuestionIndex == 14) break
            Game.answer(q, true)
            Game.nextQuestion(q)
        }
        assertEquals(15, played.distinct().size)
        Game.answer(q, true)
        val end = Game.nextScreen()
        assertTrue(end is FinalScreenActivity)
        assertEquals(FinalScreenActivity.FinalScreenType.FinalScreenGameResultWinner, FinalScreenActivity.viewType)
        assertEquals(1000000L, PreferencesManager.getUserScore())
        assertEquals(1L, PreferencesManager.getUserWonOneMillion())
        // the level up first, then the achievements it reached (a first million)
        Play.until("level up") { Play.dialog<LevelUpDialog>() != null }
        Play.clickId(Play.dialog<LevelUpDialog>()!!.window!!.decorView, android.R.id.content)
        Play.until("achievement") { Play.dialog<AchievementDialog>() != null }
        val held = PreferencesManager.getUserAchievements()!!.let { a -> (0 until a.length()).map { a.getInt(it) } }
        assertEquals(held.distinct(), held)
    }

    @Test
    fun timeTrialGameEndsWhenTheTimeRunsOut() {
        val main = Play.start()
        val q = Play.newGame(main, R.id.gameModeTimeTrialImageButton)
        assertTrue(GameManager.isTimeTrial)
        assertEquals(View.VISIBLE, q.findViewById<View>(R.id.timeTrialContainerLayout).visibility)
        Game.answer(q, true)
        Game.nextQuestion(q)
        val used = GameManager.currentTime
        assertTrue(used > 0)

        // no answer to the second question: the 20 s run out and the game ends on its level's money
        val end = Game.nextScreen(40000)
        assertTrue(end is FinalScreenActivity)
        assertEquals(100L, GameManager.currentScore)
        assertEquals(View.VISIBLE, end.findViewById<View>(R.id.timeTrialContainerLayout).visibility)
        // the time-trial record: one level in the time the first answer took
        assertEquals(1L, PreferencesManager.getUserTimeBestScore())
        assertEquals(used, PreferencesManager.getUserTime())
        // once the pop-ups are closed, the level's animation plays (Lottie loads it in the background)
        val animation = end.findViewById<LottieAnimationView>(R.id.finalScreenAnimationView)
        Play.until("the level's animation") {
            Play.dialogs().firstOrNull()?.findViewById<View>(android.R.id.content)?.performClick()
            animation.isAnimating
        }
    }
}
