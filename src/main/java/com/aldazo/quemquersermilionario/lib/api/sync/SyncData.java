package com.aldazo.quemquersermilionario.lib.api.sync;

import java.util.List;

/**
 * Another user's public data as the server sends it: one stats object (with the per-category
 * question stats inside) and the unlocked achievements. Any field may be null when the server left
 * it out.
 */
public class SyncData {

    protected Long id;
    protected String name;
    protected String facebookId;
    /**
     * "yes" or "no", as text.
     */
    protected String isPremium;
    protected String photo;
    protected SyncStat stats;
    protected List<AchievementId> achievements;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getIsPremium() {
        return isPremium;
    }

    public String getPhoto() {
        return photo;
    }

    public SyncStat getStats() {
        return stats;
    }

    public List<AchievementId> getAchievements() {
        return achievements;
    }
}
