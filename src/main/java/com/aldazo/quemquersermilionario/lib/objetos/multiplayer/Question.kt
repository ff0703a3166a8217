/*
 * Holds one quiz question with a correct answer and three wrong ones, and tracks which answers
 * each player chose in a two-player game. Instances come only from the companion factories, either
 * from a database cursor row or from a JSON object shaped like the output of toJSON. getAnswers
 * shuffles the four texts once and keeps a snapshot in originalAnswers. Hiding removes wrong
 * answers from the live list but leaves the snapshot alone, so positions read against the snapshot
 * stay stable. Player choices are stored in a fixed order (0 is the correct answer, 1 to 3 are the
 * wrong ones), so the stored value does not depend on either device's shuffle.
 */
package com.aldazo.quemquersermilionario.lib.objetos.multiplayer

import android.database.Cursor
import com.crashlytics.android.Crashlytics
import com.aldazo.quemquersermilionario.lib.db.DB
import com.aldazo.quemquersermilionario.lib.objetos.QuestionInterface
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.synotor.security.WMSecurityManager
import java.util.Random
import org.json.JSONObject
import org.json.JSONStringer
import pt.synotor.api.models.IQuestionAPI

class Question private constructor() : QuestionInterface, IQuestionAPI {
    override var version: Long = 0

    lateinit var question: String
    lateinit var correctAnswer: String
    lateinit var wrongAnswer1: String
    lateinit var wrongAnswer2: String
    lateinit var wrongAnswer3: String
    var difficulty: Int = 0
    var category: Int = 0
    var mpId: Long = 0
    /**
     * Answer indices use the fixed order from getIndexForAnswer(Int), not shuffled positions. A
     * value of -1 means no answer has been recorded.
     */
    var player1AnswerIndex: Int = -1
    var player2AnswerIndex: Int = -1
    var hasPlayer1: Boolean = false
    var hasPlayer2: Boolean = false

    private var correctAnswerIndex = -1
    /**
     * Null until the first getAnswers call. This list shrinks as wrong answers are hidden, while
     * originalAnswers keeps all four entries in shuffled order.
     */
    private var answers: ArrayList<String>? = null
    private var originalAnswers: ArrayList<String>? = null
    private var isWrongAnswer1Visible = true
    private var isWrongAnswer2Visible = true
    private var isWrongAnswer3Visible = true
    var isSwitchQuestion = false
    var isMultiplayer = false
    var amPlayer1 = true
    private var isLast = false
    var isLoaded = false

    override var id: Long = 0
    override val db: String? get() = PreferencesManager.getLanguageShort()

    /**
     * Requires getAnswers to have run, because originalAnswers!! throws otherwise. If no entry
     * matches, whatever value correctAnswerIndex last held is returned.
     */
    val originalCorrectAnswerIndex: Int
        get() {
            for (i in originalAnswers!!.indices) {
                val a = originalAnswers!![i]

                if (a.equals(correctAnswer, ignoreCase = true)) {
                    correctAnswerIndex = i
                    break
                }
            }
            return correctAnswerIndex
        }

    fun setLast(isLast: Boolean) {
        this.isLast = isLast
    }

