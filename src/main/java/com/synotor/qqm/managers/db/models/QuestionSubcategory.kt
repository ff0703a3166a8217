package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A subcategory of the questions and the category it belongs to. */
@Entity(tableName = "question_subcategories")
class QuestionSubcategory {
    @PrimaryKey
    var id: Long = 0

    var categoryId: Long = 0
}
