package com.aldazo.quemquersermilionario.lib.api.ranking;

import com.aldazo.quemquersermilionario.lib.api.sync.AchievementId;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncData;
import com.aldazo.quemquersermilionario.lib.api.sync.SyncStat;

import java.util.ArrayList;
import java.util.List;

/**
 * The full user behind a ranking row (RankingUser.getUser()): a user's data as the server sends it,
 * which RankingUser fills itself. The score is the all-time score of its stats, null while there are
 * no stats.
 */
public class RankingRealUser extends SyncData {

    public void setId(Long id) {
        this.id = id;
    }

    public Long getScore() {
        return stats == null ? null : stats.getScore();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setIsPremium(String isPremium) {
        this.isPremium = isPremium;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setStats(SyncStat stats) {
        this.stats = stats;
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
