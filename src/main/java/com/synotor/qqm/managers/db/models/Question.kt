package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A question of the question database. originalId is its id in the bank it came from (db), and
 * originalAnswers holds the right answer first, then the three wrong ones.
 */
@Entity(tableName = "questions")
class Question {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var originalId: Long = 0
    var version: Long = 0
    var db: String = ""
    var question: String = ""
    var originalAnswers: List<String> = ArrayList()
    var category: Long = 0
    var realCategory: Long = 0
    var subcategory: Long = 0
    var difficulty: Int = 0
    var image: String = ""
    var sampleUrl: String = ""
    var region: String = "All"
    var explanation: String? = null

    /** Marks the stand-in question that DB.question returns when the database keeps failing. */
    @Ignore
    var isNull = false

    fun setNull() {
        isNull = true
    }

    /** The answers in the order shown: dealt from originalAnswers when read empty (set it empty to deal again). */
    @Ignore
    var answers: List<String> = ArrayList()
        get() {
            if (field.isEmpty()) field = originalAnswers.shuffled()
            return field
        }

    /** Where the right answer is among the answers shown. */
    val correctAnswerIndex: Int
        get() = answers.indexOf(originalAnswers[0])

    /** The answer's place in originalAnswers (0: the right one), -1 when it is none of them. */
    fun getIndexForAnswerOriginal(answer: String): Int = originalAnswers.indexOf(answer)

    /** The answer's place among the answers shown. */
    fun getIndexForAnswer(answer: String): Int = answers.indexOf(answer)

    /** The place in originalAnswers of the answer shown at this place. */
    fun getIndexForAnswer(shownIndex: Int): Int = originalAnswers.indexOf(answers[shownIndex])

    /** Where the right answer is among the answers shown (A to D). */
    val originalCorrectAnswerIndex: Int
        get() = correctAnswerIndex

    fun answerForMultiPlayerIndex(index: Int): String = originalAnswers[index]

    var correctAnswer: String
        get() = originalAnswers.getOrElse(0) { "" }
        set(value) = setOriginalAnswer(0, value)
    var wrongAnswer1: String
        get() = originalAnswers.getOrElse(1) { "" }
        set(value) = setOriginalAnswer(1, value)
    var wrongAnswer2: String
        get() = originalAnswers.getOrElse(2) { "" }
        set(value) = setOriginalAnswer(2, value)
    var wrongAnswer3: String
        get() = originalAnswers.getOrElse(3) { "" }
        set(value) = setOriginalAnswer(3, value)

    private fun setOriginalAnswer(index: Int, value: String) {
        originalAnswers = originalAnswers.toMutableList().apply { while (size <= index) add(""); set(index, value) }
    }

    fun hasImage(): Boolean = image.isNotEmpty()

    fun hasSound(): Boolean = sampleUrl.isNotEmpty()

    /** The answers a lifeline took away in this game (by their text). */
    @Ignore
    private val hiddenAnswers = HashSet<String>()

    fun hideAnswer(answer: String) {
        hiddenAnswers.add(answer)
    }

    /** Whether the answer shown at this place is still offered. */
    fun isAnswerVisible(shownIndex: Int): Boolean = answers.getOrNull(shownIndex)?.let { it !in hiddenAnswers } ?: false

    enum class QuestionResult {
        NO_ANSWER, CORRECT, Wrong1, Wrong2, Wrong3, QUIT, TIME_ENDED
    }
}
