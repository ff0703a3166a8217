package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A game played on this device, kept until the server has it. */
@Entity(tableName = "games")
class Game {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: Long = -1
}
