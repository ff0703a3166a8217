/*
 * Request body for a Facebook login: it hands the shared user fields to UserPostObject and adds
 * the Facebook id, display name and email, which Gson writes under the post_key names below.
 */
package com.aldazo.quemquersermilionario.lib.api.facebook;

import com.aldazo.quemquersermilionario.lib.api.post.UserPostObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;

public class LoginFacebookUserPost extends UserPostObject {

    public LoginFacebookUserPost(Long id, String token, String device_id, String push_token, String os, JSONArray friends, String facebookID, String username, String email) {
        super(id, token, device_id, push_token, os, friends);
        this.facebookId = facebookID;
        // The username argument is stored as name and sent under the name key.
        this.name = username;
        this.email = email;
    }

    @SerializedName("post_key_user_facebook_id")
    String facebookId;

    @SerializedName("post_key_user_name")
    String name;

    @SerializedName("post_key_user_email")
    String email;
}
