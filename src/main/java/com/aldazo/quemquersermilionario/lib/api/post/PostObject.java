/*
 * Request envelope with token, timestamp, language and an optional PostData payload. The shorter
 * constructors chain to the full one and pass null for what they omit, so PostObject(language) has
 * no token, timestamp or data.
 */
package com.aldazo.quemquersermilionario.lib.api.post;

import com.google.gson.annotations.SerializedName;

public class PostObject {

	@SerializedName("post_key_data")
	PostData data;

	@SerializedName("post_key_id_token")
	String token;

	@SerializedName("post_key_timestamp")
	Long timeStamp;

	@SerializedName("post_key_language")
	String language;

	public PostObject(String language) {
		this(null,null,language);
	}

	public PostObject(String token, Long timeStamp, String language) {
		this(token, timeStamp,language,null);
	}

	public PostObject(String token, Long timeStamp, String language,
                      PostData data) {
		super();
		this.token = token;
		this.timeStamp = timeStamp;
		this.language = language;
		this.data = data;
	}
}
