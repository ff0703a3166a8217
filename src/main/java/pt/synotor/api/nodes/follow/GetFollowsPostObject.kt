/*
 * Gson body of a get-follows request: the user's id plus PostData's language.
 */
package pt.synotor.api.nodes.follow

import com.google.gson.annotations.SerializedName

import com.aldazo.quemquersermilionario.lib.api.post.PostData

class GetFollowsPostObject(language: String, @SerializedName("userId") internal var userId: Long) : PostData(language)
