package com.synotor.qqm.managers.parse

import com.parse.ParseClassName
import com.parse.ParseObject
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.supers.App

import org.json.JSONArray
import org.json.JSONObject

import java.security.MessageDigest

import pt.synotor.walkmebase.managers.PreferencesManager

/**
 * A game of two players (or of one, "local") on the Parse server: its questions, and each
 * player's answers (index in the question's original answers, 0 the right one, -1 none), scores
 * and times, under "player1…" and "player2…".
 */
@ParseClassName("UserGame")
class UserGame : ParseObject() {

    companion object {
        /** The same questions in the same language give the same checksum. */
        fun checksumForLanguageAndQuestions(questions: List<Question>): String {
            val text = PreferencesManager.getLanguageShort() + questions.joinToString(",") { "${it.db}:${it.originalId}" }
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }

    val id: String
        get() = objectId ?: ""

    /** The player who made the game (player 1). */
    var userId: Long
        get() = getLong("player1Id")
        set(value) = put("player1Id", value)

    /** "waiting", "in_progress", "ended" or "cancelled". */
    var status: String
        get() = getString("status") ?: ""
        set(value) = put("status", value)

    /** "random", "friend" or "local". */
    var type: String
        get() = getString("type") ?: ""
        set(value) = put("type", value)

    var checksum: String
        get() = getString("checksum") ?: ""
        set(value) = put("checksum", value)

    val amPlayer1: Boolean
        get() = getLong("player1Id") == App.user.id

    val opponentId: Long
        get() = getLong(if (amPlayer1) "player2Id" else "player1Id")

    private val mySlot: String
        get() = if (amPlayer1) "player1" else "player2"

    private val opponentSlot: String
        get() = if (amPlayer1) "player2" else "player1"

    /** The player, and the other player as the game names them. */
    val me: User
        get() = App.user

    private var _opponent: User? = null

    val opponent: User
        get() {
            if (_opponent?.id != opponentId) _opponent = User().also {
                it.id = opponentId
                it.name = getString(opponentSlot + "Name") ?: ""
                it.setPhotoFromServer(getString(opponentSlot + "Photo") ?: "")
            }
            return _opponent!!
        }

    /** A player's score: the prize of their best right answer. */
    val myScore: Long
        get() = myScoreList.maxOrNull() ?: 0L

    val opponentScore: Long
        get() = list(opponentSlot + "Scores") { a, i -> a.getLong(i) }.maxOrNull() ?: 0L

    /** Ended (or cancelled) and not yet shown to the player. */
    val isNew: Boolean
        get() = !getBoolean(mySlot + "Seen")

    /** The player has had the gold of this game. */
    val didReceiveGold: Boolean
        get() = getBoolean(mySlot + "ReceivedGold")

    fun receivedGold() {
        put(mySlot + "ReceivedGold", true)
        saveGame()
    }

    fun didSeeGame() {
        put(mySlot + "Seen", true)
        saveGame()
    }

    /** The categories of the questions, as a list of ids (it may be stored as its JSON text). */
    val categories: JSONArray
        get() = when (val c = get("categories")) {
            is String -> JSONArray(c)
            else -> getJSONArray("categories") ?: JSONArray()
        }

    val questionsArray: List<Question>
        get() = (getJSONArray("questions") ?: JSONArray()).let { a ->
            (0 until a.length()).map { i ->
                val q = a.getJSONObject(i)
                Question().apply {
                    id = q.getLong("id")
                    originalId = q.getLong("originalId")
                    db = q.getString("db")
                    question = q.getString("question")
                    originalAnswers = (0 until 4).map { q.getJSONArray("answers").getString(it) }
                    category = q.getLong("category")
                    realCategory = q.getLong("realCategory")
                    difficulty = q.getInt("difficulty")
                }
            }
        }

    val myAnswers: MutableList<Int>
        get() = list(mySlot + "Answers") { a, i -> a.getInt(i) }

    val myTimes: MutableList<Float>
        get() = list(mySlot + "Times") { a, i -> a.getDouble(i).toFloat() }

    val myScoreList: List<Long>
        get() = list(mySlot + "Scores") { a, i -> a.getLong(i) }

    val opponentAnswers: List<Int>
        get() = list(opponentSlot + "Answers") { a, i -> a.getInt(i) }

    private fun <T> list(key: String, item: (JSONArray, Int) -> T): MutableList<T> {
        val a = getJSONArray(key) ?: JSONArray()
        return (0 until a.length()).mapTo(ArrayList()) { item(a, it) }
    }

    fun setUser1(user: User) {
        put("player1Id", user.id)
        put("player1Name", user.name)
    }

    fun setLanguage(language: String) = put("language", language)

    fun addQuestion(question: Question) {
        add("questions", JSONObject().put("id", question.id).put("originalId", question.originalId).put("db", question.db)
            .put("question", question.question).put("answers", JSONArray(question.originalAnswers))
            .put("category", question.category).put("realCategory", question.realCategory).put("difficulty", question.difficulty))
    }

    /** The player's answers so far, with what was used to play them. */
    fun updateGameScores(scores: List<Long>, times: List<Float>, answers: List<Int>, hasInternet: Boolean, lifelines: Int, video: Boolean) {
        put(mySlot + "Scores", JSONArray(scores))
        put(mySlot + "Times", JSONArray(times))
        put(mySlot + "Answers", JSONArray(answers))
        updateDBGame(false, hasInternet, lifelines, video)
        saveGame()
    }

    /** The player has played all the game: it ends once the other player has too. */
    fun endGame(hasInternet: Boolean, lifelines: Int, video: Boolean) {
        put(mySlot + "Ended", true)
        if (type == "local" || getBoolean(opponentSlot + "Ended")) status = "ended"
        updateDBGame(false, hasInternet, lifelines, video)
        saveGame()
    }

    fun saveGame() = saveInBackground()

    /** This device's record of the game (made on first use). */
    fun getDbGame(): Game = Game.forParseGame(id)

    /** The record gets the player's answers so far and how they were played; sent: the server has it. */
    fun updateDBGame(sent: Boolean, hasInternet: Boolean, lifelines: Int, video: Boolean) {
        val game = getDbGame()
        game.status = if (getBoolean(mySlot + "Ended")) "ended" else status
        game.sent = sent
        game.data = JSONObject().put("answers", JSONArray(myAnswers)).put("scores", JSONArray(myScoreList))
            .put("internet", hasInternet).put("lifelines", lifelines).put("video", video).toString()
        game.save()
    }
}
