/*
 * Gson request body for a user search, carrying userId, query and language.
 */
package pt.synotor.api.nodes.search

import com.google.gson.annotations.SerializedName

import com.aldazo.quemquersermilionario.lib.api.post.PostData

/**
 * Language goes to PostData's constructor. Platform is sent as "deviceOS" and defaults to
 * "Android".
 */
class SearchUserPostObject internal constructor(language: String,
                                                          @SerializedName("userId") internal var userId: Long?,
                                                          @SerializedName("query") internal var query: String?,
                                                          @SerializedName("deviceOS") internal var platform: String = "Android") : PostData(language)
