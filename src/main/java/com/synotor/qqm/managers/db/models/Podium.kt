package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A place on a week's podium that the player won. */
@Entity(tableName = "podiums")
class Podium {
    @PrimaryKey
    var id: Long = 0

    var userId: Long = -1
}
