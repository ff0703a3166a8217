/*
 * Request body for reporting a question: Gson sends the PostData token with the question id,
 * version, comment and chosen report type codes under the annotated keys, and the platform is
 * fixed to "Android".
 */
package com.aldazo.quemquersermilionario.lib.api.report;

import com.aldazo.quemquersermilionario.lib.api.post.PostData;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportPostObject extends PostData {
    @SerializedName("post_key_question_id")
    Long id;
    @SerializedName("post_key_question_version")
    Long version;
    @SerializedName("post_key_report_comment")
    String comment;
    @SerializedName("post_key_report_type")
    List<Integer> types;
    @SerializedName("post_key_user_platform")
    String platform="Android";

    public ReportPostObject(String token,Long id, Long version, String comment, List<Integer> types) {
        super(token);
        this.id = id;
        this.version = version;
        this.comment = comment;
        this.types = types;
    }
}
