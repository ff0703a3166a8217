/*
 * Gathers what the app reports about the player and device in one object. It combines the values
 * passed in, the achievements converted to a map, device fields from android.os.Build, a rooted
 * flag, the shared cheat object and the current extra-lives counts.
 */
package com.aldazo.quemquersermilionario.lib.api.post;

import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import org.json.JSONArray;

public class UserPostObject {
	@SerializedName("post_key_id")
	Long id;

	@SerializedName("post_key_user_version")
	String version;

	@SerializedName("post_key_user_platform")
	String platform;

	@SerializedName("post_key_premium")
	String premium;

	@SerializedName("post_key_user_region")
	String region;

	@SerializedName("post_key_user_achievements")
	HashMap<String,Integer> achievements;

	@SerializedName("post_key_user_device_brand")
	String deviceBrand;

	@SerializedName("post_key_user_device_model")
	String deviceModel;

	@SerializedName("post_key_user_device_version")
	String deviceVersion;

	@SerializedName("post_key_user_device_root")
	String deviceRoot;

	@SerializedName("post_key_user_app_debug")
	String appDebug;

	@SerializedName("post_key_user_app_cheats")
	CheatsPostObject appCheats;

    @SerializedName("post_key_user_extra_lives")
    ExtraLivesPostObject extraLives;

	public UserPostObject(Long id,
			String version, String platform, String premium, String region,
			JSONArray achievements) {
		super();
		this.id = id;
		this.version = version;
		this.platform = platform;
		this.premium = premium;
		this.region = region;

		// Each achievement number becomes a string key mapped to 1, so [3, 7, 3] gives {"3":1,
		// "7":1}; a null array gives an empty map.
		HashMap<String, Integer> tempAchievements = new HashMap<String, Integer>();
		if (achievements != null) {
			// the first unreadable entry stops the collection
			try {
				for (int index = 0; index < achievements.length(); index++) {
					final int tof = achievements.getInt(index);
					tempAchievements.put(tof + "", 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.achievements = tempAchievements;

		this.deviceBrand = android.os.Build.MANUFACTURER;
		this.deviceModel = android.os.Build.MODEL;
		// Release plus SDK level, e.g. "10 (29)"; a null release is shown as "-", giving "- (29)".
		this.deviceVersion = (android.os.Build.VERSION.RELEASE == null ? "-" : android.os.Build.VERSION.RELEASE) + " ("
				+ android.os.Build.VERSION.SDK_INT + ")";
		this.deviceRoot = Utils.isDeviceRooted()?"yes":"no";
		// Always "no" in this constructor.
		this.appDebug = "no";
		// CheatsPostObject.build returns one shared instance, while ExtraLivesPostObject.build
		// reads LifelineManager afresh on each construction.
		this.appCheats= CheatsPostObject.build();
        this.extraLives = ExtraLivesPostObject.build();

	}
}
