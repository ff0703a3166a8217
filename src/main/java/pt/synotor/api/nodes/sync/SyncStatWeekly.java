/*
 * Holds one per-week summary: four boxed totals, a week label kept as a string, a list of weekly
 * achievement entries and a map for extra name/value pairs. Values are only stored and returned,
 * and nothing sums the achievements into the totals.
 */
package pt.synotor.api.nodes.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SyncStatWeekly {

    /**
     * Stays null until setAchievements runs. The getter returns the stored list itself, so edits
     * made through it change this object.
     */
    private List<SyncAchievementWeekly> achievements;
    private Long totalGames;
    private Long totalPoints;
    private Long totalQuestions;
    private Long totalQuestionsCorrect;
    /**
     * Kept as an unparsed string; no method here reads a date from it.
     */
    private String week;

    /**
     * A repeated name in setAdditionalProperty replaces its earlier value, and
     * getAdditionalProperties returns this same map.
     */
    final private java.util.HashMap<String, Object> additionalProperties = new java.util.HashMap<String, Object>();

    public final void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public final List<SyncAchievementWeekly> getAchievements() {
        return achievements;
    }

    public final Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final Long getTotalGames() {
        return totalGames;
    }

    public final Long getTotalPoints() {
        return totalPoints;
    }

    public final Long getTotalQuestions() {
        return totalQuestions;
    }

    public final Long getTotalQuestionsCorrect() {
        return totalQuestionsCorrect;
    }

    public final String getWeek() {
        return week;
    }

    public final void setAchievements(List<SyncAchievementWeekly> achievements) {
        this.achievements = achievements;
    }

    public final void setTotalGames(Long totalGames) {
        this.totalGames = totalGames;
    }

    public final void setTotalPoints(Long totalPoints) {
        this.totalPoints = totalPoints;
    }

    public final void setTotalQuestions(Long totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public final void setTotalQuestionsCorrect(Long totalQuestionsCorrect) {
        this.totalQuestionsCorrect = totalQuestionsCorrect;
    }

    public final void setWeek(String week) {
        this.week = week;
    }
}
