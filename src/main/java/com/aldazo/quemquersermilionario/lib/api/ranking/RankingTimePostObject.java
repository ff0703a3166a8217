/*
 * Ranking request that also sends the player's best time score under
 * post_key_stats_time_best_score; all other fields and their rules come from RankingPostObject.
 */
package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RankingTimePostObject extends RankingPostObject {

    @SerializedName("post_key_stats_time_best_score")
    Long timeBestScore;

    public RankingTimePostObject(String language, Long id, Integer type, Long score, Long timeBestScore, int page, List<String> friends) {
        super(language,id,type,score,page,friends);

        this.timeBestScore = timeBestScore;

    }
}
