package com.synotor.qqm.managers.parse

import android.os.Handler
import android.os.Looper

import com.parse.ParseException
import com.parse.ParseObject

/** v7's multiplayer server calls, over v6's ParseManager (one Parse installation for the device). */
object ParseManager {

    /** The game of that id read from the server (blocking), null when it can't be. */
    fun gameForId(id: String): UserGame? = try {
        ParseObject.createWithoutData(UserGame::class.java, id).fetch<UserGame>()
    } catch (e: ParseException) {
        null
    }

    /** The challenged player takes the game up; the callback runs on the main thread. */
    fun acceptChallenge(gameId: String, callback: () -> Unit) {
        val game = gameForId(gameId)
        if (game == null) {
            Handler(Looper.getMainLooper()).post { callback() }
            return
        }
        game.status = "in_progress"
        game.saveInBackground { callback() }
    }

    /** Pushes for this player's id reach this device; -1 (no player) stops them. */
    fun updateNotificationRegistration(userId: Long) {
        // v6 marks "no player" with -1000
        com.aldazo.quemquersermilionario.lib.api.ParseManager.registerUserIDForRemoteNotifications(if (userId == -1L) -1000 else userId)
    }
}
