package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.synotor.qqm.managers.db.models.Order

@Dao
interface OrderDao {
    /** The orders on this device are the player's: a new id (after a login) goes to all of them. */
    @Query("UPDATE orders SET userId = :newId")
    fun login(newId: Long)

    @Insert
    fun insert(order: Order): Long

    @Update
    fun update(order: Order)
}
