/*
 * Gson-serialisable post body pairing a database language string, handed to PostData, with a
 * version number serialised as "post_key_version".
 */
package com.aldazo.quemquersermilionario.lib.api.version;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

public class VersionPostObject extends PostData {
    @SerializedName("post_key_version")
    Integer version;

    public VersionPostObject(String dbLanguageString, Integer version) {
        super(dbLanguageString);
        this.version = version;
    }
}
