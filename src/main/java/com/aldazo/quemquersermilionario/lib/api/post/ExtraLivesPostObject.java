/*
 * Snapshots how many extra lives were added and removed, as reported by LifelineManager, into a
 * new object each time build is called.
 */
package com.aldazo.quemquersermilionario.lib.api.post;

import com.aldazo.quemquersermilionario.lib.utils.LifelineManager;
import com.google.gson.annotations.SerializedName;

public class ExtraLivesPostObject {

    @SerializedName("post_key_user_extra_lives_added")
    Long added;

    @SerializedName("post_key_user_extra_lives_removed")
    Long removed;

    public static ExtraLivesPostObject build() {
        ExtraLivesPostObject obj = new ExtraLivesPostObject();
        obj.added = LifelineManager.getAddedLives();
        obj.removed = LifelineManager.getRemovedLives();
        return obj;
    }
}
