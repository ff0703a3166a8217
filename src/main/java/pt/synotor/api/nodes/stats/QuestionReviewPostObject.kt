/*
 * Review request body: PostData for the language plus a likes list, serialized as "likes", that
 * LikeInnerPostObject.build derives from the ratings and question lookup.
 */
package pt.synotor.api.nodes.stats

import com.google.gson.annotations.SerializedName

import pt.synotor.api.models.IQuestionAPI
import pt.synotor.api.models.IQuestionRating
import com.aldazo.quemquersermilionario.lib.api.post.PostData

class QuestionReviewPostObject(language: String,
                               questionLikes: List<IQuestionRating>,
                               getQuestion : (Long) -> IQuestionAPI?)
    : PostData(language) {
    @SerializedName("likes")
    private var likes: List<LikeInnerPostObject> = LikeInnerPostObject.build(questionLikes, getQuestion)
}
