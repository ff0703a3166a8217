/*
 * Inserts one analytics event row into the player's database, UserDB.
 */
package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Insert

import com.synotor.qqm.managers.db.models.Analytics

@Dao
interface AnalyticsDao {
    @Insert
    fun insert(event: Analytics)
}
