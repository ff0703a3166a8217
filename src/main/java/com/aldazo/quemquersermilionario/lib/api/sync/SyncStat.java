/*
 * Carries a user's stats in the read-back direction: a flat set of nullable Long counters, a list
 * of per-category SyncQuestionStat entries and a map for extra properties, all set and read
 * through plain accessors. Beyond the counters that StatsPostObject sends, it also holds a user id
 * plus podium, question-factory and multiplayer counters. getQuestionStats(int) lets callers pick
 * one category's entry out of the list by its id.
 */
package com.aldazo.quemquersermilionario.lib.api.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncStat {

    /**
     * Every counter is a boxed Long and starts as null, so callers that unbox a getter result must
     * handle an unset value.
     */
    private Long idUser;
    private Long totalWonOneMillion;
    private Long totalRatedQuestions;
    private Long totalWonOneMillionTimeTrial;
    private Long totalLostFirstQuestion;
    private Long totalLostLastQuestion;
    private Long score;
    private Long timeBestScore;
    /**
     * These podium, question-factory and multiplayer counters have no matching field in
     * StatsPostObject.
     */
    private Long totalPodiumFirstPlace;
    private Long totalPodiumSecondPlace;
    private Long totalPodiumThirdPlace;
    private Long questionFactorySuggestedQuestions;
    private Long questionFactoryApprovedQuestions;
    private Long questionFactoryRejectedQuestions;
    private Long scoreWeek;
    private Long time;
    private Long bestGameScore;
    private Long totalGames;
    private Long totalMultiplayerWins;
    private Long totalMultiplayerDraw;
    private Long totalMultiplayerLosses;
    /**
     * Created empty with the object and only grown through setAdditionalProperty; no other code
     * here puts into it.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    /**
     * Stays null until setQuestionStats is called; the lookup by category treats null as having no
     * entries.
     */
    private List<SyncQuestionStat> questionStats;

    public Long getIdUser() {
        return idUser;
    }

    public void setIdUser(Long idUser) {
        this.idUser = idUser;
    }

    public Long getTotalWonOneMillion() {
        return totalWonOneMillion;
    }

    public void setTotalWonOneMillion(Long totalWonOneMillion) {
        this.totalWonOneMillion = totalWonOneMillion;
    }

    public Long getTotalRatedQuestions() {
        return totalRatedQuestions;
    }

    public void setTotalRatedQuestions(Long totalRatedQuestions) {
        this.totalRatedQuestions = totalRatedQuestions;
    }

    public Long getTotalWonOneMillionTimeTrial() {
        return totalWonOneMillionTimeTrial;
    }

    public void setTotalWonOneMillionTimeTrial(Long totalWonOneMillionTimeTrial) {
        this.totalWonOneMillionTimeTrial = totalWonOneMillionTimeTrial;
    }

    public Long getTotalLostFirstQuestion() {
        return totalLostFirstQuestion;
    }

    public void setTotalLostFirstQuestion(Long totalLostFirstQuestion) {
        this.totalLostFirstQuestion = totalLostFirstQuestion;
    }

    public Long getTotalLostLastQuestion() {
        return totalLostLastQuestion;
    }

    public void setTotalLostLastQuestion(Long totalLostLastQuestion) {
        this.totalLostLastQuestion = totalLostLastQuestion;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public Long getTimeBestScore() {
        return timeBestScore;
    }

    public void setTimeBestScore(Long timeBestScore) {
        this.timeBestScore = timeBestScore;
    }

    public Long getTotalPodiumFirstPlace() {
        return totalPodiumFirstPlace;
    }

    public void setTotalPodiumFirstPlace(Long totalPodiumFirstPlace) {
        this.totalPodiumFirstPlace = totalPodiumFirstPlace;
    }

    public Long getTotalPodiumSecondPlace() {
        return totalPodiumSecondPlace;
    }

    public void setTotalPodiumSecondPlace(Long totalPodiumSecondPlace) {
        this.totalPodiumSecondPlace = totalPodiumSecondPlace;
    }

    public Long getTotalPodiumThirdPlace() {
        return totalPodiumThirdPlace;
    }

    public void setTotalPodiumThirdPlace(Long totalPodiumThirdPlace) {
        this.totalPodiumThirdPlace = totalPodiumThirdPlace;
    }

    public Long getQuestionFactorySuggestedQuestions() {
        return questionFactorySuggestedQuestions;
    }

    public void setQuestionFactorySuggestedQuestions(Long questionFactorySuggestedQuestions) {
        this.questionFactorySuggestedQuestions = questionFactorySuggestedQuestions;
    }

    public Long getQuestionFactoryApprovedQuestions() {
        return questionFactoryApprovedQuestions;
    }

    public void setQuestionFactoryApprovedQuestions(Long questionFactoryApprovedQuestions) {
        this.questionFactoryApprovedQuestions = questionFactoryApprovedQuestions;
    }

    public Long getQuestionFactoryRejectedQuestions() {
        return questionFactoryRejectedQuestions;
    }

    public void setQuestionFactoryRejectedQuestions(Long questionFactoryRejectedQuestions) {
        this.questionFactoryRejectedQuestions = questionFactoryRejectedQuestions;
    }

    public Long getScoreWeek() {
        return scoreWeek;
    }

    public void setScoreWeek(Long scoreWeek) {
        this.scoreWeek = scoreWeek;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getBestGameScore() {
        return bestGameScore;
    }

    public void setBestGameScore(Long bestGameScore) {
        this.bestGameScore = bestGameScore;
    }

    public Long getTotalGames() {
        return totalGames;
    }

    public void setTotalGames(Long totalGames) {
        this.totalGames = totalGames;
    }

    public Long getTotalMultiplayerWins() {
        return totalMultiplayerWins;
    }

    public void setTotalMultiplayerWins(Long totalMultiplayerWins) {
        this.totalMultiplayerWins = totalMultiplayerWins;
    }

    public Long getTotalMultiplayerDraw() {
        return totalMultiplayerDraw;
    }

    public void setTotalMultiplayerDraw(Long totalMultiplayerDraw) {
        this.totalMultiplayerDraw = totalMultiplayerDraw;
    }

    public Long getTotalMultiplayerLosses() {
        return totalMultiplayerLosses;
    }

    public void setTotalMultiplayerLosses(Long totalMultiplayerLosses) {
        this.totalMultiplayerLosses = totalMultiplayerLosses;
    }

    /**
     * Returns the stored list itself, so edits to it change what getQuestionStats(int) finds.
     */
    public List<SyncQuestionStat> getQuestionStats() {
        return questionStats;
    }

    /**
     * Stores the reference as given, without copying, so a later change to the caller's list shows
     * up here.
     */
    public void setQuestionStats(List<SyncQuestionStat> questionStats) {
        this.questionStats = questionStats;
    }

    /**
     * Returns the live map rather than a copy, so callers can add or remove entries directly.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Putting a name that already exists replaces its earlier value, as HashMap does.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Scans the list in order and returns the first entry whose category id equals idCategory, or
     * null when the list is null or nothing matches; for example a list holding ids 1 and 3
     * returns the id-3 entry for 3 and null for 2, and if two entries share an id only the earlier
     * one is ever returned.
     */
    public SyncQuestionStat getQuestionStats(int idCategory) {
        // Find the stats of the given category
        if ( questionStats != null ) {
            for ( SyncQuestionStat stats : questionStats ) {
                // The Long id is unboxed and compared numerically with the int, so matching is by
                // value rather than by object identity.
                if ( stats.getIdCategory() == idCategory ) return stats;
            }
        }
        return null;
    }
}
