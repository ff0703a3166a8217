package pt.synotor.api.models

/**
 * How often each answer of a question was given.
 */
interface IQuestionStatsAPI {
    val questionId: Long
    val innerQuestionId: Long
    val questionDB: String?
    val correctAnswer: Long
    val wrongAnswer1: Long
    val wrongAnswer2: Long
    val wrongAnswer3: Long
}
