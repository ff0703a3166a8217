package pt.synotor.api.models

/**
 * A like or dislike of a question. innerQuestionId finds the question in the local bank, questionId
 * is what the server is told. previousValueSentToServer is -1 until a vote was sent, then 1 (like) or
 * 0 (dislike).
 */
interface IQuestionRating {
    val questionId: Long
    val innerQuestionId: Long
    val isLike: Boolean
    val previousValueSentToServer: Int

    fun updateSentToServerValue(value: Int)
}
