/*
 * Reads one userId's podium rows, and deletes every row of the podiums table at once.
 */
package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Query

import com.synotor.qqm.managers.db.models.Podium

@Dao
interface PodiumDao {
    @Query("DELETE FROM podiums")
    fun deleteAll()

    @Query("SELECT * FROM podiums WHERE userId = :userId")
    fun getAll(userId: Long): List<Podium>
}
