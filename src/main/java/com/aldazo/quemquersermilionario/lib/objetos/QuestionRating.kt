/*
 * Stores one user's like or dislike for a question and persists it through App.DB(). An id of 0
 * marks a rating that has not been saved yet: update inserts it and keeps the returned id, and
 * later calls update the existing row. updateSentToServerValue records the value last sent and
 * saves it at once. The companion builds instances from cursors and fetches them by question or by
 * user.
 */
package com.aldazo.quemquersermilionario.lib.objetos

import android.database.Cursor
import com.aldazo.quemquersermilionario.lib.classes.App
import pt.synotor.api.models.IQuestionRating

class QuestionRating : IQuestionRating {

    override var questionId: Long = 0
    override val innerQuestionId: Long get() = questionId
    override var isLike: Boolean = false
    /**
     * Starts at -1 until updateSentToServerValue records a value.
     */
    override var previousValueSentToServer: Int = -1

    private var id: Long = 0
    var userId: Long = 0

    fun setId(id: Long) {
        this.id = id
    }

    override fun updateSentToServerValue(value: Int) {
        this.previousValueSentToServer = value
        this.update()
    }

    fun update() {
        if (this.id == 0L)
            this.id = App.DB().insertQuestionRating(this)
        else
            App.DB().updateQuestionRating(this)
    }

    fun delete() {
        App.DB().deleteQuestionRating(this)
    }

    companion object {

        /**
         * Exceptions are printed and the method returns null.
         */
        fun initWithCursor(c: Cursor): QuestionRating? {
            val rating: QuestionRating?
            try {
                rating = QuestionRating()
                rating.id = c.getLong(c.getColumnIndex("id"))
                rating.questionId = c.getLong(c.getColumnIndex("questionId"))
                rating.userId = c.getLong(c.getColumnIndex("userId"))
                // The column is an integer; only 1 reads as a like.
                rating.isLike = c.getInt(c.getColumnIndex("isLike")) == 1
                rating.previousValueSentToServer = c.getInt(c.getColumnIndex("previousValueSentToServer"))
                return rating
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return null
        }

        fun getForQuestion(questionId: Long, userId: Long): QuestionRating? {
            return App.DB().getQuestionRating(questionId, userId)
        }

        fun getAllForUser(userId: Long): List<IQuestionRating> {
            return App.DB().getQuestionRatings(userId)
        }
    }
}
