/*
 * Sign-up request body: the login post's fields, set by the superclass constructor, plus the user
 * name serialized under its own key.
 */
package com.aldazo.quemquersermilionario.lib.api.signup;

import com.aldazo.quemquersermilionario.lib.api.login.LoginUserPost;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;

public class SignUpUserPost extends LoginUserPost {

    @SerializedName("post_key_user_name")
    String name;

    public SignUpUserPost(String token,String email,String password,String facebookId,JSONArray jAchievements,String name,String photo,String device) {

        super(token, email, password, facebookId, jAchievements,photo,device);
        this.name=name;

    }

}
