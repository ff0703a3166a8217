/*
 * Room access to gold_history: rows are added one at a time or all wiped together.
 */
package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.synotor.qqm.managers.db.models.GoldHistory

@Dao
interface GoldHistoryDao {
    @Insert
    fun insert(goldHistory: GoldHistory)

    @Query("DELETE FROM gold_history")
    fun deleteAll()
}
