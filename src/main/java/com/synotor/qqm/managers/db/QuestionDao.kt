/*
 * The three random look-ups share the same filters and differ only in what narrows the pool: a
 * subcategory, one theme in the db column, or a category (-1 for any) with a list of themes left
 * out. Each uses a LEFT JOIN on question_stats, so a question with no stats row counts as unused.
 * Once every matching question has views, the look-ups return null until QuestionStatsDao's resets
 * set views back to 0.
 */
package com.synotor.qqm.managers.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.synotor.qqm.managers.db.models.Question

/**
 * The questions. The random look-ups take one question not in ids and not used yet (no views in
 * its stats) at a difficulty (-1: any), in the region or for all regions; questions with a sound
 * need withSound, those with an image withImage.
 */
@Dao
interface QuestionDao {
    /**
     * Returns null when no row has this id; ReviewQuestionsActivity skips such ids.
     */
    @Query("SELECT * FROM questions WHERE id = :id")
    fun getQuestion(id: Long): Question?

    @Query("SELECT COUNT(*) FROM questions")
    fun count(): Int

    /**
     * This uses Room's default conflict strategy (abort), so inserting an id that already exists
     * makes the insert fail.
     */
    @Insert
    fun insertAll(questions: List<Question>)

    /**
     * ORDER BY RANDOM() LIMIT 1 picks one of the matching rows at random; when none match, the
     * result is null.
     */
    @Query("SELECT q.* FROM questions q LEFT JOIN question_stats s ON s.innerQuestionId = q.id " +
            "WHERE q.id NOT IN (:ids) AND (:level = -1 OR q.difficulty = :level) AND q.subcategory = :subcategory " +
            "AND (:withSound OR q.sampleUrl = '') AND (:withImage OR q.image = '') AND q.region IN ('All', :region) " +
            "AND IFNULL(s.views, 0) = 0 ORDER BY RANDOM() LIMIT 1")
    fun getQuestionWithSubcategory(ids: List<Long>, level: Int, subcategory: Int, withSound: Boolean, withImage: Boolean, region: String): Question?

    @Query("SELECT q.* FROM questions q LEFT JOIN question_stats s ON s.innerQuestionId = q.id " +
            "WHERE q.id NOT IN (:ids) AND (:level = -1 OR q.difficulty = :level) AND q.db = :theme " +
            "AND (:withSound OR q.sampleUrl = '') AND (:withImage OR q.image = '') AND q.region IN ('All', :region) " +
            "AND IFNULL(s.views, 0) = 0 ORDER BY RANDOM() LIMIT 1")
    fun getQuestionWithForcedTheme(ids: List<Long>, level: Int, withSound: Boolean, withImage: Boolean, theme: String, region: String): Question?

    @Query("SELECT q.* FROM questions q LEFT JOIN question_stats s ON s.innerQuestionId = q.id " +
            "WHERE q.id NOT IN (:ids) AND (:level = -1 OR q.difficulty = :level) AND (:category = -1 OR q.category = :category) " +
            "AND q.db NOT IN (:themes) AND (:withSound OR q.sampleUrl = '') AND (:withImage OR q.image = '') " +
            "AND q.region IN ('All', :region) AND IFNULL(s.views, 0) = 0 ORDER BY RANDOM() LIMIT 1")
    /**
     * Rows whose db is in themes are left out; a category of -1 turns the category filter off.
     */
    fun getQuestionWithRestrictionsNotIn(ids: List<Long>, level: Int, category: Int, withSound: Boolean, withImage: Boolean, themes: Array<String>, region: String): Question?
}
