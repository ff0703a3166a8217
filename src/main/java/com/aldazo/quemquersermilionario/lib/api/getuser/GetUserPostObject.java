/*
 * Request body to fetch one user: the token goes to PostData and the client id is written by Gson
 * under post_key_id.
 */
package com.aldazo.quemquersermilionario.lib.api.getuser;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

public class GetUserPostObject extends PostData {
    /*
    id: identifier del cliente
     */

    @SerializedName("post_key_id")
    Long id;

    public GetUserPostObject(String token, Long id) {
        super(token);
        this.id = id;
    }
}
