/*
 * Builds the per-category part of the stats upload: for each of six category numbers it reads
 * saved counters from PreferencesManager and places them in an object that Gson serializes under
 * the keys "1" to "6". StatsPostObject.build calls build with the user suffix, and each inner
 * object reads its keys in its own constructor, so the values reflect the saved preferences at the
 * moment build runs.
 */
package com.aldazo.quemquersermilionario.lib.api.sync;

import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.google.gson.annotations.SerializedName;

public class StatsInnerPostObject {

    /**
     * Key prefixes read for each category; every entry needs a matching case in the inner
     * constructor's switch, or its value is read and then dropped.
     */
    public static final String[] FIELDS_TO_SEND = {
            // STATS 1
            "user_prefs_stats_total_questions_temp_",
            "user_prefs_stats_total_questions_correct_temp_",
    };

    // Geography
    @SerializedName("1")
    StatsQuestionInnerPostObject geography;

    // Entertainment
    @SerializedName("2")
    StatsQuestionInnerPostObject entertainment;

    // History
    @SerializedName("3")
    StatsInnerPostObject.StatsQuestionInnerPostObject history;

    // Art
    @SerializedName("4")
    StatsQuestionInnerPostObject art;

    // Science
    @SerializedName("5")
    StatsQuestionInnerPostObject science;

    // Sports
    @SerializedName("6")
    StatsQuestionInnerPostObject sports;


    /**
     * Private so that instances come only from build, which fills all six categories.
     */
    private StatsInnerPostObject() {}

    public static StatsInnerPostObject build(String userSuffix) {
        StatsInnerPostObject statsInnerPostObject = new StatsInnerPostObject();
        statsInnerPostObject.geography = new StatsQuestionInnerPostObject(1, userSuffix);
        statsInnerPostObject.entertainment = new StatsQuestionInnerPostObject(2, userSuffix);
        statsInnerPostObject.history = new StatsQuestionInnerPostObject(3, userSuffix);
        statsInnerPostObject.art = new StatsQuestionInnerPostObject(4, userSuffix);
        statsInnerPostObject.science = new StatsQuestionInnerPostObject(5, userSuffix);
        statsInnerPostObject.sports = new StatsQuestionInnerPostObject(6, userSuffix);
        return statsInnerPostObject;
    }


    public static class StatsQuestionInnerPostObject {

        // Stats 1
        @SerializedName("post_key_stats_total_questions")
        Long totalQuestions;

        @SerializedName("post_key_stats_total_questions_correct")
        Long totalQuestionsCorrect;


        public StatsQuestionInnerPostObject(int category, String userSuffix) {
            for (String fieldToSend : FIELDS_TO_SEND) {
                // The key is prefix, category number and suffix joined, e.g. category 3 and suffix
                // "u1" give "user_prefs_stats_total_questions_temp_3u1", with 0L passed as the
                // fallback value.
                long value = PreferencesManager.getSavedValue(fieldToSend+category+userSuffix, 0L);

                switch (fieldToSend) {
                    // Stats 1
                    case "user_prefs_stats_total_questions_temp_":
                        this.totalQuestions = value;
                        break;
                    case "user_prefs_stats_total_questions_correct_temp_":
                        this.totalQuestionsCorrect = value;
                        break;
                }
            }
        }
    }

}