    fun toJSON(): JSONObject? {
        try {
            val stringer = JSONStringer()
            stringer.`object`()
                    .key("id").value(id)
                    .key("category").value(category)
                    .key("question").value(question)
                    .key("correctAnswer").value(correctAnswer)
                    .key("wrongAnswer1").value(wrongAnswer1)
                    .key("wrongAnswer2").value(wrongAnswer2)
                    .key("wrongAnswer3").value(wrongAnswer3)
                    .key("difficulty").value(difficulty)
                    .key("version").value(version)
            // Player answers are written only once set, and initFromJSONObject sets hasPlayer1 or
            // hasPlayer2 only when the matching key is present.
            if (hasPlayer1) {
                stringer.key("player1Answer").value(player1AnswerIndex)
            }
            if (hasPlayer2) {
                stringer.key("player2Answer").value(player2AnswerIndex)
            }
            stringer.endObject()
            return JSONObject(stringer.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Builds the list once by drawing random entries from a four-item pool until it is empty. For
     * example, draws of 2, 0, 1, 0 from the shrinking pool give wrongAnswer2, correctAnswer,
     * wrongAnswer3, wrongAnswer1, and correctAnswerIndex becomes 1. Later calls return the same
     * list, including any removals made by hideAnswer.
     */
    fun getAnswers(): ArrayList<String> {
        if (answers == null) {
            answers = ArrayList()

            val shuffleAnswers = ArrayList<String>()
            shuffleAnswers.add(correctAnswer)
            shuffleAnswers.add(wrongAnswer1)
            shuffleAnswers.add(wrongAnswer2)
            shuffleAnswers.add(wrongAnswer3)

            var n = 0
            val generator = Random()
            generator.setSeed(System.currentTimeMillis())

            while (shuffleAnswers.size > 0) {
                val shuffleIndex = generator.nextInt(shuffleAnswers.size)

                val text = shuffleAnswers[shuffleIndex]

                if (text.equals(correctAnswer, ignoreCase = true)) {
                    correctAnswerIndex = n
                }

                answers!!.add(shuffleAnswers[shuffleIndex])
                shuffleAnswers.removeAt(shuffleIndex)
                n++
            }
            // Copied before any hiding can happen, so positions in the snapshot match the original
            // shuffle.
            originalAnswers = ArrayList(answers!!)
        }
        return answers!!
    }

    fun getOriginalAnswers(): ArrayList<String>? {
        if (originalAnswers == null) {
            getAnswers()
        }

        return originalAnswers
    }


    /**
     * Searches the live list, so the index reflects removals made by hideAnswer. Requires
     * getAnswers to have run first.
     */
    fun getCorrectAnswerIndex(): Int {
        for (i in answers!!.indices) {
            val a = answers!![i]

            if (a.equals(correctAnswer, ignoreCase = true)) {
                correctAnswerIndex = i
                break
            }
        }
        return correctAnswerIndex
    }

    fun isCorrectAnswer(answer: String): Boolean {
        return answer.equals(correctAnswer, ignoreCase = true)
    }


    /**
     * Only the first case-insensitive match is passed on. The private overload then ignores the
     * correct answer, so that text is never removed.
     */
    fun hideAnswer(answer: String) {
        for (i in answers!!.indices) {
            if (answers!![i].equals(answer, ignoreCase = true)) {
                hideAnswer(i)
                break
            }
        }
    }

    private fun hideAnswer(i: Int) {
        // An out-of-range position is ignored.
        if (answers!!.size <= i) {
            return
        }

        if (answers!![i].equals(wrongAnswer1, ignoreCase = true)) {
            isWrongAnswer1Visible = false
            answers!!.removeAt(i)
        } else if (answers!![i].equals(wrongAnswer2, ignoreCase = true)) {
            isWrongAnswer2Visible = false
            answers!!.removeAt(i)
        } else if (answers!![i].equals(wrongAnswer3, ignoreCase = true)) {
            isWrongAnswer3Visible = false
            answers!!.removeAt(i)
        }
    }

    /**
     * aw is a position in the original shuffle. It is converted to the fixed order, so the peer
     * reads the same answer whatever its own shuffle was.
     */
    fun setResult(aw: Int) {
        val t = getIndexForAnswer(aw)
        if (amPlayer1) {
            hasPlayer1 = true
            player1AnswerIndex = t
        } else {
            hasPlayer2 = true
            player2AnswerIndex = t
        }
    }

    // Maps a shuffled position to the fixed order: 0 = correct, 1..3 = wrong answers
    fun getIndexForAnswer(i: Int): Int {

        // Negative inputs pass through unchanged, so -1 still means no answer.
        if (i < 0) {
            return i
        }

        // Reads the snapshot rather than the live list, so positions stay valid after answers are
        // hidden. For example, if the snapshot is wrongAnswer2, correctAnswer, wrongAnswer3,
        // wrongAnswer1, then position 0 maps to 2.
        val answer = originalAnswers!![i]

        if (answer.equals(correctAnswer, ignoreCase = true)) {
            return 0
        }
        if (answer.equals(wrongAnswer1, ignoreCase = true)) {
            return 1
        } else if (answer.equals(wrongAnswer2, ignoreCase = true)) {
            return 2
        }

        // Any text that matches neither the correct answer nor wrong answers 1 and 2 falls through
        // to 3.
        return 3
    }

    /**
     * Returns a position in the live list, which can be shorter than four after hiding, or -1 when
     * the text is absent.
     */
    fun getIndexForAnswer(answer: String): Int {
        var i = 0
        for (a in answers!!) {
            if (a.equals(answer, ignoreCase = true)) {
                return i
            }
            i++
        }
        return -1
    }

    /**
     * Takes a position in the original shuffle. The correct answer always counts as visible.
     */
    fun isAnswerVisible(i: Int): Boolean {
        val ti = getIndexForAnswer(i)
        return (ti == 0
                || ti == 1 && isWrongAnswer1Visible
                || ti == 2 && isWrongAnswer2Visible
                || ti == 3 && isWrongAnswer3Visible)
    }

    companion object {

        fun initWithCursor(c: Cursor, multiplayer: Boolean, isPlayer1: Boolean): Question? {
            try {
                val question = Question()
                question.id = c.getInt(c.getColumnIndex(DB.DB_ENUM.ID.toString())).toLong()
                question.mpId = question.id

                // The question column holds a string that WMSecurityManager.decryptString2 turns
                // into JSON carrying the texts and the version. Difficulty and category come from
                // plain cursor columns instead.
                val qRaw = JSONObject(WMSecurityManager.decryptString2(c.getString(c.getColumnIndex(DB.DB_ENUM.QUESTION.toString()))))

                question.question = qRaw.getString(DB.DB_ENUM.QUESTION.toString())
                question.correctAnswer = qRaw.getString(DB.DB_ENUM.ANSWER_CORRECT.toString())
                question.wrongAnswer1 = qRaw.getString(DB.DB_ENUM.ANSWER_WRONG_1.toString())
                question.wrongAnswer2 = qRaw.getString(DB.DB_ENUM.ANSWER_WRONG_2.toString())
                question.wrongAnswer3 = qRaw.getString(DB.DB_ENUM.ANSWER_WRONG_3.toString())

                question.difficulty = c.getInt(c.getColumnIndex(DB.DB_ENUM.DIFFICULTY.toString()))
                question.category = c.getInt(c.getColumnIndex(DB.DB_ENUM.CATEGORY.toString()))
                question.version = qRaw.getInt(DB.DB_ENUM.VERSION.toString()).toLong()

                question.amPlayer1 = true
                // A single-player question always counts as player 1. In multiplayer the caller's
                // isPlayer1 decides.
                question.amPlayer1 = !multiplayer || isPlayer1

                question.isMultiplayer = multiplayer

                return question
            } catch (ee: Exception) {
                ee.printStackTrace()
                try {
                    Crashlytics.log(ee.message)
                } catch (e: Exception) {
                }

                return null
            }

        }

        /**
         * Reverses toJSON and always marks the result as multiplayer and loaded. A null input, or
         * a missing required key, returns null.
         */
        fun initFromJSONObject(r: JSONObject?, amPlayer1: Boolean): Question? {

            if (r != null) {
                try {
                    val q = Question()

                    q.id = r.getLong("id")
                    q.question = r.getString("question")
                    q.category = r.getInt("category")
                    q.correctAnswer = r.getString("correctAnswer")
                    q.wrongAnswer1 = r.getString("wrongAnswer1")
                    q.wrongAnswer2 = r.getString("wrongAnswer2")
                    q.wrongAnswer3 = r.getString("wrongAnswer3")
                    q.difficulty = r.getInt("difficulty")


                    if (r.has("player1Answer")) {
                        q.player1AnswerIndex = r.getInt("player1Answer")
                        q.hasPlayer1 = true
                    }
                    if (r.has("player2Answer")) {
                        q.player2AnswerIndex = r.getInt("player2Answer")
                        q.hasPlayer2 = true
                    }

                    // Version is optional here and stays 0 when absent.
                    if (r.has("version")) {
                        q.version = r.getLong("version")
                    }

                    q.amPlayer1 = amPlayer1
                    q.isMultiplayer = true
                    q.isLoaded = true
                    return q
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return null
        }
    }

}
