/*
 * Gson body of a follow request: userId, targetId and the follow flag go under those keys, next to
 * PostData's language.
 */
package pt.synotor.api.nodes.follow

import com.google.gson.annotations.SerializedName

import com.aldazo.quemquersermilionario.lib.api.post.PostData

/**
 * The language goes only to PostData.
 */
class FollowUserPostObject(language: String,
                           @SerializedName("userId") internal var userId: Long,
                           @SerializedName("targetId") internal var targetId: Long,
                           @SerializedName("follow") internal var follow: Boolean) : PostData(language)
