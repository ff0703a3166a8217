package com.synotor.qqm.managers.parse

import com.parse.ParseClassName
import com.parse.ParseObject

/** A chat message from one player to another. */
@ParseClassName("Message")
class Message : ParseObject() {
    val message: String
        get() = getString("message") ?: ""

    val fromId: Long
        get() = getLong("fromId")
}
