/*
 * Builds like and dislike entries for questions, sending changes relative to what the server was
 * last told. Each rating holds the last value sent in previousValueSentToServer, with -1 meaning
 * none, 1 a like and 0 a dislike. While building, build passes the new value back through
 * updateSentToServerValue.
 */
package pt.synotor.api.nodes.stats

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IQuestionAPI
import pt.synotor.api.models.IQuestionRating

class LikeInnerPostObject internal constructor(@SerializedName("questionId") internal var id: Long?,
                                               @SerializedName("version") internal var version: Long?,
                                               @SerializedName("liked") internal var likes: Long?,
                                               @SerializedName("disliked") internal var dislikes: Long?,
                                               @SerializedName("db") internal var questionDB: String?) {

    companion object {
        fun build(ratings: List<IQuestionRating>, getQuestion: (Long) -> IQuestionAPI?): MutableList<LikeInnerPostObject> {
            val result = mutableListOf<LikeInnerPostObject>()
            for (rating in ratings) {
                // Ratings whose question the lookup cannot find are skipped, and their sent value
                // is left unchanged.
                val question = getQuestion(rating.innerQuestionId) ?: continue

                var likes: Long?
                var dislikes: Long?
                val wasSent = rating.previousValueSentToServer
                // Only the change relative to the value last sent to the server is reported
                when {
                    // With nothing sent yet, a like gives likes=1, dislikes=0 and records 1, while
                    // a dislike gives likes=0, dislikes=1 and records 0.
                    wasSent == -1 -> {
                        likes = if (rating.isLike) 1 else 0
                        dislikes = if (!rating.isLike) 1 else 0
                        rating.updateSentToServerValue(if (rating.isLike) 1 else 0)
                    }
                    // A dislike already sent and now a like gives likes=+1, dislikes=-1, so the
                    // server moves one vote across.
                    rating.isLike && wasSent == 0 -> {
                        likes = 1
                        dislikes = -1
                        rating.updateSentToServerValue(1)
                    }
                    // This is the mirror case, where a like sent earlier and now a dislike gives
                    // likes=-1, dislikes=+1.
                    !rating.isLike && wasSent == 1 -> {
                        likes = -1
                        dislikes = 1
                        rating.updateSentToServerValue(0)
                    }
                    else -> {
                        // An unchanged vote, such as a like with 1 sent, adds no entry.
                        continue
                    }
                }
                // The entry's id comes from rating.questionId, while the lookup used
                // innerQuestionId.
                result.add(LikeInnerPostObject(rating.questionId, question.version, likes, dislikes, question.db))
            }
            return result
        }
    }
}
