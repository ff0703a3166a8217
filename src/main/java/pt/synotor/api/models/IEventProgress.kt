package pt.synotor.api.models

/**
 * The user's progress in a special event.
 */
interface IEventProgress {
    val eventId: Long?
    val userId: Long?
    val score: Long?
    val stars: Long?
    val week: Long?
}
