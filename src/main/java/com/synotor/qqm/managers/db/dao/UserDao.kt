/*
 * Room access to the users table by id, where an insert replaces any row that has the same id.
 */
package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.synotor.qqm.managers.db.models.User

@Dao
interface UserDao {
    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM users WHERE id = :id")
    fun getUser(id: Long): User?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User)

    @Update
    fun update(user: User)

    @Delete
    fun delete(user: User)

    /**
     * Renumbers the row in place; when no row has oldId, nothing changes.
     */
    @Query("UPDATE users SET id = :newId WHERE id = :oldId")
    fun updateId(newId: Long, oldId: Long)
}
