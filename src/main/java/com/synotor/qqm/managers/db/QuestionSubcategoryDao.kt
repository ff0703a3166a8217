/*
 * Looks up one subcategory by id, synchronously; the result is null when no such row exists.
 */
package com.synotor.qqm.managers.db

import androidx.room.Dao
import androidx.room.Query

import com.synotor.qqm.managers.db.models.QuestionSubcategory

@Dao
interface QuestionSubcategoryDao {
    @Query("SELECT * FROM question_subcategories WHERE id = :id")
    fun getSync(id: Long): QuestionSubcategory?
}
