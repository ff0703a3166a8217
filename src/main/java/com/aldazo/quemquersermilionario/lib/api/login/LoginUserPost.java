/*
 * Request body for a username and password login; it hands the shared fields to UserPostObject and
 * adds the credentials under their post_key names.
 */
package com.aldazo.quemquersermilionario.lib.api.login;

import com.aldazo.quemquersermilionario.lib.api.post.UserPostObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;

public class LoginUserPost extends UserPostObject {

    public LoginUserPost(String token, String device_id, String push_token, String os, JSONArray friends, String username, String password) {
        // The id slot of UserPostObject is always null for this kind of login.
        super(null,token, device_id, push_token, os, friends);
        this.username = username;
        this.password = password;
    }

    @SerializedName("post_key_user_username")
    String username;

    @SerializedName("post_key_user_password")
    String password;
}
