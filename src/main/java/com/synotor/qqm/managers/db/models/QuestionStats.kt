package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * How a question was answered on this device. views counts the answers since the question last
 * came up again (a question with views is used); the answer counters and serverViews count once
 * per question version.
 */
@Entity(tableName = "question_stats")
class QuestionStats {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var questionId: Long = 0
    var innerQuestionId: Long = 0
    var difficulty: Int = 0
    var subcategory: Long = 0
    var category: Long = 0
    var version: Long = 0
    var views: Long = 0
    var serverViews: Long = 0
    var correctAnswer: Long = 0
    var wrongAnswer1: Long = 0
    var wrongAnswer2: Long = 0
    var wrongAnswer3: Long = 0
}
