/*
 * Assembles the main stats upload for one user: build reads each key in FIELDS_TO_SEND, suffixed
 * with the user suffix, from PreferencesManager and routes it through a switch into the matching
 * field, then attaches the per-category block from StatsInnerPostObject. Gson turns the fields
 * into JSON under their SerializedName keys, with the category block nested under
 * post_key_stats_question_stats. The object holds a snapshot, so later changes to the preferences
 * are not reflected in it.
 */
package com.aldazo.quemquersermilionario.lib.api.sync;

import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.google.gson.annotations.SerializedName;

public class StatsPostObject {

    /**
     * Each prefix must equal a case label in build exactly, since the switch compares whole
     * strings; an entry without a case is read and ignored, and a field without an entry stays
     * null.
     */
    public static final String[] FIELDS_TO_SEND = {
            // USER PREFS
            "user_prefs_user_score_temp_",
            "user_prefs_user_score_temp_week_",
            "user_prefs_user_time_record_",
            "user_prefs_user_time_best_score",
            // STATS 2
            "user_prefs_stats_best_game_",
            "user_prefs_stats_total_games_temp_",
            "user_prefs_stats_won_million_temp_",
            "user_prefs_stats_won_million_time_trial_temp_",
            "user_prefs_stats_lost_first_question_temp_",
            "user_prefs_stats_lost_last_question_temp_",
            "user_prefs_stats_rated_questions_temp_",
    };

    // User Prefs
    @SerializedName("post_key_stats_score")
    Long score;

    @SerializedName("post_key_stats_score_week")
    Long scoreWeek;

    @SerializedName("post_key_stats_time")
    Long time;

    @SerializedName("post_key_stats_time_best_score")
    Long timeBestScore;

    // Stats 1
    @SerializedName("post_key_stats_question_stats")
    StatsInnerPostObject questionStats;

    // Stats 2
    @SerializedName("post_key_stats_best_score")
    Long bestGameScore;

    @SerializedName("post_key_stats_total_games")
    Long totalGames;

    @SerializedName("post_key_stats_total_won_one_million")
    Long totalWonOneMillion;

    @SerializedName("post_key_stats_total_won_one_million_time_trial")
    Long totalWonOneMillionTimeTrial;

    @SerializedName("post_key_stats_total_lost_first_question")
    Long totalLostFirstQuestion;

    @SerializedName("post_key_stats_total_lost_last_question")
    Long totalLostLastQuestion;

    @SerializedName("post_key_stats_rated_questions")
    Long totalRatedQuestions;


    /**
     * Private so that instances come only from build.
     */
    private StatsPostObject() {}


    public static StatsPostObject build(String userSuffix) {
        StatsPostObject statsPostObject = new StatsPostObject();

        for (String fieldToSend : FIELDS_TO_SEND) {
            // For example the prefix "user_prefs_stats_total_games_temp_" with suffix "u1" reads
            // the key "user_prefs_stats_total_games_temp_u1", passing 0L as the default.
            long value = PreferencesManager.getSavedValue(fieldToSend+userSuffix, 0L);

            switch (fieldToSend) {
                case "user_prefs_user_score_temp_":
                    statsPostObject.score = value;
                    break;
                case "user_prefs_user_score_temp_week_":
                    // The week score ignores the key-built value and takes getUserScoreTempWeek
                    // instead, so the user suffix plays no part in it here.
                    statsPostObject.scoreWeek = PreferencesManager.getUserScoreTempWeek();
                    break;
                case "user_prefs_user_time_record_":
                    statsPostObject.time = value;
                    break;
                case "user_prefs_user_time_best_score":
                    statsPostObject.timeBestScore = value;
                    break;
                case "user_prefs_stats_best_game_":
                    statsPostObject.bestGameScore = value;
                    break;
                case "user_prefs_stats_total_games_temp_":
                    statsPostObject.totalGames = value;
                    break;
                case "user_prefs_stats_won_million_temp_":
                    statsPostObject.totalWonOneMillion = value;
                    break;
                case "user_prefs_stats_won_million_time_trial_temp_":
                    statsPostObject.totalWonOneMillionTimeTrial = value;
                    break;
                case "user_prefs_stats_lost_first_question_temp_":
                    statsPostObject.totalLostFirstQuestion = value;
                    break;
                case "user_prefs_stats_lost_last_question_temp_":
                    statsPostObject.totalLostLastQuestion = value;
                    break;
                case "user_prefs_stats_rated_questions_temp_":
                    statsPostObject.totalRatedQuestions = value;
                    break;
            }
        }

        // Filled after the loop with the same suffix, so the top-level and per-category counters
        // come from the same user's keys.
        statsPostObject.questionStats = StatsInnerPostObject.build(userSuffix);

        return statsPostObject;
    }

}
