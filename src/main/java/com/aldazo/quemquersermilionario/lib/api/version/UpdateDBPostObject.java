/*
 * Gson-serialisable post body that carries the database language string, both passed to the
 * PostData constructor and kept in its own field serialised as "post_key_database_language".
 */
package com.aldazo.quemquersermilionario.lib.api.version;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

public class UpdateDBPostObject extends PostData {
    @SerializedName("post_key_database_language")
    String dbLanguage;

    public UpdateDBPostObject(String dbLanguageString) {
        super(dbLanguageString);
        this.dbLanguage = dbLanguageString;
    }
}
