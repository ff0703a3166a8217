/*
 * Holds per-question answer tallies sent to the server, together with like and dislike deltas
 * taken from the locally stored rating. Building the object has a side effect: the constructors
 * compare the rating's current value with the value last sent, set likes and dislikes to the
 * change the server still needs, then mark the current value as sent and save it. Building the
 * object twice for an unchanged rating therefore yields 0/0 the second time. The cursor
 * constructor reads named columns and can skip the rating step. The question database key is the
 * short language code read from preferences at call time.
 */
package com.aldazo.quemquersermilionario.lib.api.stats;

import android.database.Cursor;

import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.google.gson.annotations.SerializedName;

import pt.synotor.api.models.IQuestionStatsAPI;

public class QuestionStatsInnerPostObject implements IQuestionStatsAPI {

    @SerializedName("post_key_question_id")
    Long id;
    @SerializedName("post_key_question_version")
    Long version;
    @SerializedName("post_key_question_stats_correct")
    Long correct;
    @SerializedName("post_key_question_stats_wrong_1")
    Long wrong1;
    @SerializedName("post_key_question_stats_wrong_2")
    Long wrong2;
    @SerializedName("post_key_question_stats_wrong_3")
    Long wrong3;
    @SerializedName("post_key_question_stats_likes")
    Long likes;
    @SerializedName("post_key_question_stats_dislikes")
    Long dislikes;

    /**
     * Delta rules, as likes/dislikes: never sent (-1) and liked gives 1/0; never sent and disliked
     * gives 0/1; sent as like and now disliked gives -1/1; sent as dislike and now liked gives
     * 1/-1; an unchanged rating stays 0/0. The rating is looked up for the current preferences
     * user id.
     */
    public QuestionStatsInnerPostObject(Long id,Long version,Long correct,Long wrong1,Long wrong2,Long wrong3) {
        this.id=id;
        this.version=version;
        this.correct=correct;
        this.wrong1=wrong1;
        this.wrong2=wrong2;
        this.wrong3=wrong3;
        likes=0L;
        dislikes=0L;

        QuestionRating rating = QuestionRating.Companion.getForQuestion(this.id, PreferencesManager.getUserId());

        if (rating!=null) {
            int realRating = rating.isLike() ? 1 : 0;
            int qRating = rating.getPreviousValueSentToServer();

            if (qRating == -1) {
                likes = realRating==1 ? 1L : 0L;
                dislikes = realRating==0 ? 1L : 0L;
                rating.setPreviousValueSentToServer(realRating);
                rating.update();
            }
            else if (qRating == 1 && realRating == 0) {
                likes = -1L;
                dislikes = 1L;
            }
            else if (qRating == 0 && realRating == 1) {
                likes = 1L;
                dislikes = -1L;
            }
            // Marking the current value as sent in every case keeps the same change from being
            // counted again on the next build.
            rating.setPreviousValueSentToServer(realRating);
            rating.update();
        }
    }

    public QuestionStatsInnerPostObject(Cursor c) {
        this(c, true);
    }

    /**
     * With doApiStuff false, likes and dislikes stay 0 and the stored rating is not read or
     * changed, so nothing is marked as sent.
     */
    public QuestionStatsInnerPostObject(Cursor c, boolean doApiStuff) {
        this.id = c.getLong(c.getColumnIndex("questionId"));
        this.version = c.getLong(c.getColumnIndex("version"));
        this.correct = c.getLong(c.getColumnIndex("correct"));
        this.wrong1 = c.getLong(c.getColumnIndex("wrong1"));
        this.wrong2 = c.getLong(c.getColumnIndex("wrong2"));
        this.wrong3 = c.getLong(c.getColumnIndex("wrong3"));
        this.likes = 0L;
        this.dislikes = 0L;

        if (doApiStuff) {
            QuestionRating rating = QuestionRating.Companion.getForQuestion(this.id, PreferencesManager.getUserId());

            if (rating != null) {
                int realRating = rating.isLike() ? 1 : 0;
                int qRating = rating.getPreviousValueSentToServer();

                if (qRating == -1) {
                    likes = realRating == 1 ? 1L : 0L;
                    dislikes = realRating == 0 ? 1L : 0L;
                    rating.setPreviousValueSentToServer(realRating);
                    rating.update();
                } else if (qRating == 1 && realRating == 0) {
                    likes = -1L;
                    dislikes = 1L;
                } else if (qRating == 0 && realRating == 1) {
                    likes = 1L;
                    dislikes = -1L;
                }
                rating.setPreviousValueSentToServer(realRating);
                rating.update();
            }
        }
    }

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public long getCorrectAnswer() {
        return this.correct;
    }

    public void setCorrectAnswer(long correct) {
        this.correct = correct;
    }

    @Override
    public long getWrongAnswer1() {
        return this.wrong1;
    }

    public void setWrongAnswer1(long wrong1) {
        this.wrong1 = wrong1;
    }

    @Override
    public long getWrongAnswer2() {
        return this.wrong2;
    }

    public void setWrongAnswer2(long wrong2) {
        this.wrong2 = wrong2;
    }

    @Override
    public long getWrongAnswer3() {
        return this.wrong3;
    }

    public void setWrongAnswer3(long wrong3) {
        this.wrong3 = wrong3;
    }

    @Override
    public long getQuestionId() {
        return this.id;
    }

    public void setQuestionId(long id) {
        this.id = id;
    }

    /**
     * Returns the same id as getQuestionId.
     */
    @Override
    public long getInnerQuestionId() {
        return this.id;
    }

    @Override
    public String getQuestionDB() {
        return PreferencesManager.getLanguageShort();
    }

}
