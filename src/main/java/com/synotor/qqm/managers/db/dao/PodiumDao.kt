package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface PodiumDao {
    @Query("DELETE FROM podiums")
    fun deleteAll()
}
