/*
 * Stores user settings and stats as encrypted strings in the wm_qqm_user_prefs SharedPreferences
 * file, and moves older plain values into that format. getSavedValue and saveValue are the shared
 * path: values are written as text, with Booleans as "1"/"0", encrypted with WMSecurityManager and
 * committed, then read back, decrypted and converted to the type of the default. Most getters
 * append getLanguageShort() to their key, so each supported language keeps its own user id, scores
 * and totals, and getLanguage normalizes and rewrites the saved language along the way.
 * BaseApp.context must be set before any call, because every access dereferences it with !!.
 */
package com.synotor.qqm.managers.migration

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.facebook.AccessToken
import com.synotor.qqm.managers.LocalPreferencesManager

import java.util.Calendar
import java.util.Locale

import com.synotor.security.WMSecurityManager
import pt.synotor.walkmebase.supers.BaseApp

/**
 * Holds no state of its own beyond constants; all state lives in the preferences file.
 */
object MigrationPrefsManager {

    @JvmField
    val SUPPORTED_LANGUAGES = LocalPreferencesManager.SUPPORTED_LANGUAGES

    private val OTHER_LANGUAGES = arrayListOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    /**
     * Runs in full on every call: it first records the current device language and country, then
     * performs the one-time migration only while the migration flag reads false.
     */
    fun doInit(context: Context) {

        saveValue(Locale.getDefault().language, "user_prefs_original_locale_config_language")
        saveValue(Locale.getDefault().country,  "user_prefs_original_locale_config_country")

        // The flag is read with a false default, so a missing key means the migration has not run
        // yet.
        if (!(getSavedValue(false, "user_prefs_did_migrate_to_new_user_prefs") as Boolean)) {
            try {
                // Throws when there is no old database to migrate from
                val path = context.getDatabasePath("QQM_Aldazo").absolutePath
                // The database is closed straight away and nothing is read from it; whether it
                // opens only decides if the migration goes ahead.
                val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

                db?.close()

                // Derives a language value from the default Locale and stores it as
                // preferences_language, which getLanguage later normalizes.
                var oldLang =    "" + if (Locale.getDefault().language.equals("", true)) {
                    Locale.getDefault().country
                } else ""

                oldLang = if (!oldLang.equals("", true)) {
                    oldLang
                } else ""

                saveValue(oldLang, "preferences_language")

            } catch (e: Exception) {
                // Both the Exception and Error branches mark the migration as done, so a device
                // without the old database is never tested again.
                saveValue(true, "user_prefs_did_migrate_to_new_user_prefs")
                return
            } catch (e: Error) {
                saveValue(true, "user_prefs_did_migrate_to_new_user_prefs")
                return
            }

            // The old values sit in the same file as plain strings, so they are read with
            // getString directly rather than through getSavedValue, which would try to decrypt
            // them.
            val pref = BaseApp.context!!.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE)

            val toSave = hashMapOf<String, Any?>()

            // Each value is converted from the old string format, with "1" becoming true and
            // numeric text parsed; for example, a missing next-rate-popup value becomes the Int
            // -10.
            toSave["preferences_app_state"]                        = pref.getString("preferences_app_state", "closed")
            toSave["user_prefs_saved_region"]                      = pref.getString("user_prefs_saved_region", "All")
            toSave["user_prefs_is_update"]                         = pref.getString("user_prefs_is_update", "0") == "1"
            toSave["user_prefs_did_show_game_renamed_popup"]       = pref.getString("user_prefs_did_show_game_renamed_popup", "0") == "1"
            toSave["user_prefs_did_show_game_region_popup"]        = pref.getString("user_prefs_did_show_game_region_popup", "0") == "1"
            toSave["user_prefs_next_show_rate_popup"]              = pref.getString("user_prefs_next_show_rate_popup", "-10")!!.toInt()
            toSave["user_prefs_next_show_like_popup"]              = pref.getString("user_prefs_next_show_like_popup", "-10")!!.toInt()
            toSave["user_prefs_number_of_games"]                   = pref.getString("user_prefs_number_of_games", "0")!!.toLong()
            toSave["key_cross_promotion_num_downloads"]            = pref.getString("key_cross_promotion_num_downloads", "")

            // Writes each value back under the same key, replacing the plain string with its
            // encrypted form.
            for ((key, value) in toSave) {
                saveValue(value, key)
            }

            // The flag is set last, so if anything above throws, it stays unset and the migration
            // runs again on the next call.
            saveValue(true, "user_prefs_did_migrate_to_new_user_prefs")
        }
    }

    /**
     * Per-language counter: the key ends with the short language code, for example
     * user_prefs_stats_total_games_temp_pt.
     */
    fun getGameTotalTemp(): Long {
        return (getSavedValue(0L, "user_prefs_stats_total_games_temp_" + getLanguageShort()) as Number).toLong()
    }

    /**
     * Returns the saved language in language_COUNTRY form, filling in the country and saving the
     * result the first time.
     */
    fun getLanguage(): String {

        if (SUPPORTED_LANGUAGES.size == 1) {
            return if(SUPPORTED_LANGUAGES[0] == "") "" else SUPPORTED_LANGUAGES[0]
        }

        // Defaults to the device language when nothing is saved.
        var lang = getSavedValue(Locale.getDefault().language, "preferences_language") as String

        // Only a value without an underscore part is normalized; a stored "pt_BR" splits into two
        // parts and is returned unchanged.
        if (lang.split("_").size < 2) {

            val match = SUPPORTED_LANGUAGES.any { it.equals(lang, true) }

            // A supported language, matched case-insensitively, is joined with the device country,
            // so "pt" on a device set to BR becomes "pt_BR"; an unsupported value is replaced by a
            // fixed fallback.
            val lang_updated = if (!match && lang.equals("", true) &&
                Locale.getDefault().country.equals("", true)) {
                ""
            } else if (!match && lang.equals("", true)) {
                ""
            } else if (!match)  {
                if (Locale.getDefault().country.equals("", true)) {
                    ""
                } else {
                    ""
                }
            } else {
                "${lang}_${Locale.getDefault().country}"
            }

            lang = lang_updated
            // Saving the result means the next call finds the underscore form and skips this
            // block.
            saveValue(if (lang.equals("", true)) "" else lang, "preferences_language")
        }

        return lang
    }

    fun getLanguageShort(): String {

        if (SUPPORTED_LANGUAGES.size == 1) {
            return SUPPORTED_LANGUAGES[0]
        }

        var lang       = getLanguage()
        lang           = when {
                            lang.equals("", true) -> ""
                            lang.equals("", true) -> ""
                            else                  -> lang
                         }
        // Keeps the part before the first underscore, for example "pt" from "pt_BR", and accepts
        // it only if SUPPORTED_LANGUAGES contains it exactly; this check is case-sensitive, unlike
        // the one in getLanguage.
        val langData   = lang.split("_")
        var langResult = langData[0]

        langResult = if (SUPPORTED_LANGUAGES.contains(langResult)) {
            langResult
        } else  if (SUPPORTED_LANGUAGES.size == 1) {
            SUPPORTED_LANGUAGES[0]
        } else {
            ""
        }

        return langResult
    }

    /**
     * Reads the raw text, using the default's text form as the fallback; only text that differs
     * from that form is decrypted, so a missing key with default 0L yields "0" and then 0.
     */
    fun getSavedValue(defaultValue: Any?, key: String): Any? {
        val pref = BaseApp.context!!.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE)

        var defaultValueTemp: Any? = defaultValue

        // Booleans are compared as "1"/"0", matching how saveValue writes them.
        if (defaultValueTemp is Boolean) {
            defaultValueTemp = if (defaultValueTemp) "1" else "0"
        }

        return try {
            val ret = pref.getString(key, "" + defaultValueTemp)!!
            val decrypted = when {
                ret != "" + defaultValueTemp -> {
                    WMSecurityManager.decryptString(ret)!!
                }
                else                         -> {
                    ret
                }
            }

            // The type of defaultValue picks the conversion, so callers must pass a default of the
            // type they expect back; any other type, including null, returns defaultValue whatever
            // is stored.
            when (defaultValue) {
                is String  -> decrypted
                is Double  -> decrypted.toDouble()
                is Float   -> decrypted.toFloat()
                is Int     -> decrypted.toInt()
                is Long    -> decrypted.toLong()
                is Boolean -> decrypted == "1"
                else       -> defaultValue
            }
        } catch (e: java.lang.Exception) {
            // Any failure, such as decryptString returning null or text that does not parse, falls
            // back to defaultValue.
            defaultValue
        }
    }

    /**
     * -1 means no user id is saved, and hasFacebookLogin relies on that value.
     */
    fun getUserId(): Long {
        return (getSavedValue(-1L, "user_prefs_user_id_" + getLanguageShort()) as Number).toLong()
    }

    fun getUserPhoto(): String {
        val photo = getSavedValue("", "user_prefs_user_photo_" + getLanguageShort()) as String

        // The letter marker, and an https URL when there is no Facebook login, both resolve to the
        // fallback; a missing photo becomes a Graph API picture URL for the saved Facebook id
        // while logged in.
        return when {
            photo == "letter" -> {
                ""
            }
            photo == "" -> {
                when {
                    hasFacebookLogin() -> "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", getUserFacebookId())
                    else               -> ""
                }
            }
            // Any value starting with https also passes the http check, so this branch matches
            // https URLs only.
            photo.startsWith("http") && photo.startsWith("https") && !hasFacebookLogin() -> {
                ""
            }
            else       -> {
                photo
            }
        }
    }

    fun getUserScore(): Long {
        return (getSavedValue(0L, "user_prefs_user_score_" + getLanguageShort()) as Number).toLong()
    }

    /**
     * Uses week numbers from a French-locale Calendar. A stored -1 means the week was never set,
     * so the current week is recorded without a reset; any other mismatch records the week and
     * resets the score, so a stored 12 in week 13 saves 13 and sets the score to 0.
     */
    fun getUserScoreTempWeek(): Long {
        val calendar    = Calendar.getInstance(Locale.FRANCE)
        val weekTemp    = (getSavedValue(-1L, "user_prefs_user_score_temp_week_number_" + getLanguageShort()) as Number).toLong()
        val weekCurrent = calendar.get(Calendar.WEEK_OF_YEAR).toLong()

        if (weekTemp != weekCurrent) {
            // The week is saved as the Int from Calendar.get and read back as a Long, which works
            // because getSavedValue parses the decrypted text by the default's type.
            saveValue(calendar.get(Calendar.WEEK_OF_YEAR), "user_prefs_user_score_temp_week_number_" + getLanguageShort())

            if (weekTemp != -1L) {
                // Reset it
                saveValue(0L, "user_prefs_user_score_temp_week_" + getLanguageShort())
            }
        }

        return (getSavedValue(0L, "user_prefs_user_score_temp_week_" + getLanguageShort()) as Number).toLong()
    }

    fun getUserScoreWeek(): Long {
        val calendar    = Calendar.getInstance(Locale.FRANCE)
        // Unlike getUserScoreTempWeek, the default here is the current week, so a missing week key
        // counts as current and causes no reset.
        val weekTemp    = (getSavedValue(calendar.get(Calendar.WEEK_OF_YEAR), "user_prefs_user_score_week_number_" + getLanguageShort()) as Number).toInt()
        val weekCurrent = calendar.get(Calendar.WEEK_OF_YEAR)

        if (weekTemp != weekCurrent) {
            saveValue(calendar.get(Calendar.WEEK_OF_YEAR), "user_prefs_user_score_week_number_" + getLanguageShort())

            // Reset it
            saveValue(0L, "user_prefs_user_score_week_" + getLanguageShort())
        }

        return (getSavedValue(0L, "user_prefs_user_score_week_" + getLanguageShort()) as Number).toLong()
    }

    fun getUserTime(): Long {
        return (getSavedValue(-1L, "user_prefs_user_time_record_" + getLanguageShort()) as Number).toLong()
    }

    fun getUserTimeBestScore(): Long {
        return (getSavedValue(0L, "user_prefs_user_time_best_score" + getLanguageShort()) as Number).toLong()
    }

    /**
     * True only when a user id is saved, a Facebook id is saved for this language and the Facebook
     * SDK reports a current access token.
     */
    fun hasFacebookLogin(): Boolean {
        return getUserId() != -1L && getUserFacebookId() != "" && AccessToken.getCurrentAccessToken() != null
    }

    /**
     * value must be non-null, because !! throws otherwise; commit() writes synchronously on the
     * calling thread.
     */
    fun saveValue(value: Any?, key: String) {
        val pref = BaseApp.context!!.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE)

        val editor = pref.edit()
        var valueTemp = value
        if (valueTemp is Boolean) {
            valueTemp = if (valueTemp) "1" else "0"
        }

        editor.putString(key, WMSecurityManager.encryptString(valueTemp!!.toString()))

        editor.commit()
    }

    /**
     * The key joins gameId and language with no separator, so game 3 under "pt" reads
     * user_prefs_stats_total_questions_3pt.
     */
    fun getQuestionsTotal(gameId: Long): Long {
        return (getSavedValue(0L, "user_prefs_stats_total_questions_" + gameId + getLanguageShort()) as Number).toLong()
    }

    /**
     * Uses the same key pattern as getQuestionsTotal, with the correct_ infix.
     */
    fun getRightAnswersTotal(gameId: Long): Long {
        return (getSavedValue(0L, "user_prefs_stats_total_questions_correct_" + gameId + getLanguageShort()) as Number).toLong()
    }

    /**
     * Saved per language, so a Facebook id saved under one language is not seen under another.
     */
    fun getUserFacebookId(): String {
        return getSavedValue("", "user_prefs_user_facebook_id_" + getLanguageShort()) as String
    }
}
