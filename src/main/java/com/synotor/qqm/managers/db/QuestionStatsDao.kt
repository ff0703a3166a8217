/*
 * Stats rows belong to questions through innerQuestionId, the column the random question look-ups
 * join on. The resets set views to 0 by difficulty, subcategory, category, or difficulty and
 * category together. The other stats columns are kept.
 */
package com.synotor.qqm.managers.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.synotor.qqm.managers.db.models.QuestionStats

/** The answers' stats; the resets make used questions (views) come up again. */
@Dao
interface QuestionStatsDao {
    @Query("SELECT * FROM question_stats WHERE innerQuestionId = :innerQuestionId")
    fun getStats(innerQuestionId: Long): QuestionStats?

    @Insert
    fun insert(stats: QuestionStats): Long

    @Update
    fun update(stats: QuestionStats)

    /**
     * With no rows left, every question counts as unused, because the look-ups treat a missing row
     * as zero views.
     */
    @Query("DELETE FROM question_stats")
    fun deleteAll()

    @Query("UPDATE question_stats SET views = 0 WHERE difficulty = :level")
    fun resetUsed(level: Int)

    @Query("UPDATE question_stats SET views = 0 WHERE subcategory = :subcategory")
    fun resetUsedForSubcategory(subcategory: Int)

    @Query("UPDATE question_stats SET views = 0 WHERE category = :category")
    fun resetUsedForCategory(category: Int)

    @Query("UPDATE question_stats SET views = 0 WHERE difficulty = :level AND category = :category")
    fun resetUsedForDifficultyAndCategory(level: Int, category: Int)
}
