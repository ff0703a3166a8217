package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An analytics event kept on the device while no tracker is there to take it. */
@Entity(tableName = "analytics")
class Analytics {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var category = ""
    var action = ""
    var label = ""
}
