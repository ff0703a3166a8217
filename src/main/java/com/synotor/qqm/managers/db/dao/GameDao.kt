package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.synotor.qqm.managers.db.models.Game

@Dao
interface GameDao {
    @Query("DELETE FROM games")
    fun deleteAll()

    /** The games on this device are the player's: a new id (after a login) goes to all of them. */
    @Query("UPDATE games SET userId = :newId")
    fun login(newId: Long)

    /** Adds the game, or replaces the one of the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(game: Game): Long

    @Query("SELECT * FROM games WHERE gameId = :gameId LIMIT 1")
    fun getForGameId(gameId: String): Game?
}
