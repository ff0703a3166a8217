/*
 * Password recovery request: PostData built from language, plus an email serialized as "email".
 */
package pt.synotor.api.nodes.recoverpassword

import com.google.gson.annotations.SerializedName

import com.aldazo.quemquersermilionario.lib.api.post.PostData

class RecoverPostObject(language: String, @SerializedName("email")
private var email: String)
    : PostData(language)
