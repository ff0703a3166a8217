/*
 * Builds per-question answer statistics for upload. For each stored stat it finds the question
 * through the caller's lookup, takes its version, and copies the answer counts.
 */
package pt.synotor.api.nodes.stats

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IQuestionAPI
import pt.synotor.api.models.IQuestionStatsAPI

class QuestionStatsInnerPostObject internal constructor(@SerializedName("questionId") internal var id: Long?,
                                                        @SerializedName("questionDB") internal var questionDB: String?,
                                                        @SerializedName("version") internal var version: Long?,
                                                        @SerializedName("correct") internal var correct: Long?,
                                                        @SerializedName("wrong1") internal var wrong1: Long?,
                                                        @SerializedName("wrong2") internal var wrong2: Long?,
                                                        @SerializedName("wrong3") internal var wrong3: Long?) {

    companion object {
        /**
         * Output keeps input order, and an empty dbStats gives an empty list.
         */
        fun build(dbStats: List<IQuestionStatsAPI>, getQuestion: (Long) -> IQuestionAPI?): MutableList<QuestionStatsInnerPostObject> {
            val result = mutableListOf<QuestionStatsInnerPostObject>()
            for (stat in dbStats) {
                // The lookup uses innerQuestionId. Stats whose question is not found are dropped
                // silently, so the result can be shorter than dbStats.
                val question = getQuestion(stat.innerQuestionId) ?: continue
                // The id and database come from the stat, but version comes from the looked-up
                // question, so the counts go out tagged with that question's version.
                result.add(QuestionStatsInnerPostObject(stat.questionId, stat.questionDB, question.version, stat.correctAnswer, stat.wrongAnswer1, stat.wrongAnswer2, stat.wrongAnswer3))
            }
            return result
        }
    }
}
