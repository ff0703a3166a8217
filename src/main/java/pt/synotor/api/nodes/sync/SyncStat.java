/*
 * Holds one statistics record as a flat set of twenty-three boxed counters and scores plus one
 * string, each with a plain getter and setter, and a map for extra name/value pairs. Nothing is
 * computed or checked: setters store what they get, getters return it unchanged, and any field not
 * set stays null. A caller that unboxes a value into a long must handle null first, or the
 * unboxing throws NullPointerException.
 */
package pt.synotor.api.nodes.sync;

import java.util.HashMap;
import java.util.Map;

public final class SyncStat {

    /**
     * These best values are stored as given; no setter compares a new value with the old one, so
     * keeping the higher value is up to the caller.
     */
    private Long bestGameScore;
    private Long bestQuestionScore;
    private Long bestSerie;
    /**
     * Ids are stored as given; nothing here looks them up or checks them.
     */
    private Long categoryId;
    /**
     * The only String among the data fields; it is stored and returned as given, with no parsing.
     */
    private String extra;
    /**
     * score and scoreWeek are separate fields; nothing here adds a weekly value into the total or
     * resets it.
     */
    private Long score;
    private Long scoreWeek;
    private Long totalGames;
    private Long totalGamesPerfect;
    /**
     * Draws, losses and wins are three separate counters, and nothing derives a total multiplayer
     * count from them.
     */
    private Long totalMultiplayerDraw;
    private Long totalMultiplayerLosses;
    private Long totalMultiplayerWins;
    /**
     * Nothing enforces that totalQuestionsCorrect stays at or below totalQuestions. A rate such as
     * 7 correct of 10 giving 0.7 must be computed by the caller, who has to guard against a null
     * or zero totalQuestions first.
     */
    private Long totalQuestions;
    private Long totalQuestionsCorrect;
    /**
     * totalStars and totalStarsPossible give a ratio only if the caller divides them, so 12 of 15
     * stars gives 0.8. A null or zero totalStarsPossible must be checked before dividing.
     */
    private Long totalStars;
    private Long totalStarsPossible;
    private Long totalStarsWeek;
    /**
     * Six podium counters in two groups of first, second and third place, one group with Event in
     * its name and one without; each is set and read on its own.
     */
    private Long totalWeekPodiumEventFirstPlace;
    private Long totalWeekPodiumEventSecondPlace;
    private Long totalWeekPodiumEventThirdPlace;
    private Long totalWeekPodiumFirstPlace;
    private Long totalWeekPodiumSecondPlace;
    private Long totalWeekPodiumThirdPlace;
    private Long userId;

    /**
     * A plain HashMap with no synchronization. A repeated name replaces its earlier value, and
     * getAdditionalProperties returns this same map rather than a copy.
     */
    final private HashMap<String, Object> additionalProperties = new HashMap<String, Object>();

    public final void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public final Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final Long getBestGameScore() {
        return bestGameScore;
    }

    public final Long getBestQuestionScore() {
        return bestQuestionScore;
    }

    public final Long getBestSerie() {
        return bestSerie;
    }

    public final Long getCategoryId() {
        return categoryId;
    }

    public final String getExtra() {
        return extra;
    }

    public final Long getScore() {
        return score;
    }

    public final Long getScoreWeek() {
        return scoreWeek;
    }

    public final Long getTotalGames() {
        return totalGames;
    }

    public final Long getTotalGamesPerfect() {
        return totalGamesPerfect;
    }

    public final Long getTotalMultiplayerDraw() {
        return totalMultiplayerDraw;
    }

    public final Long getTotalMultiplayerLosses() {
        return totalMultiplayerLosses;
    }

    public final Long getTotalMultiplayerWins() {
        return totalMultiplayerWins;
    }

    public final Long getTotalQuestions() {
        return totalQuestions;
    }

    public final Long getTotalQuestionsCorrect() {
        return totalQuestionsCorrect;
    }

    public final Long getTotalStars() {
        return totalStars;
    }

    public final Long getTotalStarsPossible() {
        return totalStarsPossible;
    }

