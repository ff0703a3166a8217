/*
 * Holds one progress record as plain mutable state: nine boxed fields set one by one through
 * setters and read back through getters, plus a map for any extra name/value pairs. No method
 * checks or relates the values, so every field stays null until its setter runs. isCompletedYes is
 * the only method that derives anything from the stored state.
 */
package pt.synotor.api.nodes.sync;

import java.util.HashMap;
import java.util.Map;

public final class SyncProgress {

    private String isCompleted;
    private Long completedPercentage;
    private Long correctQuestions;
    private Long id;
    private String language;
    private Long level;
    private Long maxPoints;
    private Long stars;
    private Long userId;

    /**
     * Extra pairs go in through setAdditionalProperty, where a repeated name replaces its earlier
     * value. getAdditionalProperties hands back this same HashMap, so changes made through it show
     * up here.
     */
    final private java.util.HashMap<String, Object> additionalProperties = new java.util.HashMap<String, Object>();

    /**
     * Returns the raw completion text, which may be null or any string.
     */
    public final String isCompleted() {
        return isCompleted;
    }

    public final void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // The server marks completed progress with the value "yes".
    public final boolean isCompletedYes() {
        // Calling equals on the constant means a null field cannot throw. Null, or any other text
        // such as "Yes" with a capital letter, gives false.
        return "yes".equals(isCompleted);
    }

    public final Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public final Long getCompletedPercentage() {
        return completedPercentage;
    }

    public final Long getCorrectQuestions() {
        return correctQuestions;
    }

    public final Long getId() {
        return id;
    }

    public final String getLanguage() {
        return language;
    }

    public final Long getLevel() {
        return level;
    }

    public final Long getMaxPoints() {
        return maxPoints;
    }

    public final Long getStars() {
        return stars;
    }

    public final Long getUserId() {
        return userId;
    }

    public final void setCompleted(String isCompleted) {
        this.isCompleted = isCompleted;
    }

    public final void setCompletedPercentage(Long completedPercentage) {
        this.completedPercentage = completedPercentage;
    }

    public final void setCorrectQuestions(Long correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void setLevel(Long level) {
        this.level = level;
    }

    public final void setMaxPoints(Long maxPoints) {
        this.maxPoints = maxPoints;
    }

    public final void setStars(Long stars) {
        this.stars = stars;
    }

    public final void setUserId(Long userId) {
        this.userId = userId;
    }
}
