/*
 * Signup request that reuses LoginUserPost's fields, so both endpoints send one body layout.
 */
package pt.synotor.api.nodes.signup

import pt.synotor.api.models.IInApp
import pt.synotor.api.nodes.login.LoginUserPost

/**
 * Passes null as the first argument, "simple" and two empty strings as fixed values, and forwards
 * the caller's remaining arguments in order.
 */
internal class SignUpUserPost(name: String,
                              username: String,
                              password: String,
                              country: String,
                              premium: String,
                              achievements: List<Int>,
                              l: Long? = null,
                              inApps: List<IInApp>) : LoginUserPost(null,
    name,
    username,
    password,
    "simple",
    "",
    "",
    country,
    premium,
    achievements,
    l,
    inApps
    ) {
}
