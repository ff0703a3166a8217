package pt.synotor.api.nodes.login

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IInApp
import pt.synotor.api.nodes.post.UserPostObject

/**
 * The user part of a login: the credentials, or the id of an outside account (authType "facebook"),
 * and the picture that account has.
 */
open class LoginUserPost(
    userId: Long?,
    name: String,
    @SerializedName("username") internal var username: String,
    @SerializedName("password") internal var password: String,
    @SerializedName("authType") internal var authType: String,
    @SerializedName("authId") internal var authId: String,
    picture: String,
    country: String,
    premium: String,
    achievements: List<Int>,
    level: Long?,
    inApps: List<IInApp>
) : UserPostObject(userId, name, picture, country, premium, achievements, level, inApps)
