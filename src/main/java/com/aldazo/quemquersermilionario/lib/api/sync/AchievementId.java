package com.aldazo.quemquersermilionario.lib.api.sync;

/**
 * One unlocked achievement in a user's data from the server: {"id": 12}.
 */
public class AchievementId {

    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
