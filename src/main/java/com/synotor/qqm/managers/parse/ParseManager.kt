package com.synotor.qqm.managers.parse

/** v7's multiplayer server calls, over v6's ParseManager (one Parse installation for the device). */
object ParseManager {

    /** Pushes for this player's id reach this device; -1 (no player) stops them. */
    fun updateNotificationRegistration(userId: Long) {
        // v6 marks "no player" with -1000
        com.aldazo.quemquersermilionario.lib.api.ParseManager.registerUserIDForRemoteNotifications(if (userId == -1L) -1000 else userId)
    }
}
