/*
 * Keeps app and user settings in two private SharedPreferences files. In the first, each value is
 * turned into text, Base64-encoded and passed through WMSecurityManager.encryptString before it is
 * written. The second holds plain longs and booleans. The typed getters and setters below all go
 * through saveValue/getSavedValue or the NoEnc helpers, and the type of the default value decides
 * how stored text is parsed back. Several keys end with the current user id or short language, so
 * what they read depends on BaseApp.user and getLanguageShort at call time. logout clears local
 * user data before it resets the stored user id.
 */
package pt.synotor.walkmebase.managers

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.Purchase
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.LocalPreferencesManager
import com.aldazo.quemquersermilionario.lib.db.DB
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as V6PreferencesManager
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.views.dialogs.GameModeDialog
import com.synotor.security.WMSecurityManager
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.json.JSONStringer
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize

/**
 * commit() writes to disk synchronously, and the writers below call it; this annotation silences
 * the lint warning about that.
 */
@SuppressLint("ApplySharedPref")
object PreferencesManager {

    /* Base */
    val PREFERENCES_NAME = "user_prefs_v3_" + BaseApp.context.packageName
    /**
     * This second file holds unencrypted long and boolean values; both file names include the
     * package name, so each app package gets its own pair of files.
     */
    val PREFERENCES_NAME_DEF = "user_prefs_def_v3_" + BaseApp.context.packageName

    /**
     * Encodes one value for the encrypted file: Booleans become "1"/"0", anything else becomes its
     * string form through concatenation. That text is then Base64-encoded and encrypted. For
     * example, true becomes "1", then "MQ==", then the encrypted string.
     */
    fun saveValue(value: Any?, key: String) {
        val prefs = BaseApp.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()

        val tempValue = if (value is Boolean) {
            if (value) "1" else "0"
        } else {
            "" + value
        }

        // NO_WRAP keeps the encoded text on one line, matching the flag getSavedValue uses when
        // decoding.
        val encBase64 = String(Base64.encode(tempValue.toByteArray(), Base64.NO_WRAP), Charset.forName("UTF-8"))

        val encrypted = WMSecurityManager.encryptString(encBase64)

        editor.putString(key, encrypted).apply()
        editor.commit()
    }

    /**
     * Reads a value from the encrypted file and returns it with the same type as defaultValue.
     * Callers cast the result, so the default must have the exact type they cast to (for example
     * -1L, not -1, for a Long).
     */
    fun getSavedValue(defaultValue: Any?, key: String): Any? {
        val prefs = BaseApp.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        // Boolean defaults are mapped to "1"/"0" here, so the missing-key fallback below has the
        // same text form that saveValue would write.
        val initial = if (defaultValue is Boolean) {
            if (defaultValue) "1" else "0"
        } else {
            defaultValue
        }

        return try {
            // A missing key yields the default's own text, which is still unencrypted.
            val getSaved = prefs.getString(key, "" + initial)

            // Text equal to the default's plain form is used as is, without decryption, so missing
            // keys never reach decryptString. For example, getSavedValue(0L, key) with nothing
            // stored gets "0", and toLong gives 0.
            val notEnc: String = if (getSaved == "" + initial) {
                getSaved!!
            } else {
                val tempValue = WMSecurityManager.decryptString(getSaved!!)
                String(Base64.decode(tempValue.toByteArray(), Base64.NO_WRAP), Charset.forName("UTF-8"))
            }

            // The runtime type of defaultValue picks the parser. For types not listed, the default
            // itself is returned whatever is stored.
            when (defaultValue) {
                is String -> {
                    notEnc
                }
                is Double -> {
                    notEnc.toDouble()
                }
                is Float -> {
                    notEnc.toFloat()
                }
                is Int -> {
                    notEnc.toInt()
                }
                is Long -> {
                    notEnc.toLong()
                }
                is Boolean -> {
                    notEnc == "1"
                }
                else -> {
                    defaultValue
                }
            }
        } catch (e: Exception) {
            saveValue(defaultValue!!, key) //Reset
            getSavedValue(defaultValue, key)
        }
    }

