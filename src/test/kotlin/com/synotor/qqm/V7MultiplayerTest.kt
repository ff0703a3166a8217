package com.synotor.qqm

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.lib.social.Social
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.parse.Parse
import com.parse.ParseObject
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.supers.App
import com.synotor.qqm.views.dialogs.WatchVideoDialog
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize
import standin.server.GameServerStandIn

/** v7's friend challenge, head-to-head history, a multiplayer result and chat, opened by their intents after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7MultiplayerTest {
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * What the program's start does once a process, done again for this test's application (the
     * statics outlive it): Parse gets the application, v7's start opens the question database.
     */
    @Before
    fun start() {
        Parse.initialize(Parse.Configuration.Builder(app).build())
        App.DB()
    }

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
    fun aFriendIsChallengedTheTurnPlayedAndOnceTheyHaveAnsweredTheResultAndSummaryShowTheWinner() {
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        val anaId = twoPlayers(ana, bob)
        // Bob follows Ana: she is among his friends; the multiplayer button's mode, then the opponent screen
        synchronized(GameServerStandIn) { GameServerStandIn.accounts.values.first { it.name == bob }.follows.add(anaId) }
        val home = V7Play.home()
        Social.clickId(home.window.decorView, R.id.multiplayerButton)
        Social.clickId(Social.dialogs()[0].window!!.decorView, R.id.categoryHistoryImageButton)
        val select = Start.open(Start.next())
        Social.clickId(select.window.decorView, R.id.searchOpponentButton)
        Social.until("Ana among the friends") { Social.dialogTexts().contains(ana) }
        Social.click("Play")

        // the versus screen, then the game, with the 15 questions the server dealt, easiest first
        val versus = V7Play.screen<VersusActivity>()
        assertTrue(Start.texts(versus).containsAll(listOf(bob, ana)))
        var game = V7Play.screen<GameActivity>().also { V7Play.ready(it) }
        val dealt = GameManager.getCurrentGame().questionsArray
        assertEquals(15, dealt.size)
        assertEquals(dealt.map { it.difficulty }.sorted(), dealt.map { it.difficulty })
        assertEquals(dealt[0].question, game.getQuestion().question)
        game = V7Play.nextQuestion(V7Play.answer(game, true))
        V7Play.answer(game, false)
        Play.dialog<WatchVideoDialog>()?.let { Play.clickId(it.window!!.decorView, R.id.closeButton) }

        // Bob's result screen waits for Ana; her turn, on her device: two right answers, and the game ends
        val result = V7Play.screen<FinalScreenMultiPlayerActivity>()
        assertTrue(Start.texts(result).contains(localize(R.string.waitingForOpponent)))
        val hers = ParseObject.createWithoutData(UserGame::class.java, GameManager.getCurrentGame().id).fetch<UserGame>()
        assertTrue(hers.getBoolean("player1Ended"))
        hers.put("player2Answers", JSONArray(listOf(0, 0, 1)))
        hers.put("player2Scores", JSONArray(listOf(100L, 200L)))
        hers.put("player2Ended", true)
        hers.status = "ended"
        hers.saveGame()

        // the screen's poll reads Ana's answers: Ana won; then the game's summary as the list of
        // games hands it on, read from the server
        Social.until("the result") { result.findViewById<TextView>(R.id.gameResultTextView).text.toString() == "Defeat" }
        assertTrue(Start.texts(result).containsAll(listOf(bob, formatPoints(100, true), ana, formatPoints(200, true))))
        GameSummaryActivity.game = ParseObject.createWithoutData(UserGame::class.java, hers.id).fetch()
        val summary = Start.open(Intent(app, GameSummaryActivity::class.java))
        Social.idle(3000)
        assertTrue(Start.texts(summary).containsAll(listOf("Defeat", bob, formatPoints(100, true), ana, formatPoints(200, true))))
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

        // Play: a category, then the opponent screen
        Social.clickId(screen.window.decorView, R.id.playButton)
        Social.clickId(Social.dialogs()[0].window!!.decorView, R.id.categoryHistoryImageButton)
        assertEquals(MultiPlayerSelectTypeActivity::class.java.name, Start.next().component!!.className)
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
