/*
 * Turns stored special-event progress into Gson-serialized entries, one per game, whose JSON keys
 * come from the annotations.
 */
package pt.synotor.api.nodes.specialevent

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IEventProgress

class EventPostObject private constructor(
    @SerializedName("eventId") internal var eventId: Long?,
    @SerializedName("userId") internal var userId: Long?,
    @SerializedName("score") internal var score: Long?,
    @SerializedName("stars") internal var stars: Long?,
    @SerializedName("week") internal var week: Long?
) {

    companion object {
        /**
         * Keeps the input order and copies each field unchanged. An empty games list gives an
         * empty list.
         */
        fun build(games: List<IEventProgress>): MutableList<EventPostObject> {
            val result = mutableListOf<EventPostObject>()
            for (game in games) {
                result.add(EventPostObject(game.eventId, game.userId, game.score, game.stars, game.week))
            }
            return result
        }
    }
}