    fun saveValueLongNoEnc(value: Long, key: String) {
        val prefs = BaseApp.context.getSharedPreferences(PREFERENCES_NAME_DEF, Context.MODE_PRIVATE)

        val editor = prefs.edit()
        // Values in this file are stored with their own SharedPreferences types, so they are
        // readable without WMSecurityManager.
        editor.putLong(key, value).commit()
    }

    fun saveValueBooleanNoEnc(key: String, value: Boolean) {
        val prefs = BaseApp.context.getSharedPreferences(PREFERENCES_NAME_DEF, Context.MODE_PRIVATE)

        val editor = prefs.edit()
        editor.putBoolean(key, value).commit()
    }

    fun getSavedValueLongNoEnc(defaultValue: Long, key: String): Long {
        val prefs = BaseApp.context.getSharedPreferences(PREFERENCES_NAME_DEF, Context.MODE_PRIVATE)

        return try {
            // getLong throws ClassCastException if the key holds another type; the catch then
            // returns the default.
            val getSaved = prefs.getLong(key, defaultValue)
            getSaved
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    fun getSavedValueBooleanNoEnc(key: String, defaultValue: Boolean): Boolean {
        val prefs = BaseApp.context.getSharedPreferences(PREFERENCES_NAME_DEF, Context.MODE_PRIVATE)

        return try {
            val getSaved = prefs.getBoolean(key, defaultValue)
            getSaved
        } catch (e: Exception) {
            e.printStackTrace()
            defaultValue
        }
    }

    /* User / base */
    fun getUserId(): Long {
        // -1L stands for no logged-in user; the Long default makes the cast to Long valid.
        val id = getSavedValue(-1L, "user_prefs_user_id") as Long

        return id
    }

    fun setUserId(id: Long) {
        saveValue(id, "user_prefs_user_id")
    }

    fun hasLogin(): Boolean {
        return getUserId() != -1L
    }

    fun logout() {

        // Records the logout in the plain file before any data is cleared.
        saveValueBooleanNoEnc("user_prefs_did_logout", true)

        /* Desregistar notificações */
        ParseManager.updateNotificationRegistration(-1)

        /* Resetar dados storage */
        PreferencesManager.setTotalPointsWeek(0L)

        /* App user / reset / stats / podium / question ratings / gold history */
        App.UserDB().statDao().deleteAll()
        App.UserDB().gameDao().deleteAll()
        App.UserDB().podiumDao().deleteAll()
        App.UserDB().questionRatingDao().deleteAll()

        // With a real user id, gold history and the user row are deleted as well; in both branches
        // App._user is cleared before App.user is read again.
        if (App.user.id != -1L) {
            App.UserDB().goldHistoryDao().deleteAll()

            App.UserDB().userDao().delete(App.user)
            App._user = null
            App.user.buildAggregate()

            /* Update paid services */
            App.user.premium = if (InAppManager.hasInApp(App.context.localize(R.string.inAppNoAdsSku))) "yes" else ""
            // The purchase flags are set to "yes" or empty from InAppManager.hasInApp for each
            // SKU.
            App.user.boughtStarterPack = if (InAppManager.hasInApp(App.context.localize(R.string.inAppStarterPackSku))) "yes" else ""
            App.user.boughtVipPack = if (InAppManager.hasInApp(App.context.localize(R.string.inAppPremiumPackSku))) "yes" else ""
        } else {
            App._user = null
            App.user.buildAggregate()
        }

        // Runs after either branch, so the rebuilt user is saved.
        App.user.update()

        /* Pref local user */
        setUserId(-1L)
    }

    /**
     * Returns the current user's weekly point total and zeroes it when the week changes. The
     * French locale gives Monday-based week numbering.
     */
    fun scoreForWeek(): Long {
        val c = Calendar.getInstance(Locale.FRANCE)

        // The default is the current week, so a user with no stored week number is not reset on
        // first read.
        val weekNumber = getSavedValue(c.get(Calendar.WEEK_OF_YEAR), "user_prefs_user_score_week_number_" + BaseApp.user.id) as Int
        // For example, stored week 12 and current week 13: 13 is saved, the total is set to 0, and
        // 0 is returned.
        if (weekNumber != c.get(Calendar.WEEK_OF_YEAR)) {
            saveValue(c.get(Calendar.WEEK_OF_YEAR), "user_prefs_user_score_week_number_" + BaseApp.user.id)
            setTotalPointsWeek(0L)
        }

        val scoreWeek = getSavedValue(0L, "user_prefs_stats_total_points_week_" + BaseApp.user.id) as Long

        return scoreWeek
    }

    fun setTotalPointsWeek(points: Long) {
        // The key includes BaseApp.user.id, so each user id on the device has its own weekly
        // total.
        val key = "user_prefs_stats_total_points_week_" + BaseApp.user.id

        saveValue(points, key)
    }

    /* User / language */
    val SUPPORTED_LANGUAGES: ArrayList<String> = LocalPreferencesManager.SUPPORTED_LANGUAGES.let {
        // The list is the one held by LocalPreferencesManager and is filled in place only when
        // empty, so that object sees the eight entries too.
        if (it.isEmpty()) {
            it.add("")   //0
            it.add("")         //1
            it.add("")     //2
            it.add("")       //3
            it.add("")   //4
            it.add("")     //5
            it.add("")        //6
            it.add("")   //7
        } else {
            /* No Config */
        }

        it
    }

    /**
     * Cache for getLanguageShort; setLanguage sets it back to null so the next call recomputes it.
     */
    var currentShortLanguage: String? = null

    /**
     * With one supported language, that language is returned directly. Otherwise the value comes
     * from V6PreferencesManager, and a bare code may be extended with the device country.
     */
    fun getLanguage(): String {
        return if (SUPPORTED_LANGUAGES.size == 1) {
            SUPPORTED_LANGUAGES[0].let {
                if (it == "") {
                    ""
                } else {
                    it
                }
            }
        } else {
            // v6's language (its settings choose it): one language for both versions
            var selected = V6PreferencesManager.getLanguage()

            /* Only a bare language code gets a region appended */
            if (selected.split("_").dropLastWhile { s -> s.isEmpty() }.toTypedArray().size < 2) {
                // Case-insensitive search of SUPPORTED_LANGUAGES; return@let leaves the iterator
                // block at the first match with contains still true.
                val isSupported = SUPPORTED_LANGUAGES.let {
                    var contains = false

                    it.iterator().let {
                        while(it.hasNext()) {
                            val next = it.next()
                            if (next.equals(selected, true)) {
                                contains = true
                                return@let
                            } else {
                                contains = false
                            }
                        }
                    }

                    contains
                }

                // A bare code that is not supported is replaced by a fixed value chosen by whether
                // the code and the device country are set.
                selected = if (!isSupported && selected.equals("", true) && Locale.getDefault().country.equals("", true)) {
                    ""
                } else if (!isSupported && selected.equals("", true)) {
                    ""
                } else if (!isSupported) {
                    if (Locale.getDefault().country.equals("", true)) {
                        ""
                    } else {
                        ""
                    }
                } else {
                    // A supported bare code gets the device country, so "pt" with country "BR"
                    // gives "pt_BR".
                    selected + "_" + Locale.getDefault().country
                }
            }

            selected
        }
    }

    /**
     * Returns the cached value when set. With one supported language, it returns that language
     * without caching it.
     */
    fun getLanguageShort(): String {
        return if (currentShortLanguage != null) {
            currentShortLanguage!!
        } else {
            if (SUPPORTED_LANGUAGES.size == 1) {
                SUPPORTED_LANGUAGES[0]
            } else {
                var current = V6PreferencesManager.getLanguageShort()

                if (current.equals("", true)) {
                    current = ""
                } else if (current.equals("", true)) {
                    current = ""
                } else if (current.equals("", true)) {
                    current = ""
                }

                // Only the part before the first "_" is kept, so "pt_BR" becomes "pt".
                val currentSplit = current.split("_").dropLastWhile { it.isEmpty() }.toTypedArray()

                if (currentSplit.isNotEmpty()) {
                    current = currentSplit[0]
                }

                // This check is case-sensitive, unlike the search in getLanguage; an unmatched
                // code is replaced by the fallback before caching.
                if (!SUPPORTED_LANGUAGES.contains(current)) {
                    current = if (SUPPORTED_LANGUAGES.size == 1) {
                        SUPPORTED_LANGUAGES[0]
                    } else {
                        ""
                    }
                }

                currentShortLanguage = current

                current
            }
        }
    }

    /**
     * Stores the chosen language encrypted under "preferences_language" and clears the
     * short-language cache.
     */
    fun setLanguage(language: String) {
        val corrected = if (language.equals("", true)) {
            ""
        } else {
            language
        }

        val toSet = if (corrected.equals("", true)) {
            ""
        } else {
            corrected
        }

        currentShortLanguage = null
        saveValue(toSet, "preferences_language")
    }

    /**
     * Country codes compared with getOriginalLocale() in setRegionBasedOnLanguage.
     */
    val SUPPORTED_LATIN_REGIONS: ArrayList<String> = arrayListOf(
            "","",
            "","",
            "","",
            "","",
            "","",
            "","",
            "","",
            "","",
            "","",
            "",""
    )

    /**
     * Picks the saved region from the language's prefix and suffix, or from the original device
     * country, and falls back to "All".
     */
    fun setRegionBasedOnLanguage(language: String, isFirst: Boolean) {

        // Unless isFirst is true, this runs only once, guarded by a flag in the plain file;
        // isFirst forces the region to be rewritten.
        if (!isFirst && getSavedValueBooleanNoEnc("user_prefs_did_set_region", false)) {
            return
        }

        // The flag is set before the region is written.
        saveValueBooleanNoEnc("user_prefs_did_set_region", true)

        if (language.lowercase(Locale.ENGLISH).startsWith("")) {
            if (language.lowercase(Locale.ENGLISH).endsWith("")) {
                saveValue("", "user_prefs_saved_region")
            } else if (language.lowercase(Locale.ENGLISH).endsWith("")) {
                saveValue("", "user_prefs_saved_region")
            } else {
                saveValue("All", "user_prefs_saved_region")
            }
        } else {
            if (language.lowercase(Locale.ENGLISH).startsWith("")) { /* Possibly Latin */
                // Uses the device country captured on first use instead of the current one.
                val originalLanguage = getOriginalLocale()

                if (originalLanguage.equals("", true)) {
                    saveValue("", "user_prefs_saved_region")
                } else {
                    saveValue(if (SUPPORTED_LATIN_REGIONS.contains(originalLanguage)) {
                        ""
                    } else {
                        "All"
                    }, "user_prefs_saved_region")
                }

            } else {
                saveValue("All", "user_prefs_saved_region")
            }
        }
    }

    /**
     * Until a non-empty country is stored, each call saves and returns the current device country.
     * After that, the first saved country is returned even if device settings change.
     */
    fun getOriginalLocale(): String {
        var loc = getSavedValue("", "user_prefs_original_locale_config_country") as String

        if (loc == "") {
            saveValue(Locale.getDefault().country, "user_prefs_original_locale_config_country")
            loc = Locale.getDefault().country
        }

        return loc
    }

    fun getRegion(): String {
        // With no saved region, "All" is returned.
        return getSavedValue("All", "user_prefs_saved_region") as String
    }

    fun canUseImageQuestions(): Boolean {
        // Defaults to on only when Utils.isVoiceOverActive() is false; a stored choice overrides
        // it.
        return getSavedValue(!Utils.isVoiceOverActive(), "user_prefs_settings_image_questions") as Boolean
    }

    fun canUseSongQuestions(): Boolean {
        return getSavedValue(!Utils.isVoiceOverActive(), "user_prefs_settings_song_questions") as Boolean
    }

    fun canUseTextQuestions(): Boolean {
        return getSavedValue(true, "user_prefs_settings_text_questions") as Boolean
    }

    fun canPlaySound(): Boolean {
        return getSavedValue(true, "user_prefs_settings_sound") as Boolean
    }

    fun canPlayMusic(): Boolean {
        return getSavedValue(true, "user_prefs_settings_music") as Boolean
    }

    fun canVibrate(): Boolean {
        // Unlike the image and song settings, this defaults to on only when
        // Utils.isVoiceOverActive() is true.
        return getSavedValue(Utils.isVoiceOverActive(), "user_prefs_settings_vibration") as Boolean
    }

    /* In app / premium */
    fun isPremium(): Boolean {
        // Checks the user's stored premium flag, then the user's own premium, VIP and starter pack
        // checks, then InAppManager for the three SKUs; any match gives true.
        return if (BaseApp.user.premium == "yes") {
            true
        } else if (BaseApp.user.isPremiumBool() || BaseApp.user.isVip() || BaseApp.user.getHasStarterPack()) {
            true
        } else {
            if (InAppManager.hasInApp(App.context.localize(R.string.inAppPremiumPackSku)) || InAppManager.hasInApp(App.context.localize(R.string.inAppStarterPackSku)) || InAppManager.hasInApp(App.context.localize(R.string.inAppNoAdsSku))) {
                true
            } else {
                false
            }
        }
    }

    /* In app / inventory */
    fun saveInventory(inventory: List<Purchase>?) {
        // The count, or "null", is only logged, and only in debug builds.
        val items = inventory?.size ?: "null"

        if (BaseApp.isDebug()) {
            Log.e("InApp", "" + items)
        }

        // Builds a JSON array with one object per purchase from its originalJson plus fields taken
        // from Purchase itself. Any exception replaces the whole result with an empty string.
        val toSend: String = try {
            val stringer = JSONStringer()
            stringer.array()

            inventory?.iterator()?.let {
                while(it.hasNext()) {
                    // Null entries add no object to the array.
                    it.next()?.let {
                        val jsonDetails = JSONObject(it.originalJson)

                        stringer.`object`()
                        stringer.key("orderId")
                        // An empty orderId is turned into null and then written as "".
                        stringer.value(jsonDetails.optString("orderId").run {
                            if (isNullOrEmpty()) {
                                null
                            } else {
                                this
                            }
                        } ?: "")
                        stringer.key("packageName")
                        stringer.value(jsonDetails.optString("packageName"))
                        stringer.key("productId")
                        // Only the first SKU of each purchase is recorded.
                        stringer.value(it.skus.first())
                        stringer.key("purchaseTime")
                        stringer.value(jsonDetails.optLong("purchaseTime"))

                        /* Defaults to 1 when missing; 4 is stored as 2, anything else as 1 */
                        stringer.key("purchaseState")
                        stringer.value(if (jsonDetails.optInt("purchaseState", 1) == 4) 2 else 1)

                        stringer.key("developerPayload")
                        stringer.value(jsonDetails.optString("developerPayload"))
                        stringer.key("purchaseToken")
                        stringer.value(it.purchaseToken)
                        stringer.key("acknowledged")
                        // acknowledged defaults to true when the field is absent.
                        stringer.value(jsonDetails.optBoolean("acknowledged", true))
                        stringer.key("autoRenewing")
                        stringer.value(jsonDetails.optBoolean("autoRenewing"))
                        stringer.key("signature")
                        stringer.value(it.signature)

                        // Pairs the account and profile id fields of the purchase JSON for the
                        // optional keys below.
                        val jsonSubObj = run {
                            val obfuscatedAccountId = jsonDetails.optString("obfuscatedAccountId")
                            val obfuscatedProfileId = jsonDetails.optString("obfuscatedProfileId")

                            if (obfuscatedAccountId == null && obfuscatedProfileId == null) {
                                null
                            } else {
                                Pair(obfuscatedAccountId, obfuscatedProfileId)
                            }
                        }

                        // Each id is written only when it is non-null.
                        jsonSubObj?.let {
                            it.first?.let {
                                stringer.key("obfuscatedAccountId")
                                stringer.value(it)
                            }

                            it.second?.let {
                                stringer.key("obfuscatedProfileId")
                                stringer.value(it)
                            }
                        }

                        stringer.endObject()
                    }
                }
            }

            stringer.endArray()
            stringer.toString()
        } catch (e: Exception) {
            ""
        }

        // Stored through saveValue, so the inventory JSON is encrypted like the other values,
        // including when it is an empty string.
        saveValue(toSend, "user_prefs_in_app_inventory")
    }

    /**
     * Each short language has its own version key; the default comes from DB for that language and
     * must be an Int for the cast.
     */
    fun getOnlineVersion(): Int {
        val key = "user_prefs_online_version_" + getLanguageShort()

        return getSavedValue(DB.getDefaultOnlineVersionForLanguage(getLanguageShort()), key) as Int
    }

    fun setOnlineVersion(version: Int) {
        val key = "user_prefs_online_version_" + getLanguageShort()

        saveValue(version, key)
    }

    /* Game settings */
    val apiLanguage: String
        get() {
        // Maps the short code "us" to "en" for the API; every other code passes through unchanged.
        return if (PreferencesManager.getLanguageShort() == "us") "en" else PreferencesManager.getLanguageShort()
    }

    val localRegion: String
        get() = PreferencesManager.getRegion()

    val selectedGameCategory: Int
        get() {
        // Stored as a long in the plain file, with default category 1, and narrowed to Int on
        // read.
        return PreferencesManager.getSavedValueLongNoEnc(1L, "user_prefs_game_selected_category").toInt()
    }

    fun setSelectedGameCategory(categoryId: Int) {
        PreferencesManager.saveValueLongNoEnc(categoryId.toLong(), "user_prefs_game_selected_category")
    }

    val selectedGameMode: GameModeDialog.GameModeDialogAction
        get() {
        // Stored values 0 to 4 map to CLASSIC, TIME, CATEGORIES, MULTIPLAYER and SUBCATEGORY; any
        // other value gives CLOSE.
        val savedGameModeLong = PreferencesManager.getSavedValueLongNoEnc(0, "user_prefs_settings_game_mode")

        if(savedGameModeLong == 0L) {
            return GameModeDialog.GameModeDialogAction.CLASSIC
        } else if(savedGameModeLong == 1L) {
            return GameModeDialog.GameModeDialogAction.TIME
        } else if(savedGameModeLong == 2L) {
            return GameModeDialog.GameModeDialogAction.CATEGORIES
        } else if(savedGameModeLong == 3L) {
            return GameModeDialog.GameModeDialogAction.MULTIPLAYER
        } else if(savedGameModeLong == 4L) {
            return GameModeDialog.GameModeDialogAction.SUBCATEGORY
        }

        return GameModeDialog.GameModeDialogAction.CLOSE
    }

    fun setSelectedGameMode(mode: GameModeDialog.GameModeDialogAction) {
        // Stores mode.value as a long in the plain file; the getter above reads it back.
        PreferencesManager.saveValueLongNoEnc(mode.value, "user_prefs_settings_game_mode")
    }

    var showExplanation: Boolean
        get() {
        return PreferencesManager.getSavedValueBooleanNoEnc("prefs_user_show_explanation", true)
    }
        set(value) = PreferencesManager.saveValueBooleanNoEnc("prefs_user_show_explanation", value)

    fun setSimulating() {
        PreferencesManager.saveValueLongNoEnc(0, "prefs_user_is_simulating")
    }

    fun shouldCheckAnswer(): Boolean {
        return PreferencesManager.getSavedValueBooleanNoEnc("user_prefs_settings_check_answer", false)
    }

    fun hasSocialLogin(): Boolean {
        // True only for a logged-in user whose authType is not "simple".
        return PreferencesManager.hasLogin() && App.user.authType != "simple"
    }
}
