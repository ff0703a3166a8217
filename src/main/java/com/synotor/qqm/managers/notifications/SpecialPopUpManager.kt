package com.synotor.qqm.managers.notifications

/** The pop-ups v7's home screen shows on special occasions. */
object SpecialPopUpManager {
    /** Set by the migration for a player new to the game: the home screen welcomes them. */
    var isNewUser = false
}
