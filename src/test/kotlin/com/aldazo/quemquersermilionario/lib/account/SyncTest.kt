package com.aldazo.quemquersermilionario.lib.account

import android.content.Intent
import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.ReviewQuestionsActivity
import com.aldazo.quemquersermilionario.lib.account.Drive.click
import com.aldazo.quemquersermilionario.lib.account.Drive.open
import com.aldazo.quemquersermilionario.lib.account.Drive.popupSaying
import com.aldazo.quemquersermilionario.lib.account.Drive.tap
import com.aldazo.quemquersermilionario.lib.account.Drive.texts
import com.aldazo.quemquersermilionario.lib.account.Drive.until
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.security.WMSecurityManager
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import standin.server.GameServerStandIn

/** Games, stats and likes synced with the server; the question bank updated from it. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    @Test
    fun gamesStatsAndLikesReachTheServer() {
        val main = Start.launch()
        Drive.facebookLogin(main)
        // what other tests' games sent is not counted
        listOf(GameServerStandIn.questionStats, GameServerStandIn.likes).forEach { synchronized(GameServerStandIn) { it.clear() } }
        val key = { "en/${Drive.lastQuestionId}" }
        // the stand-in stores each request under its lock: read there, never between an entry's making and its counts
        fun <T> server(read: GameServerStandIn.() -> T) = synchronized(GameServerStandIn) { GameServerStandIn.read() }

        // a game: when its popups are closed (at once when it brings no achievement: the account may hold them from
        // other tests), the game and the answer's stats go to the server
        val finalScreen = Drive.playLostGame(main)
        Drive.closePopups { Stats.getGameTotalTemp() == 0L && server { questionStats.containsKey(key()) } }
        assertEquals(1L, Stats.getGameTotal())
        assertEquals(1L, server { questionStats[key()]!!.sum() })

        // the question is liked in the review; the next game's sync takes the like along
        click(finalScreen, R.id.reviewGameButton)
        val liked = key()
        click(open(ReviewQuestionsActivity::class.java).get(), R.id.likeButton)
        Drive.playLostGame(main)
        Drive.closePopups { Stats.getGameTotal() == 2L && Stats.getGameTotalTemp() == 0L && server { likes.containsKey(liked) } }
        assertEquals(listOf(1L, 0L), server { likes[liked]!!.toList() })

        // what the server answered is what the profile shows
        click(main, R.id.userProfileButton)
        val profile = texts(open(ProfileActivity::class.java).get().window.decorView)
        assertEquals("2", profile[profile.indexOf(app.getString(R.string.totalGames)) + 1])

        // the server down: the game's answer stays queued (its sync starts as the popups close; the marker runs
        // after it) and goes with the next game's sync
        GameServerStandIn.maintenance = true
        Drive.playLostGame(main)
        Drive.closePopups { Drive.popup() == null }
        val synced = CountDownLatch(1).also { latch -> AsyncTask.SERIAL_EXECUTOR.execute { latch.countDown() } }
        until { synced.count == 0L }
        GameServerStandIn.maintenance = false
        Drive.playLostGame(main)
        Drive.closePopups { Stats.getGameTotal() == 4L && server { questionStats.values.sumOf { it.sum() } } == 4L }
    }

    @Test
    fun questionBankUpdate() {
        val main = Start.launch()
        val settings = Drive.settings(main).get()
        val bank = File.createTempFile("bank", ".sqlite").also { File("src/main/assets/food-en.sqlite").copyTo(it, true) }
        android.database.sqlite.SQLiteDatabase.openDatabase(bank.path, null, 0).use {
            val q = JSONObject().put("orange", "Which planet is called the Red Planet?").put("apple", "Mars")
                .put("kiwi", "Venus").put("lemon", "Jupiter").put("grapes", "Saturn").put("watermelon", 160)
            it.execSQL("UPDATE food SET orange = ?", arrayOf(WMSecurityManager.encryptString2(q.toString())))
        }
        val version = PreferencesManager.getOnlineVersion()

        // none offered, then none newer: nothing is taken
        click(settings, R.id.updateQuestionsButton)
        tap(popupSaying(app.getString(R.string.noNewQuestions))[1])
        GameServerStandIn.offerBank("en", version, bank)
        click(settings, R.id.updateQuestionsButton)
        tap(popupSaying(app.getString(R.string.noNewQuestions))[1])
        assertEquals(version, PreferencesManager.getOnlineVersion())

        // a newer one: offered, downloaded, and the program starts again on the main screen
        try {
            GameServerStandIn.offerBank("en", version + 1, bank)
            click(settings, R.id.updateQuestionsButton)
            tap(popupSaying(app.getString(R.string.downloadNewQuestions))[1])
            tap(popupSaying(app.getString(R.string.updateSucess))[1])
        } finally {
            GameServerStandIn.offerBank("en", 0, bank)
        }
        assertEquals(version + 1, PreferencesManager.getOnlineVersion())
        val home = open(MainScreenActivity::class.java).get()

        // new games draw from the new bank
        click(home, R.id.newGameButton)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.gameModeNormalImageButton).performClick()
        ShadowChoreographer.setPaused(true)
        assertTrue(texts(open(QuestionActivity::class.java).get().window.decorView).contains("Which planet is called the Red Planet?"))
    }
}
