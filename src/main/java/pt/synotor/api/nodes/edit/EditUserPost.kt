package pt.synotor.api.nodes.edit

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IInApp
import pt.synotor.api.nodes.post.UserPostObject

/**
 * The user part of a profile edit; a null email or password leaves it as it is.
 */
class EditUserPost(
    userId: Long,
    name: String,
    photo: String,
    @SerializedName("email") internal var email: String?,
    @SerializedName("password") internal var password: String?,
    country: String,
    premium: String,
    achievements: List<Int>,
    level: Long?,
    inApps: List<IInApp>
) : UserPostObject(userId, name, photo, country, premium, achievements, level, inApps)
