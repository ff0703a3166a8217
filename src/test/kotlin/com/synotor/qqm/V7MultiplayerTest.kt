package com.synotor.qqm

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.social.Social
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.supers.App
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.utils.formatPoints
import standin.server.GameServerStandIn

/** Issue 21: v7's head-to-head history, a multiplayer result and chat, opened by their intents after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7MultiplayerTest {
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    private val app get() = RuntimeEnvironment.getApplication()

    /** Ana signs up on this device, then Bob, who plays; Ana's account id. */
    private fun twoPlayers(ana: String, bob: String): Long {
        val main = Social.start()
        Social.signUp(main, ana)
        Social.logOut(main)
        Social.signUp(main, bob)
        return synchronized(GameServerStandIn) { GameServerStandIn.accounts.values.first { it.name == ana }.id }
    }

    /** Bob challenges Ana and plays his turn (three right answers, then a wrong one), then Ana hers (one right). */
    private fun endedGame(anaId: Long): UserGame {
        var game: UserGame? = null
        ParseManager.challengeUser(anaId) { _, g -> game = g }
        Social.until("the game made") { game != null }
        game!!.updateGameScores(listOf(100L, 200L, 300L), listOf(5f, 5f, 5f, 5f), listOf(0, 0, 0, 2), true, 0, false)
        game!!.endGame(true, 0, false)
        assertEquals("waiting", game!!.status)
        // Ana's turn, on her device: the game ends
        game!!.put("player2Answers", JSONArray(listOf(0, 1)))
        game!!.put("player2Scores", JSONArray(listOf(100L)))
        game!!.put("player2Ended", true)
        game!!.status = "ended"
        game!!.saveGame()
        return game!!
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone's screen, where the graph has room
    fun theHistoryShowsTheGamesPlayedAgainstAnotherPlayer() {
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        val anaId = twoPlayers(ana, bob)
        endedGame(anaId)
        ParseManager.historyForUser(anaId) { ok, history -> if (ok) HistoryActivity.history = history }
        Social.until("the history read") { HistoryActivity.history?.opponent?.id == anaId }
        val screen = Start.open(Intent(app, HistoryActivity::class.java)) as HistoryActivity
        val shown = Start.texts(screen)
        // the players and their points, the wins, draws and defeats, then the totals: Bob's, which, Ana's
        assertEquals(listOf("Summary", bob, formatPoints(300, true), ana, formatPoints(100, true), "Wins: 1", "Draws: 0", "Defeats: 0",
            "Statistics", formatPoints(300, true), "Best game", formatPoints(100, true), "1", "Total games", "1",
            "3", "Correct answers", "1", "1", "Wrong answers", "1", "Play"), shown)
        // the graph grows to the share of each: all wins
        // the graph grows to each one's share: all wins
        Social.idle(2000)
        assertEquals(listOf(1f, 0f, 0f), screen.binding.winsDefeatGraphics.run { listOf(_progress1, _progress2, _progress3) })
    }

    @Test
    fun theResultScreenAndTheSummaryShowTheWinnerAndGiveTheGoldOnce() {
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        val game = endedGame(twoPlayers(ana, bob))
        val gold = App.user.goldBars
        FinalScreenMultiPlayerActivity.game = game
        val result = Start.open(Intent(app, FinalScreenMultiPlayerActivity::class.java))
        Social.idle(3000)
        // the result and both players come in, with what each scored, and the gold won
        val shown = listOf(R.id.gameResultTextView, R.id.player1NameTextView, R.id.player1TotalPointsTextView, R.id.player2NameTextView,
            R.id.player2TotalPointsTextView, R.id.player1GoldWonTextView).map { result.findViewById<TextView>(it) }
        assertEquals(listOf("Victory", bob, formatPoints(300, true), ana, formatPoints(100, true), "+40"), shown.map { it.text.toString() })
        assertTrue(shown.all { it.isShown && it.alpha == 1f && (it.parent as View).alpha == 1f })
        assertEquals(gold + 40, App.user.goldBars)
        assertTrue(!game.isNew)

        // the game's summary: the same result, and its gold, already given, is not given again
        GameSummaryActivity.game = game
        val summary = Start.open(Intent(app, GameSummaryActivity::class.java))
        Social.idle(5000)
        assertTrue(Start.texts(summary).containsAll(listOf("Victory", bob, formatPoints(300, true), ana, formatPoints(100, true), "+40")))
        assertEquals(gold + 40, App.user.goldBars)
        assertTrue(game.didReceiveGold)
    }

    @Test
    fun aMessageSentToAnotherPlayerShowsInTheChatList() {
        val ana = Social.name("Ana")
        val anaId = twoPlayers(ana, Social.name("Bob"))
        ChatActivity.setUser(User().apply { id = anaId; name = ana })
        val chat = Start.open(Intent(app, ChatActivity::class.java))
        val field = chat.findViewById<EditText>(R.id.messageEditText)
        // a blank message is not sent
        field.setText("  ")
        Social.clickId(chat.window.decorView, R.id.sendButton)
        field.setText("Hello $ana")
        Social.clickId(chat.window.decorView, R.id.sendButton)
        Social.until("the message shown") { Start.texts(chat).contains("Hello $ana") }
        assertEquals(listOf(ana, "Hello $ana", "Send"), Start.texts(chat))
        assertEquals("", field.text.toString())
        chat.finish()

        val chats = Start.open(Intent(app, ChatListActivity::class.java))
        Social.until("the conversation listed") { Start.texts(chats).contains(ana) }
        assertEquals(listOf("Chats", ana, "Hello $ana"), Start.texts(chats))
    }
}
