/*
 * Keeps the player's statistics in preferences, with every key ending in the short language code
 * so each language has its own set. Most counters exist in a lasting form and a "temp" form.
 * checkRecords records a finished game: it adds the score to four score totals, updates the best
 * game and bumps both game counts. resetOnlineStats zeroes only the temp forms and empties the
 * local games database. updateInternalStats overwrites local values from SyncStat results. The
 * level is derived from total score plus 1000 points per game through a cubic threshold curve, and
 * category -2 holds totals over all categories.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import com.aldazo.quemquersermilionario.lib.classes.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import pt.synotor.api.nodes.sync.SyncStat;

public class Stats {

    /**
     * Category ids whose temp question counters resetOnlineStats clears; the overall bucket -2 is
     * not among them.
     */
    public static final int CATEGORIES[] = new int[]{
        4, 5, 6, 2, 1, 3, -1
    };

    public static final int CATEGORIES_RANKING[] = new int[]{
        -2, -1, 1, 2, 3, 4, 5, 6
    };

    public static final int CATEGORIES_PROFILE[] = new int[]{
        1, 2, 3, 4, 5, 6, -2
    };
    
    /**
     * Set by checkRecords before the finished game is counted, so it holds the level from before
     * that game.
     */
    public static long previousLevel = 1;

    /**
     * Threshold curve (l³ − 7l² + 17l − 12) × 10000, which rises with l. Level 1 gives −10000, 2
     * gives 20000, 3 gives 30000, 4 gives 80000, 5 gives 230000 and 6 gives 540000.
     */
    public static long pointsForLevel(long l) {
        return (long) ((Math.pow(l, 3) - 7 * Math.pow(l, 2) + (l * 17) - 12) * 10000);
    }

    /**
     * The level is one less than the first l whose threshold reaches the points, floored at 1.
     * Trace for 25000: −10000 and 20000 are below it, 30000 at l=3 stops the loop with level 4,
     * and subtracting 2 gives 2. Exactly 20000 gives 1, so a threshold must be exceeded, not just
     * met. Zero or negative points skip the loop and are clamped to 1.
     */
    public static long getCurrentLevel() {
        long pointsForLevel = 0;
        long level = 1;

        // Each game played counts as 1000 points toward the level, e.g. 15000 points over 10 games
        // make 25000.
        long points = getPointTotal() + getGameTotal() * 1000;

        while (pointsForLevel < points) {
            pointsForLevel = pointsForLevel(level);
            level += 1;
        }
        // After the loop, level is two past the answer: one for the final increment and one
        // because the last threshold computed was not passed.
        level -= 2;
        if (level < 1) level = 1;
        return level;
    }

    /**
     * Same walk as getCurrentLevel, but on caller-supplied values instead of stored ones, so the
     * two must change together.
     */
    public static long getLevelForPoints(long points, long gameTotal) {
        long pointsForLevel = 0;
        long level = 1;

        long pointsAndGames = points + gameTotal * 1000;

        while (pointsForLevel < pointsAndGames) {
            pointsForLevel = pointsForLevel(level);
            level += 1;
        }
        level -= 2;
        if (level < 1) level = 1;
        return level;
    }

    public static long getPointTotal() {
        return PreferencesManager.getUserScore();
    }

    public static long getGamePointRecord() {
        return PreferencesManager.getSavedValue("user_prefs_stats_best_game_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getGameTotal() {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_games_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getGameTotalTemp() {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_games_temp_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    /**
     * Adds questionNumber to the category's lasting and temp counters and to the lasting overall
     * counter. The overall counter lives under category -2, the key getQuestionsTotal(-2) reads,
     * and it has no temp form here.
     */
    public static void incrementTotalQuestions(int questionNumber, int category) {
        PreferencesManager.saveValue("user_prefs_stats_total_questions_" + category + PreferencesManager.getLanguageShort(), getQuestionsTotal(category) + questionNumber);
        PreferencesManager.saveValue("user_prefs_stats_total_questions_temp_" + category + PreferencesManager.getLanguageShort(), getQuestionsTotalTemp(category) + questionNumber);

        // Overall stats
        PreferencesManager.saveValue("user_prefs_stats_total_questions_-2" + PreferencesManager.getLanguageShort(), getQuestionsTotal(-2) + questionNumber);
    }

    public static long getQuestionsTotal() {
        return getQuestionsTotal(-2);
    }

    /**
     * Keys join the category and the language code with no separator, e.g. category 3 gives a key
     * ending in "_3" followed directly by the code.
     */
    public static long getQuestionsTotal(int category) {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_questions_" + category + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getQuestionsTotalTemp(int category) {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_questions_temp_" + category + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    /**
     * Mirrors incrementTotalQuestions for correct answers, using the same three kinds of key.
     */
    public static void incrementTotalQuestionsCorrect(int questionNumber, int category) {
        PreferencesManager.saveValue("user_prefs_stats_total_questions_correct_" + category + PreferencesManager.getLanguageShort(), getRightAnswersTotal(category) + questionNumber);
        PreferencesManager.saveValue("user_prefs_stats_total_questions_correct_temp_" + category + PreferencesManager.getLanguageShort(), getRightAnswersTotalTemp(category) + questionNumber);

        // Overall stats
        PreferencesManager.saveValue("user_prefs_stats_total_questions_correct_-2" + PreferencesManager.getLanguageShort(), getRightAnswersTotal(-2) + questionNumber);
    }

    public static long getRightAnswersTotal() {
        return getRightAnswersTotal(-2);
    }

    public static long getRightAnswersTotal(int category) {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_questions_correct_" + category + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getRightAnswersTotalTemp(int category) {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_questions_correct_temp_" + category + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getWrongAnswersTotal() {
        return getWrongAnswersTotal(-2);
    }

    /**
     * Derived, not stored: questions asked minus questions correct, from the same keys the other
     * getters read, e.g. 40 asked and 31 correct give 9.
     */
    public static long getWrongAnswersTotal(int category) {
        long total = PreferencesManager.getSavedValue("user_prefs_stats_total_questions_" + category + PreferencesManager.getLanguageShort(), 0L).longValue();
        long correct = PreferencesManager.getSavedValue("user_prefs_stats_total_questions_correct_" + category + PreferencesManager.getLanguageShort(), 0L).longValue();
        return total - correct;
    }

    public static long getMultiPlayerWins() {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_multiplayer_wins_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getMultiPlayerDraws() {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_multiplayer_draws_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getMultiPlayerDefeats() {
        return PreferencesManager.getSavedValue("user_prefs_stats_total_multiplayer_losses_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    /**
     * There is no separate counter; the total is always wins plus draws plus defeats.
     */
    public static long getMultiPlayerTotalChallenges() {
        return getMultiPlayerWins() + getMultiPlayerDraws() + getMultiPlayerDefeats();
    }

    public static long getPodiumFirstPlace() {
        return PreferencesManager.getSavedValue("user_prefs_stats_podium_first_place_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getPodiumSecondPlace() {
        return PreferencesManager.getSavedValue("user_prefs_stats_podium_second_place_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static long getPodiumThirdPlace() {
        return PreferencesManager.getSavedValue("user_prefs_stats_podium_third_place_" + PreferencesManager.getLanguageShort(), 0L).longValue();
    }

    public static void resetOnlineStats() {

        String suffix = PreferencesManager.getLanguageShort();

        // Reset temporary stats and the internal games database
        for (int category : CATEGORIES) {
            PreferencesManager.saveValue("user_prefs_user_score_temp_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_user_score_temp_week_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_total_games_temp_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_total_questions_temp_" + category + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_total_questions_correct_temp_" + category + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_won_million_temp_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_won_million_time_trial_temp_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_lost_first_question_temp_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_lost_last_question_temp_" + suffix, 0l);
            PreferencesManager.saveValue("user_prefs_stats_rated_questions_temp_" + suffix, 0l);
        }

        // After the counters are zeroed, every locally stored game is deleted from the app
        // database.
        App.Companion.DB().deleteAllGames();
    }

    // Check if a game is a new record and update score
    public static void checkRecords(boolean shouldGameEndTimer) {

        // Read before any total changes. Each call counts one more game, so calling it twice for
        // the same game counts that game twice.
        previousLevel = getCurrentLevel();

        String suffix = PreferencesManager.getLanguageShort();

        long currentScore = GameManager.INSTANCE.getCurrentScore();

        // The game's score goes into all four totals: lasting, weekly, temp and temp weekly.
        PreferencesManager.setUserScore(PreferencesManager.getUserScore() + currentScore);
        PreferencesManager.setUserScoreWeek(PreferencesManager.getUserScoreWeek() + currentScore);
        PreferencesManager.setUserScoreTemp(PreferencesManager.getUserScoreTemp() + currentScore);
        PreferencesManager.setUserScoreTempWeek(PreferencesManager.getUserScoreTempWeek() + currentScore);

        // Check if it's a new game record, if so save it in the preferences
        if (currentScore > getGamePointRecord()) {
            // The old best is read before this write, and a tie keeps it.
            PreferencesManager.saveValue("user_prefs_stats_best_game_" + suffix, currentScore);
        }

        // Save game count to keep track of points per game
        PreferencesManager.saveValue("user_prefs_stats_total_games_" + suffix, (getGameTotal() + 1));
        // Both game counts grow by one, so getCurrentLevel now counts this game as 1000 extra
        // points.
        PreferencesManager.saveValue("user_prefs_stats_total_games_temp_" + suffix, (getGameTotalTemp() + 1));
        if (shouldGameEndTimer) {
            // The index passed to endTimer gains one when the score is exactly 1,000,000, e.g. 14
            // becomes 15 for a winning game.
            GameManager.INSTANCE.endTimer(GameManager.INSTANCE.getCurrentQuestionIndex() + ((GameManager.INSTANCE.getCurrentScore() == 1000000L) ? 1 : 0));
        }
    }

    // Update internal stats from a list of SyncStat objects; the first entry holds the overall stats
    public static void updateInternalStats(List<SyncStat> results) {

        // Null results leave all stored stats untouched, and an empty list writes nothing.
        if (results == null) return;

        try {
            // i marks the first element, and ranking is that same element fetched through get(0).
            // Each of its fields is written only when non-null, so missing server values keep the
            // local ones.
            int i = 0;
            for (SyncStat syncStat : results) {
                if (i == 0) {
                    i++;
                    SyncStat ranking = results.get(0);
                    if (ranking.getBestGameScore() != null) {
                        PreferencesManager.saveValue("user_prefs_stats_best_game_" + PreferencesManager.getLanguageShort(), ranking.getBestGameScore());
                    }
                    if (ranking.getScore() != null) {
                        PreferencesManager.saveValue("user_prefs_user_score_" + PreferencesManager.getLanguageShort(), ranking.getScore());
                    }
                    if (ranking.getScoreWeek() != null) {
                        PreferencesManager.saveValue("user_prefs_user_score_week_" + PreferencesManager.getLanguageShort(), ranking.getScoreWeek());
                    }
                    if (ranking.getTotalGames() != null) {
                        PreferencesManager.saveValue("user_prefs_stats_total_games_" + PreferencesManager.getLanguageShort(), ranking.getTotalGames());
                    }
                    if (ranking.getExtra() != null) {
                        // extra is a JSON string, and each key present overwrites its local value.
                        // A value that getLong cannot read throws, which ends the whole update in
                        // the catch below and skips the remaining entries.
                        JSONObject extra = new JSONObject(ranking.getExtra());
                        if (extra.has("time")) {
                            PreferencesManager.saveValue("user_prefs_user_time_record_" + PreferencesManager.getLanguageShort(), extra.getLong("time"));
                        }
                        if (extra.has("timeBestScore")) {
                            PreferencesManager.saveValue("user_prefs_user_time_best_score" + PreferencesManager.getLanguageShort(), extra.getLong("timeBestScore"));
                        }
                        if (extra.has("totalMultiplayerWins")) {
                            PreferencesManager.saveValue("user_prefs_stats_total_multiplayer_wins_" + PreferencesManager.getLanguageShort(), extra.getLong("totalMultiplayerWins"));
                        }
                        if (extra.has("totalMultiplayerDraw")) {
                            PreferencesManager.saveValue("user_prefs_stats_total_multiplayer_draws_" + PreferencesManager.getLanguageShort(), extra.getLong("totalMultiplayerDraw"));
                        }
                        if (extra.has("totalMultiplayerLosses")) {
                            PreferencesManager.saveValue("user_prefs_stats_total_multiplayer_losses_" + PreferencesManager.getLanguageShort(), extra.getLong("totalMultiplayerLosses"));
                        }
                        if (extra.has("totalPodiumFirstPlace")) {
                            PreferencesManager.saveValue("user_prefs_stats_podium_first_place_" + PreferencesManager.getLanguageShort(), extra.getLong("totalPodiumFirstPlace"));
                        }
                        if (extra.has("totalPodiumSecondPlace")) {
                            PreferencesManager.saveValue("user_prefs_stats_podium_second_place_" + PreferencesManager.getLanguageShort(), extra.getLong("totalPodiumSecondPlace"));
                        }
                        if (extra.has("totalPodiumThirdPlace")) {
                            PreferencesManager.saveValue("user_prefs_stats_podium_third_place_" + PreferencesManager.getLanguageShort(), extra.getLong("totalPodiumThirdPlace"));
                        }
                        if (extra.has("questionFactorySuggestedQuestions")) {
                            PreferencesManager.setUserSuggestedQuestions(extra.getLong("questionFactorySuggestedQuestions"));
                        }
                        if (extra.has("questionFactoryApprovedQuestions")) {
                            PreferencesManager.setUserApprovedQuestions(extra.getLong("questionFactoryApprovedQuestions"));
                        }
                        if (extra.has("questionFactoryRejectedQuestions")) {
                            PreferencesManager.setUserRejectedQuestions(extra.getLong("questionFactoryRejectedQuestions"));
                        }
                        if (extra.has("totalWonOneMillion")) {
                            PreferencesManager.setUserWonOneMillion(extra.getLong("totalWonOneMillion"));
                        }
                        if (extra.has("totalWonOneMillionTimeTrial")) {
                            PreferencesManager.setUserWonOneMillionTimeTrial(extra.getLong("totalWonOneMillionTimeTrial"));
                        }
                        if (extra.has("totalLostFirstQuestion")) {
                            PreferencesManager.setUserLostFirstQuestion(extra.getLong("totalLostFirstQuestion"));
                        }
                        if (extra.has("totalLostLastQuestion")) {
                            PreferencesManager.setUserLostLastQuestion(extra.getLong("totalLostLastQuestion"));
                        }
                        if (extra.has("totalRatedQuestions")) {
                            PreferencesManager.setUserRatedQuestions(extra.getLong("totalRatedQuestions"));
                        }
                    }
                    continue;
                }
                // Later entries carry per-category totals. The long id joins into the same digits
                // as the int ids used by getQuestionsTotal, so id 4 updates the counters read for
                // category 4. Temp counters are not touched.
                long category = syncStat.getCategoryId();
                if (syncStat.getTotalQuestions() != null) {
                    PreferencesManager.saveValue("user_prefs_stats_total_questions_" + category + PreferencesManager.getLanguageShort(), syncStat.getTotalQuestions());
                }
                if (syncStat.getTotalQuestionsCorrect() != null) {
                    PreferencesManager.saveValue("user_prefs_stats_total_questions_correct_" + category + PreferencesManager.getLanguageShort(), syncStat.getTotalQuestionsCorrect());
                }
            }
        } catch (Exception e) {
            // A failure stops the update part way through, and values already saved stay saved.
            e.printStackTrace();
        }
    }

    /**
     * Acts once per set flag for the current language: the flag is cleared right after logout,
     * then user counters and the best game are zeroed, and achievements are saved empty and
     * requested again with true.
     */
    public static void checkIfShouldLogOut() {
        String suffix = PreferencesManager.getLanguageShort();
        if (PreferencesManager.getSavedValue("user_prefs_did_log_out_" + suffix, false)) {
            PreferencesManager.logout();
            PreferencesManager.saveValue("user_prefs_did_log_out_" + suffix, false);
            PreferencesManager.setUserApprovedQuestions(0L);
            PreferencesManager.setUserLostFirstQuestion(0L);
            PreferencesManager.setUserLostLastQuestion(0L);
            PreferencesManager.setUserRatedQuestions(0L);
            PreferencesManager.setUserRejectedQuestions(0L);
            PreferencesManager.setUserScore(0L);
            PreferencesManager.setUserSuggestedQuestions(0L);
            PreferencesManager.setUserTime(0L);
            PreferencesManager.setUserTimeBestScore(0L);
            PreferencesManager.setUserWonOneMillion(0L);
            PreferencesManager.setUserWonOneMillionTimeTrial(0L);
            PreferencesManager.saveUserAchievements(new ArrayList<>());
            AchievementsManager.Companion.getUserAchievements(true);
            PreferencesManager.saveValue("user_prefs_stats_best_game_" + PreferencesManager.getLanguageShort(), 0l);
        }
    }

}
