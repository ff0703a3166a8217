package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The player's like or dislike of a question, kept until the server has it. */
@Entity(tableName = "question_ratings")
class QuestionRating {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
