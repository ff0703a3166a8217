package com.synotor.qqm.managers.parse

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp

/** The challenges received and not yet shown, oldest first. */
object ChallengeManager {
    private val queue = ArrayList<UserGame>()

    /** Queues a challenge (once) and tells the screen in front, which hears the key "<package>_challenge". */
    fun addGameToQueue(game: UserGame) {
        synchronized(queue) {
            if (queue.none { it.id == game.id }) queue.add(game)
        }
        PreferencesManager.saveValue(System.currentTimeMillis(), BaseApp.context.packageName + "_challenge")
    }

    /** Takes the oldest challenge off the queue. */
    fun getChallenge(): UserGame? = synchronized(queue) { if (queue.isEmpty()) null else queue.removeAt(0) }

    fun removeChallenge(game: UserGame) {
        synchronized(queue) { queue.removeAll { it.id == game.id } }
    }
}
