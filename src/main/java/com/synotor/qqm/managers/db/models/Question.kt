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

    enum class QuestionResult {
        NO_ANSWER, CORRECT, Wrong1, Wrong2, Wrong3, QUIT, TIME_ENDED
    }
}
