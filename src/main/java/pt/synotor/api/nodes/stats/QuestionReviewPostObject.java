/*
 * Builds a request body that carries a language, handed to PostData, and a list of question likes
 * written under the JSON key likes.
 */
package pt.synotor.api.nodes.stats;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.functions.Function1;

import okio.Utf8;

import pt.synotor.api.models.IQuestionRating;
import pt.synotor.api.nodes.post.PostData;

public final class QuestionReviewPostObject extends PostData {
    @SerializedName("likes")
    private List<LikeInnerPostObject> likes;

    public QuestionReviewPostObject(String language, List<? extends IQuestionRating> questionLikes, Function1 getQuestion) {
        super(language);
        Utf8.checkNotNullParameter(language, "language");
        Utf8.checkNotNullParameter(questionLikes, "questionLikes");
        Utf8.checkNotNullParameter(getQuestion, "getQuestion");
        // The likes list is built once, here, by LikeInnerPostObject's companion builder from
        // questionLikes; getQuestion is passed through to that builder unchanged.
        this.likes = LikeInnerPostObject.Companion.build(questionLikes, getQuestion);
    }

    public final List<LikeInnerPostObject> getLikes$api_release() {
        return this.likes;
    }

    public final void setLikes$api_release(List<LikeInnerPostObject> likes) {
        Utf8.checkNotNullParameter(likes, "<set-?>");
        this.likes = likes;
    }
}
