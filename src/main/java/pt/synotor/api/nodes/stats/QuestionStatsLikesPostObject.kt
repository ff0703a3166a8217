/*
 * Request body sending question stats and ratings: both lists are converted at construction by
 * their inner types' build functions, sharing the getQuestion lookup, and serialized as
 * "questions" and "likes".
 */
package pt.synotor.api.nodes.stats

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IQuestionAPI
import pt.synotor.api.models.IQuestionRating
import pt.synotor.api.models.IQuestionStatsAPI
import com.aldazo.quemquersermilionario.lib.api.post.PostData

class QuestionStatsLikesPostObject(language: String,
                                   questionStats: List<IQuestionStatsAPI>,
                                   questionLikes: List<IQuestionRating>,
                                   getQuestion : (Long) -> IQuestionAPI?)
                             : PostData(language) {
    /**
     * The Kotlin name stats differs from the JSON key, so renaming this field leaves the payload
     * unchanged.
     */
    @SerializedName("questions")
    private var stats: List<QuestionStatsInnerPostObject> = QuestionStatsInnerPostObject.build(questionStats, getQuestion)
    @SerializedName("likes")
    private var likes: List<LikeInnerPostObject> = LikeInnerPostObject.build(questionLikes, getQuestion)
}
