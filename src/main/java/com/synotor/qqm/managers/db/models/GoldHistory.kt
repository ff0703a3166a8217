/*
 * Records each change of a player's gold as a new gold_history row, written at once through its
 * DAO.
 */
package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.synotor.qqm.supers.App

/** One change of a player's gold: the amounts before and after, and why. */
@Entity(tableName = "gold_history")
class GoldHistory {
    /**
     * Left at 0 on a new row, so Room generates it on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: Long = 0
    var before: Long = 0
    var after: Long = 0
    var reason: String = ""

    companion object {
        /**
         * Builds the row and inserts it straight away; the caller gets nothing back, not even the
         * new id.
         */
        fun create(userId: Long, before: Long, after: Long, reason: String) {
            App.UserDB().goldHistoryDao().insert(GoldHistory().also {
                it.userId = userId
                it.before = before
                it.after = after
                it.reason = reason
            })
        }
    }
}
