package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.aldazo.quemquersermilionario.lib.api.sync.AchievementId;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncStat;

import java.util.ArrayList;
import java.util.List;

/**
 * The full user behind a ranking row (RankingUser.getUser()): who it is, its stats and its
 * achievements. The score is the all-time score of its stats, null while there are no stats.
 */
public class RankingRealUser {

    private Long id;
    private String name;
    private String facebookId;
    /**
     * "yes" or "no", as text.
     */
    private String isPremium;
    private String photo;
    private SyncStat stats;
    private List<AchievementId> achievements;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getScore() {
        return stats == null ? null : stats.getScore();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getIsPremium() {
        return isPremium;
    }

    public void setIsPremium(String isPremium) {
        this.isPremium = isPremium;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public SyncStat getStats() {
        return stats;
    }

    public void setStats(SyncStat stats) {
        this.stats = stats;
    }

    public List<AchievementId> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<AchievementId> achievements) {
        this.achievements = achievements;
    }

    /**
     * The ids of the unlocked achievements; empty when there are none. Entries without an id are
     * skipped.
     */
    public ArrayList<Integer> getAchievementsIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if (achievements != null) {
            for (AchievementId achievement : achievements) {
                if (achievement != null && achievement.getId() != null) {
                    ids.add(achievement.getId());
                }
            }
        }
        return ids;
    }
}
