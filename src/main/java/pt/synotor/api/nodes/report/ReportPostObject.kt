/*
 * Gson request body for reporting a question: the annotated constructor properties become the JSON
 * keys shown, and language goes to PostData's constructor.
 */
package pt.synotor.api.nodes.report

import com.google.gson.annotations.SerializedName

import com.aldazo.quemquersermilionario.lib.api.post.PostData

/**
 * The id property is sent under "questionId" and platform under "deviceOS". Platform defaults to
 * "Android" when the caller omits it.
 */
class ReportPostObject internal constructor(language: String,
                                                      @SerializedName("questionId") internal var id: Long?,
                                                      @SerializedName("questionDB") internal var questionDB: String?,
                                                      @SerializedName("version") internal var version: Long?,
                                                      @SerializedName("comment") internal var comment: String,
                                                      @SerializedName("types") internal var types: List<Int>,
                                                      @SerializedName("deviceOS") internal var platform: String = "Android") : PostData(language)
