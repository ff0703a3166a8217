/*
 * Device fields of a sync, serialized under the @SerializedName keys, so appPackage goes as
 * "package", isDebug as "debug", hasRoot as "root" and cheatPost as "cheats". The constructor is
 * private, so the companion's build() is the only way to make one. version and cheatPost may be
 * null.
 */
package pt.synotor.api.nodes.post

import com.google.gson.annotations.SerializedName

/**
 * The device part of a sync.
 */
class DevicePostObject private constructor(
    @SerializedName("package") internal var appPackage: String,
    @SerializedName("version") internal var version: String?,
    @SerializedName("os") internal var os: String,
    @SerializedName("region") internal var region: String,
    @SerializedName("country") internal var country: String,
    @SerializedName("debug") internal var isDebug: Boolean,
    @SerializedName("root") internal var hasRoot: Boolean,
    @SerializedName("cheats") internal var cheatPost: String?
) {
    companion object {
        /**
         * Passes each argument to the constructor unchanged, in the same order.
         */
        fun build(appPackage: String, version: String?, os: String, region: String, country: String,
                  isDebug: Boolean, hasRoot: Boolean, cheatPost: String?): DevicePostObject =
            DevicePostObject(appPackage, version, os, region, country, isDebug, hasRoot, cheatPost)
    }
}
