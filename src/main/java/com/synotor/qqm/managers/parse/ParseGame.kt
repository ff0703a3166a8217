package com.synotor.qqm.managers.parse

import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseObject

/** A played game offered to other players: they play its questions against its player. */
@ParseClassName("ParseGame")
class ParseGame : ParseObject() {
    companion object {
        fun createWithUserGame(game: UserGame, category: Int, players: Int, callback: (ParseGame, ParseException?) -> Unit) {
            val offer = ParseGame()
            offer.put("userGame", game.id)
            offer.put("userId", game.userId)
            offer.put("checksum", game.checksum)
            offer.put("category", category)
            offer.put("players", players)
            offer.saveInBackground { e -> callback(offer, e) }
        }
    }
}
