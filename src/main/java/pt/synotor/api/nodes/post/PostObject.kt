package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every request: SynoTorConverterFactory sends data as Base64 with its checksum.
 */
class PostObject<T>(
    @SerializedName("timestamp") internal var time: Long,
    @SerializedName("language") internal var language: String,
    @SerializedName("data") internal var data: T,
    @SerializedName("appName") internal var appName: String
)
