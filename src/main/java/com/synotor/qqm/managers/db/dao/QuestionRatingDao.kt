/*
 * Room access that only empties the question_ratings table, every row at once.
 */
package com.synotor.qqm.managers.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface QuestionRatingDao {
    @Query("DELETE FROM question_ratings")
    fun deleteAll()
}
