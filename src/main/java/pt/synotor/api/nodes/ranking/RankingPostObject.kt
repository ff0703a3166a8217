package pt.synotor.api.nodes.ranking

import com.google.gson.annotations.SerializedName

/**
 * score is the one the ranking type orders by; eventId only for an event ranking.
 */
class RankingPostObject(@SerializedName("userId") internal var userId: Long,
                        @SerializedName("rankingType") internal var rankingType: Int,
                        @SerializedName("score") internal var score: Long,
                        @SerializedName("page") internal var page: Int,
                        @SerializedName("extra") internal var extra: String,
                        @SerializedName("eventId") internal var eventId: Long? = null)
