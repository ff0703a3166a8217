/*
 * Base for request payloads; each subclass carries the language under post_key_language.
 */
package com.aldazo.quemquersermilionario.lib.api.post;

import com.google.gson.annotations.SerializedName;

public abstract class PostData {

    @SerializedName("post_key_language")
    protected String language;

    public PostData(String language) {
        this.language = language;
    }
}
