/*
 * Builds a request body with a language, handed to PostData, plus two lists: question stats under
 * the JSON key questions and question likes under likes. Both lists are built in the constructor
 * from the caller's interface lists, and the same getQuestion function goes to both builders.
 */
package pt.synotor.api.nodes.stats;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.functions.Function1;

import okio.Utf8;

import pt.synotor.api.models.IQuestionRating;
import pt.synotor.api.models.IQuestionStatsAPI;
import pt.synotor.api.nodes.post.PostData;

public final class QuestionStatsLikesPostObject extends PostData {
    /**
     * The Java field is stats but it is written under the key questions, so anything reading the
     * JSON must use that key.
     */
    @SerializedName("questions")
    private List<QuestionStatsInnerPostObject> stats;
    @SerializedName("likes")
    private List<LikeInnerPostObject> likes;

    public QuestionStatsLikesPostObject(
            String language,
            List<? extends IQuestionStatsAPI> questionStats,
            List<? extends IQuestionRating> questionLikes,
            Function1 getQuestion
    ) {
        super(language);
        Utf8.checkNotNullParameter(language, "language");
        Utf8.checkNotNullParameter(questionStats, "questionStats");
        Utf8.checkNotNullParameter(questionLikes, "questionLikes");
        Utf8.checkNotNullParameter(getQuestion, "getQuestion");
        // Stats are built before likes, and each companion builder receives the same getQuestion
        // instance.
        this.stats = QuestionStatsInnerPostObject.Companion.build(questionStats, getQuestion);
        this.likes = LikeInnerPostObject.Companion.build(questionLikes, getQuestion);
    }

    public final List<LikeInnerPostObject> getLikes$api_release() {
        return this.likes;
    }

    public final List<QuestionStatsInnerPostObject> getStats$api_release() {
        return this.stats;
    }

    public final void setLikes$api_release(List<LikeInnerPostObject> likes) {
        Utf8.checkNotNullParameter(likes, "<set-?>");
        this.likes = likes;
    }

    public final void setStats$api_release(List<QuestionStatsInnerPostObject> stats) {
        Utf8.checkNotNullParameter(stats, "<set-?>");
        this.stats = stats;
    }
}
