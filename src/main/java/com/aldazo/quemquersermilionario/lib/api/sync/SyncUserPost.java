/*
 * Extends the user post body with a photo string sent under post_key_user_photo; all other user
 * fields go to UserPostObject's constructor unchanged.
 */
package com.aldazo.quemquersermilionario.lib.api.sync;

import com.aldazo.quemquersermilionario.lib.api.post.UserPostObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;

public class SyncUserPost extends UserPostObject {

    @SerializedName("post_key_user_photo")
    String photo;

    public SyncUserPost(Long id, String username, String firstName, String lastName, String firebaseId, JSONArray categories, String photo) {
        super(id, username, firstName, lastName, firebaseId, categories);
        this.photo = photo;
    }

}
