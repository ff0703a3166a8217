package com.synotor.qqm.managers.parse

import com.synotor.qqm.managers.db.models.User

/** One of the player's conversations, as the server lists it: the other player ("user") and the last message. */
class UserWithMessage(val hashMap: HashMap<String, Any?>) {
    val user: User = ParseManager.user(hashMap["user"] as Map<*, *>)

    var lastMessage: Message? = hashMap["lastMessage"] as Message?
}
