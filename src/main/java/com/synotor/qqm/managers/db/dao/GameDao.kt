package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface GameDao {
    @Query("DELETE FROM games")
    fun deleteAll()

    /** The games on this device are the player's: a new id (after a login) goes to all of them. */
    @Query("UPDATE games SET userId = :newId")
    fun login(newId: Long)
}
