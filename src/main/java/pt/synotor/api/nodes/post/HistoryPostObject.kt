/*
 * Turns the per-opponent win, draw and defeat counts into Gson entries for a sync, one for each
 * IHistory.
 */
package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IHistory

class HistoryPostObject private constructor(
    @SerializedName("opponentId") internal var opponentId: Long,
    @SerializedName("wins") internal var wins: Long,
    @SerializedName("draws") internal var draws: Long,
    @SerializedName("defeats") internal var defeats: Long
) {
    companion object {
        /**
         * Keeps the input order, and an empty list gives an empty list.
         */
        fun build(history: List<IHistory>): MutableList<HistoryPostObject> =
            history.mapTo(mutableListOf()) { HistoryPostObject(it.opponentId, it.wins, it.draws, it.defeats) }
    }
}
