/*
 * Request body for a podium page: PostData supplies the language, and this class adds the page
 * number under post_key_page.
 */
package com.aldazo.quemquersermilionario.lib.api.podium;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

public class PodiumPostObject extends PostData {

    @SerializedName("post_key_page")
    int page;

    public PodiumPostObject(String language, int page) {
        super(language);
        this.page = page;
    }
}
