/*
 * Request body for a sync: pairs a UserPostObject and a StatsPostObject under post_key_user and
 * post_key_stats, with the post mode passed up to PostData.
 */
package com.aldazo.quemquersermilionario.lib.api.sync;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.aldazo.quemquersermilionario.lib.api.post.UserPostObject;
import com.google.gson.annotations.SerializedName;

/**
 * Used for sync stats.
 */
public class SyncDataPostObject extends PostData {

    @SerializedName("post_key_user")
    UserPostObject user;

    @SerializedName("post_key_stats")
    StatsPostObject stats;


    public SyncDataPostObject(String postMode, UserPostObject user, StatsPostObject stats) {
        super(postMode);
        this.user = user;
        this.stats = stats;
    }

}
