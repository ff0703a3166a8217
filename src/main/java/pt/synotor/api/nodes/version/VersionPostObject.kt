/*
 * Request payload that extends PostData with an optional user id, sent under the JSON key "id",
 * and an optional extraData string.
 */
package pt.synotor.api.nodes.version

import com.google.gson.annotations.SerializedName

import com.aldazo.quemquersermilionario.lib.api.post.PostData

class VersionPostObject(
    language: String,
    userId: Long? = null,
    extraData: String? = null
) : PostData(language) {
    @SerializedName("id")
    internal var userId: Long? = userId

    @SerializedName("extraData")
    internal var extraData: String? = extraData
}