    public final Long getTotalStarsWeek() {
        return totalStarsWeek;
    }

    public final Long getTotalWeekPodiumEventFirstPlace() {
        return totalWeekPodiumEventFirstPlace;
    }

    public final Long getTotalWeekPodiumEventSecondPlace() {
        return totalWeekPodiumEventSecondPlace;
    }

    public final Long getTotalWeekPodiumEventThirdPlace() {
        return totalWeekPodiumEventThirdPlace;
    }

    public final Long getTotalWeekPodiumFirstPlace() {
        return totalWeekPodiumFirstPlace;
    }

    public final Long getTotalWeekPodiumSecondPlace() {
        return totalWeekPodiumSecondPlace;
    }

    public final Long getTotalWeekPodiumThirdPlace() {
        return totalWeekPodiumThirdPlace;
    }

    public final Long getUserId() {
        return userId;
    }

    /**
     * Like every other setter in this class, this accepts null and negative values without a
     * check.
     */
    public final void setBestGameScore(Long bestGameScore) {
        this.bestGameScore = bestGameScore;
    }

    public final void setBestQuestionScore(Long bestQuestionScore) {
        this.bestQuestionScore = bestQuestionScore;
    }

    public final void setBestSerie(Long bestSerie) {
        this.bestSerie = bestSerie;
    }

    public final void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    public final void setScore(Long score) {
        this.score = score;
    }

    public final void setScoreWeek(Long scoreWeek) {
        this.scoreWeek = scoreWeek;
    }

    public final void setTotalGames(Long totalGames) {
        this.totalGames = totalGames;
    }

    public final void setTotalGamesPerfect(Long totalGamesPerfect) {
        this.totalGamesPerfect = totalGamesPerfect;
    }

    public final void setTotalMultiplayerDraw(Long totalMultiplayerDraw) {
        this.totalMultiplayerDraw = totalMultiplayerDraw;
    }

    public final void setTotalMultiplayerLosses(Long totalMultiplayerLosses) {
        this.totalMultiplayerLosses = totalMultiplayerLosses;
    }

    public final void setTotalMultiplayerWins(Long totalMultiplayerWins) {
        this.totalMultiplayerWins = totalMultiplayerWins;
    }

    public final void setTotalQuestions(Long totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public final void setTotalQuestionsCorrect(Long totalQuestionsCorrect) {
        this.totalQuestionsCorrect = totalQuestionsCorrect;
    }

    public final void setTotalStars(Long totalStars) {
        this.totalStars = totalStars;
    }

    public final void setTotalStarsPossible(Long totalStarsPossible) {
        this.totalStarsPossible = totalStarsPossible;
    }

    public final void setTotalStarsWeek(Long totalStarsWeek) {
        this.totalStarsWeek = totalStarsWeek;
    }

    public final void setTotalWeekPodiumEventFirstPlace(Long totalWeekPodiumEventFirstPlace) {
        this.totalWeekPodiumEventFirstPlace = totalWeekPodiumEventFirstPlace;
    }

    public final void setTotalWeekPodiumEventSecondPlace(Long totalWeekPodiumEventSecondPlace) {
        this.totalWeekPodiumEventSecondPlace = totalWeekPodiumEventSecondPlace;
    }

    public final void setTotalWeekPodiumEventThirdPlace(Long totalWeekPodiumEventThirdPlace) {
        this.totalWeekPodiumEventThirdPlace = totalWeekPodiumEventThirdPlace;
    }

    public final void setTotalWeekPodiumFirstPlace(Long totalWeekPodiumFirstPlace) {
        this.totalWeekPodiumFirstPlace = totalWeekPodiumFirstPlace;
    }

    public final void setTotalWeekPodiumSecondPlace(Long totalWeekPodiumSecondPlace) {
        this.totalWeekPodiumSecondPlace = totalWeekPodiumSecondPlace;
    }

    public final void setTotalWeekPodiumThirdPlace(Long totalWeekPodiumThirdPlace) {
        this.totalWeekPodiumThirdPlace = totalWeekPodiumThirdPlace;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }
}
