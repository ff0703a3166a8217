/*
 * Request body for a follow action: the token goes to PostData, while the client id, the followed
 * user's id and a type code are written by Gson under their post_key names.
 */
package com.aldazo.quemquersermilionario.lib.api.follow;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

public class FollowUserPostObject extends PostData{
    /*
     id: identifier del cliente
     */
    @SerializedName("post_key_id")
    Long id;

    @SerializedName("post_key_follow_user_id")
    Long friendId;

    @SerializedName("post_key_follow_user_type")
    Integer type;

    public FollowUserPostObject(String token, Long id, Long friendId, Integer type) {
        super(token);
        this.id = id;
        this.friendId = friendId;
        this.type = type;
    }
}
