package com.synotor.qqm.managers.db.models

/** An achievement the player has won: its text, and its image (a drawable's name, resolved to imageId when shown). */
class Achievement(var id: Long) {
    var description = ""
    var imageName = ""
    var imageId = 0
}
