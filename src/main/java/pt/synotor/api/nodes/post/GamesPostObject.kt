/*
 * Turns the locally kept games into Gson entries for a sync. Each entry copies one IGame's
 * timestamp, Base64 data, userId and token unchanged.
 */
package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IGame

/**
 * Private, so entries come only from build().
 */
class GamesPostObject private constructor(
    @SerializedName("timestamp") internal var timestamp: Long,
    @SerializedName("data") internal var data: String,
    @SerializedName("userId") internal var userId: Long,
    @SerializedName("token") internal var token: String
) {
    companion object {
        /**
         * One entry per game, in input order.
         */
        fun build(games: List<IGame>): MutableList<GamesPostObject> =
            games.mapTo(mutableListOf()) { GamesPostObject(it.timestamp, it.data, it.userId, it.token) }
    }
}
