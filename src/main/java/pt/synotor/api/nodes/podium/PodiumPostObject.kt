/*
 * Gson body of a podium request: ranking type, page number and an extra string.
 */
package pt.synotor.api.nodes.podium

import com.google.gson.annotations.SerializedName

class PodiumPostObject(@SerializedName("rankingType") internal var rankingType: Int,
                       @SerializedName("page") internal var page: Int,
                       @SerializedName("extra") internal var extra: String)
