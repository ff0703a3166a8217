package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Ranking request payload: adds user id, ranking type, score, page and friend list to the language
 * from PostData.
 */
public class RankingPostObject extends PostData {

    @SerializedName("post_key_id")
    Long id;

    @SerializedName("post_key_ranking_type")
    int type;

    @SerializedName("post_key_score")
    Long score;

    @SerializedName("post_key_page")
    int page;

    @SerializedName("post_key_ranking_friends")
    List<String> friends;

    public RankingPostObject(String language, Long id,
                             Integer type, Long score, int page,
                             List<String> friends) {
        super(language);


        this.id = id;
        // type arrives as Integer but is stored as int, so a null type throws NullPointerException
        // here.
        this.type = type;
        this.score = score;
        this.page = page;
        this.friends = friends;
    }
}
