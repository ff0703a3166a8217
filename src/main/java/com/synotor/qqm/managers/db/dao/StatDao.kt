package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.synotor.qqm.managers.db.models.Stat

@Dao
interface StatDao {
    @Query("SELECT * FROM stats WHERE userId = :userId AND categoryId = :categoryId")
    fun getStat(userId: Long, categoryId: Long): Stat?

    @Insert
    fun insert(stat: Stat)

    @Update
    fun update(stat: Stat)

    /** The stats on this device are the player's: a new id (after a login) goes to all of them. */
    @Query("UPDATE stats SET userId = :newId")
    fun updateUserId(newId: Long)

    @Query("DELETE FROM stats")
    fun deleteAll()
}
