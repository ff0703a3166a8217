package com.aldazo.quemquersermilionario.lib.api.friends;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendsPostObject extends PostData{
    /*
    id: identifier del cliente
    friend: array de ids de facebook del usuario
     */

    @SerializedName("post_key_id")
    Long id;

    @SerializedName("post_key_friends_facebook_ids")
    List<String> friends;

    /**
     * The friends list is kept by reference, so later changes to it show up when it is serialized.
     */
    public FriendsPostObject(String token, Long id, List<String> friends) {
        super(token);
        this.id = id;
        this.friends = friends;
    }
}
