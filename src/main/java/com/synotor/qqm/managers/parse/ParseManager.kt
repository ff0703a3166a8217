package com.synotor.qqm.managers.parse

import android.os.Handler
import android.os.Looper

import com.parse.FunctionCallback
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseObject
import com.synotor.qqm.DebugActivityOnClick1
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.managers.PreferencesManager

/** v7's multiplayer server calls, over v6's ParseManager (one Parse installation for the device). */
object ParseManager {

    /** The key of an offered game (ParseGame) that names the game its player played (a UserGame id). */
    const val PARAM_GAME_OPPONENT_ID = "userGame"

    /** A player as the Parse server sends it (id, name, facebookId, photo, isPremium); the player itself is App.user. */
    fun user(player: Map<*, *>): User {
        val id = (player["id"] as Number).toLong()
        if (id == App.user.id) return App.user
        return User().apply {
            this.id = id
            name = player["name"] as String? ?: ""
            facebookId = player["facebookId"] as String? ?: ""
            premium = player["isPremium"] as String? ?: "no"
            setPhotoFromServer(player["photo"] as String? ?: "")
        }
    }

    /** The player's head-to-head record with another player (empty before their first game). */
    fun historyForUser(opponentId: Long, callback: (Boolean, History?) -> Unit) {
        val params = hashMapOf("userId" to App.user.id, "opponentId" to opponentId)
        ParseCloud.callFunctionInBackground("getHistory", params, FunctionCallback<Map<String, Any?>> { result, e ->
            if (e != null || result == null) {
                callback(false, null)
            } else {
                callback(true, History(App.user, user(result["opponent"] as Map<*, *>), result["history"] as ParseObject?))
            }
        })
    }

    /** A new game against that player, who plays it after the player; the error code is 0 when it is made. */
    fun challengeUser(opponentId: Long, callback: (Int, UserGame?) -> Unit) {
        val params = hashMapOf("player1ID" to App.user.id, "player2ID" to opponentId, "language" to PreferencesManager.getLanguageShort())
        ParseCloud.callFunctionInBackground("challengeUser", params, FunctionCallback<UserGame> { game, e ->
            callback(e?.code ?: 0, game)
        })
    }

    /** Sends a chat message to another player; the callback gets it once saved, null on failure. */
    fun sendMessage(toId: Long, text: String, callback: (Message?) -> Unit) {
        val message = Message()
        message.put("fromId", App.user.id)
        message.put("toId", toId)
        message.put("message", text)
        message.saveInBackground { e -> callback(if (e == null) message else null) }
    }

    /** The messages between the player and another player, oldest first (none on failure). */
    fun messagesWithUser(otherId: Long, callback: (List<Message>) -> Unit) {
        val params = hashMapOf("userId" to App.user.id, "otherId" to otherId)
        ParseCloud.callFunctionInBackground("getMessages", params, FunctionCallback<List<Message>> { messages, _ ->
            callback(messages ?: emptyList())
        })
    }

    /** The player's conversations, newest first (none on failure). */
    fun chats(callback: (List<UserWithMessage>) -> Unit) {
        ParseCloud.callFunctionInBackground("getChats", hashMapOf("userId" to App.user.id), FunctionCallback<List<HashMap<String, Any?>>> { chats, _ ->
            callback(chats.orEmpty().map { UserWithMessage(it) })
        })
    }

    /** The game of that id read from the server (blocking), null when it can't be. */
    fun gameForId(id: String): UserGame? = try {
        ParseObject.createWithoutData(UserGame::class.java, id).fetch<UserGame>()
    } catch (e: ParseException) {
        null
    }

    /** Reads a game from the server (a challenge's, as a push names it): it joins the queue of challenges to show. */
    fun getGame(gameId: String, callback: (UserGame?) -> Unit) {
        ParseObject.createWithoutData(UserGame::class.java, gameId).fetchInBackground(GetCallback<UserGame> { game, _ ->
            DebugActivityOnClick1.instance27(game)
            callback(game)
        })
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
