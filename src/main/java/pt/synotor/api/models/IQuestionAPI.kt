package pt.synotor.api.models

/**
 * A question of the local bank as the server knows it: id, version and the bank (db) it is in.
 */
interface IQuestionAPI {
    val id: Long
    val version: Long
    val db: String?
}
