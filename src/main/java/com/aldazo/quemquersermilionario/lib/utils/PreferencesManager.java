/*
 * Stores the game's user settings, account data, statistics and achievements as encrypted strings
 * in one private SharedPreferences file, reached through the application context from
 * App.Companion. Every typed accessor goes through saveValue, which turns the value into text and
 * encrypts it, and getSavedValue, which decrypts the text and parses it back to the type of the
 * default it was given. Most account and score keys end with getLanguageShort(), so each game
 * language keeps its own login, scores and achievements, and changing the language switches to a
 * separate set of keys. doInit must run at startup: it records the device locale and moves values
 * from the old unencrypted layout once, guarded by a saved flag.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.db.DB;
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.synotor.security.WMSecurityManager;
import com.synotor.wmads.WMAdManager;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Holds no instance state: every method is static, and all persistent state lives in the
 * "wm_qqm_user_prefs" file, so any caller in any screen sees the same values.
 */
public class PreferencesManager {


  /**
   * Region codes offered to the player; the last entry "All" means no regional filter and is also
   * what getRegion falls back to.
   */
  public static final String[] GAME_REGIONS = buildGameRegions();

    //A lista de idiomas que suporta o jogo.
    public static final ArrayList<String> SUPPORTED_LANGUAGES = buildGameLanguages();

    /**
     * Upper-case ISO country codes that setRegionBasedOnLanguage maps to the "ES-AL" region for
     * Spanish; the lookup is case-sensitive, so "mx" would not match.
     */
    private static final ArrayList<String> SUPPORTED_LATIN_REGIONS = buildLatinRegions();

    public static boolean forceShowRenamed = false;
    /**
     * When set, canShowGameRegionPopUp ignores the saved "already shown" flag, although the
     * current language must still have regions.
     */
    public static boolean forceShowRegion = false;
    /**
     * When set, canShowRateDialog returns true at once and skips the game count check and the App
     * flag.
     */
    public static boolean forceShowRate = false;
    public static boolean forceShowLike = false;


    public static void doInit(Context context) {
        // Written on every call, so these two keys always hold the device locale of the latest
        // start, which getOriginalLocale and getOriginalLocaleLanguage read later.
        PreferencesManager.saveValue("user_prefs_original_locale_config_language", Locale.getDefault().getLanguage());
        PreferencesManager.saveValue("user_prefs_original_locale_config_country", Locale.getDefault().getCountry());

        boolean didMigrateToNewPrefs = PreferencesManager.getSavedValue("user_prefs_did_migrate_to_new_user_prefs", false);

        // The migration flag is saved at the end, so an exception thrown partway leaves it false
        // and the whole block runs again on the next start.
        if (!didMigrateToNewPrefs) {
            try {
                String oldDatabasePath = context.getDatabasePath("QQM_Aldazo").getAbsolutePath();

                // Used only as an existence check: if the old database can't be opened there is
                // nothing to move, so the flag is set and the method returns before touching any
                // values.
                SQLiteDatabase database = SQLiteDatabase.openDatabase(oldDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
                database.close();
            } catch (SQLiteException ex) {
                PreferencesManager.saveValue("user_prefs_did_migrate_to_new_user_prefs", true);
                return;
            }


            // The Spanish language code gets the device country when the device language is
            // Spanish, e.g. Spanish in Mexico gives "es_MX"; any other device language gives
            // "es_ES".
            if ("es".equals("es")) {
                String lang = "es_";
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    lang += Locale.getDefault().getCountry();
                } else {
                    lang += "ES"; // Default region
                }

                PreferencesManager.setLanguage(lang);
            }


            Context AppContext = App.Companion.getContext();

            // The old values live in the same file name but were written unencrypted, so they are
            // read here with getString and parsed directly instead of going through getSavedValue.
            SharedPreferences oldPrefs = AppContext.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE);


            HashMap<String, Object> hashMap = new HashMap<>();


            hashMap.put("preferences_app_state", oldPrefs.getString("preferences_app_state", "closed"));
            hashMap.put("user_prefs_saved_region", oldPrefs.getString("user_prefs_saved_region", "All"));

            // Old booleans were stored as "1"/"0" text; equals("1") turns any other or missing
            // value into false.
            hashMap.put("user_prefs_is_update", oldPrefs.getString("user_prefs_is_update", "0").equals("1"));
            hashMap.put("user_prefs_did_show_game_renamed_popup", oldPrefs.getString("user_prefs_did_show_game_renamed_popup", "0").equals("1"));
            hashMap.put("user_prefs_did_show_game_region_popup", oldPrefs.getString("user_prefs_did_show_game_region_popup", "0").equals("1"));


            // A value that isn't numeric makes parseInt throw out of doInit before the migration
            // flag is saved; "-10" is the same "never set" marker that canShowRateDialog checks
            // for.
            hashMap.put("user_prefs_next_show_rate_popup", Integer.parseInt(oldPrefs.getString("user_prefs_next_show_rate_popup", "-10")));
            hashMap.put("user_prefs_next_show_like_popup", Integer.parseInt(oldPrefs.getString("user_prefs_next_show_like_popup", "-10")));

            // Saved as a Long here, but getNumberOfGames reads it back with an int default; this
            // works because both are stored as plain digits and parseInt accepts them while they
            // fit in an int.
            hashMap.put("user_prefs_number_of_games", Long.parseLong(oldPrefs.getString("user_prefs_number_of_games", "0")));

            hashMap.put("key_cross_promotion_num_downloads", oldPrefs.getString("key_cross_promotion_num_downloads", "15.000.000+"));


            // Each entry is written again through saveValue, which replaces the plain text in the
            // file with the encrypted form under the same key.
            for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
                PreferencesManager.saveValue(entry.getKey(), entry.getValue());
            }

            PreferencesManager.saveValue("user_prefs_did_migrate_to_new_user_prefs", true);
        }
    }

    /**
     * Runs once during static initialisation, before any method of the class is used.
     */
    private static String[] buildGameRegions() {
        if ("es".equals("es")) {
            return new String[]{"ES-AL", "ES-ES", "All"};
        }

        if ("es".equals("en")) {
            return new String[]{"EN-UK", "EN-US", "All"};
        }

        return new String[]{"All"};
    }

    /**
     * Only "es" and "en" count as having regions; region popups and saved regions are ignored for
     * every other language.
     */
    public static boolean hasRegions(String language) {
        return "es".equals("es") && (language.equals("es") || language.equals("en"));
    }

    //Original Country: Usado para saber se se pode ter regioes, em "es" quer dizer se for de "ES"
    // ou de um pais latino, porque as regioes sao diferentes
    public static String getOriginalLocale() {
        // If the saved value is empty (for example when doInit has not run), the current device
        // country is saved and returned, so later calls get a stable value.
        String originalLocale = PreferencesManager.getSavedValue("user_prefs_original_locale_config_country", "");
        if (originalLocale.equals("")) {
            PreferencesManager.saveValue("user_prefs_original_locale_config_country", Locale.getDefault().getCountry());
            originalLocale = Locale.getDefault().getCountry();
        }

        return originalLocale;
    }

    /**
     * Same fallback as getOriginalLocale, but for the device language code.
     */
    public static String getOriginalLocaleLanguage() {
        String originalLocale = PreferencesManager.getSavedValue("user_prefs_original_locale_config_language", "");
        if (originalLocale.equals("")) {
            PreferencesManager.saveValue("user_prefs_original_locale_config_language", Locale.getDefault().getLanguage());
            originalLocale = Locale.getDefault().getLanguage();
        }

        return originalLocale;
    }

    // Build supported languages
    private static ArrayList<String> buildGameLanguages() {
        // Short codes here are the form getLanguageShort returns: "br" stands for Brazilian
        // Portuguese and "gr" for Greek, which getLanguage stores as "pt_BR" and "el_GR".
        ArrayList<String> languages = new ArrayList<>();

        if ("es".equals("es")) {
            languages.add("br");
            languages.add("en");
            languages.add("es");
            languages.add("gr");
            languages.add("nl");
            languages.add("ro");
            languages.add("ru");
            languages.add("sv");
        } else {
            switch ("es") {
                case "de":
                    languages.add("de");
                    break;

                case "pl":
                    languages.add("pl");
                    break;

                case "fr":
                    languages.add("fr");
                    break;

                case "ita":
                    languages.add("it");
                    break;

                case "pt":
                    languages.add("pt");
                    break;
            }
        }

        return languages;
    }

    private static ArrayList<String> buildLatinRegions() {
        // "US" is included, so a Spanish speaker with a United States device country gets the
        // Latin American region.
        ArrayList<String> list = new ArrayList<>();

        list.add("AR");
        list.add("BO");
        list.add("CL");
        list.add("CO");
        list.add("CR");
        list.add("DO");
        list.add("EC");
        list.add("GT");
        list.add("HN");
        list.add("MX");
        list.add("NI");
        list.add("PA");
        list.add("PE");
        list.add("PR");
        list.add("PY");
        list.add("SV");
        list.add("UY");
        list.add("VE");
        list.add("CU");
        list.add("US");

        return list;
    }

    public static String getRegion() {
        // Returns the saved region only while the current language supports regions; for any other
        // language "All" is returned and the saved value is left untouched.
        if (hasRegions(PreferencesManager.getLanguageShort())) {
            return getSavedValue("user_prefs_saved_region", "All");
        } else {
            return "All";
        }
    }

    public static void setRegion(String region) {
        saveValue("user_prefs_saved_region", region);
    }

    public static void setDidShowGameRenamedPopUp(boolean value) {
        saveValue("user_prefs_did_show_game_renamed_popup", value);
    }

    public static boolean canShowGameRegionPopUp() {
        // Both branches require the current language to have regions; the saved flag is read with
        // a false default, so a player who never saw the popup can see it.
        return (forceShowRegion && hasRegions(PreferencesManager.getLanguageShort()) || (hasRegions(PreferencesManager.getLanguageShort()) && !getSavedValue("user_prefs_did_show_game_region_popup", false)));

    }

    public static void setDidShowGameRegionPopUp(boolean value) {
        saveValue("user_prefs_did_show_game_region_popup", value);
    }

    /**
     * On a fresh install (value false) the renamed popup is marked as already shown, so only
     * players updating from an older install can see it.
     */
    public static void setIsUpdate(boolean value) {
        saveValue("user_prefs_is_update", value);

        // If it's not an update, don't show rename
        if (!value) {
            setDidShowGameRenamedPopUp(true);
        }
    }

    /**
     * Example with nothing saved: after 12 games the -10 marker becomes 30 and 12 < 30 gives
     * false; after 45 games it becomes 0 and the dialog shows. A saved negative value other than
     * -10 blocks the dialog for good, and a saved 50 shows it from game 50 on.
     */
    public static boolean canShowRateDialog() {
        if (forceShowRate) {
            return true;
        }

        // Do not show too soon
        boolean show = false;

        // The App flag is cleared before the count is checked, so even when the count is too low
        // the next call returns false until something sets the flag again.
        if (!App.Companion.isFirstGame() && App.Companion.getShowRateApp()) {
            App.Companion.setShowRateApp(false);

            int games = PreferencesManager.getNumberOfGames();
            int nextPopUpGame = PreferencesManager.getSavedValue("user_prefs_next_show_rate_popup", -10);

            // The replaced threshold is not saved, so the -10 marker is resolved again on every
            // call until setNextRateDialog stores a real value.
            if (nextPopUpGame == -10) {
                if (games < 30) {
                    nextPopUpGame = 30;
                } else {
                    nextPopUpGame = 0;
                }
            }

            if (nextPopUpGame < 0 || games < nextPopUpGame) {
                show = false;
            } else {
                show = true;
            }
        }

        return show;
    }

    public static void setNextRateDialog(int game) {
        saveValue("user_prefs_next_show_rate_popup", game);
    }

    public static void completedGame() {
        // Read then write of the stored count; a missing value counts as 0, so the first completed
        // game stores 1.
        int games = getNumberOfGames() + 1;
        saveValue("user_prefs_number_of_games", games);
    }

    //------------------------------------------------------------

    public static int getNumberOfGames() {
        return getSavedValue("user_prefs_number_of_games", 0);
    }

    /**
     * The type of defaultValue picks how the stored text is parsed: String, Float, Integer, Long
     * or Boolean; any other type returns null. Example: getSavedValue("x", false) with nothing
     * stored turns the default into "0", getString returns "0", no decryption is done, and
     * "0".equals("1") gives false.
     */
    public static <T> T getSavedValue(String key, T defaultValue) {
        Context AppContext = App.Companion.getContext();

        SharedPreferences prefs = AppContext.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE);

        // Boolean defaults are stored as "1" / "0"
        Object defaultString;
        // Booleans are compared and stored as "1"/"0" text, matching the form saveValue writes.
        if (defaultValue instanceof Boolean) {
            Boolean thisBool = (Boolean) defaultValue;
            defaultString = thisBool ? "1" : "0";
        } else {
            defaultString = defaultValue;
        }

        Object thisObj = null;

        Object object;

        try {
            // Missing keys return the default as plain text, which is why only values that differ
            // from that text are decrypted.
            String thisString = prefs.getString(key, "" + defaultString);
            object = thisString;

            // Stored values are encrypted; the plain default is used as is
            if (!thisString.equals("" + defaultString)) {
                thisString = WMSecurityManager.decryptString(thisString);
                object = thisString;
            }

            if (defaultValue instanceof String) {
                object = thisString;
            } else if (defaultValue instanceof Float) {
                object = Float.parseFloat(thisString);
            } else if (defaultValue instanceof Integer) {
                object = Integer.parseInt(thisString);
            } else if (defaultValue instanceof Long) {
                object = Long.parseLong(thisString);
            } else if (defaultValue instanceof Boolean) {
                object = thisString.equals("1");
            } else {
                object = thisObj;
            }
        } catch (Exception exe) {
            // Any failure, such as a value that can't be decrypted or parsed, overwrites the key
            // with the encrypted default and reads it again, so the caller gets the default and
            // the bad value is gone.
            saveValue(key, defaultValue);
            object = getSavedValue(key, defaultValue);
        }
        return (T) object;
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveValue(String key, Object value) {
        Context AppContext = App.Companion.getContext();

        SharedPreferences prefs = AppContext.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor thisEditor = prefs.edit();

        // Store booleans as "1" / "0"
        if (value instanceof Boolean) {
            Boolean thisBool = (Boolean) value;
            value = thisBool ? "1" : "0";
        }

        // Valor encriptado
        String encryptedValue = WMSecurityManager.encryptString(value + "");
        thisEditor.putString(key, encryptedValue);

        // commit writes synchronously, so a getSavedValue call right after sees the new value;
        // doInit and the week getters rely on that when they save and then read.
        thisEditor.commit();
    }

    /**
     * Any exception, such as App.Companion having no context yet, is swallowed and the listener is
     * simply not registered.
     */
    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            Context AppContext = App.Companion.getContext();
            AppContext.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        } catch (Exception ignored) {
        }
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        try {
            Context AppContext = App.Companion.getContext();
            AppContext.getSharedPreferences("wm_qqm_user_prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        } catch (Exception ignored) {
        }
    }

    // Set language
    public static void setLanguage(String language) {
        // Accepts the short "br" code as used in SUPPORTED_LANGUAGES and stores the full "pt_BR"
        // form that getLanguage and getLanguageShort recognise.
        if (language.equalsIgnoreCase("br")) {
            language = "pt_BR";
        }

        saveValue("preferences_language", language);
    }

    /**
     * Returns a language_COUNTRY string and, when only a bare language is stored, expands it and
     * saves the result, so later calls take the short path.
     */
    public static String getLanguage() {
        // Default
        if (SUPPORTED_LANGUAGES.size() == 1) {
            if (SUPPORTED_LANGUAGES.get(0).equals("pt")) {
                return "pt_PT";
            } else {
                return SUPPORTED_LANGUAGES.get(0);
            }
        }

        // With nothing saved, the default is the bare device language, e.g. "es", which the block
        // below expands and stores.
        String language = getSavedValue("preferences_language", Locale.getDefault().getLanguage());
        if (language.split("_").length < 2) {
            boolean isOficialLanguage = false;

            for (String strLang : SUPPORTED_LANGUAGES) {
                if (strLang.equalsIgnoreCase(language)) {
                    isOficialLanguage = true;
                }
            }

            // Bare codes that aren't supported are mapped: "pt" on a Brazilian device becomes
            // "pt_BR", "el" becomes "el_GR", and anything else becomes English, "en_UK" for a
            // device country "uk" and "en_US" otherwise. A supported code gets the device country,
            // e.g. "es" in Mexico becomes "es_MX".
            if (!isOficialLanguage && language.equalsIgnoreCase("pt") && (Locale.getDefault().getCountry().equalsIgnoreCase("br"))) {
                language = "pt_BR";
            } else if (!isOficialLanguage && language.equalsIgnoreCase("el")) {
                language = "el_GR";
            } else if (!isOficialLanguage) {
                if (Locale.getDefault().getCountry().equalsIgnoreCase("uk")) {
                    language = "en_UK";
                } else {
                    language = "en_US";
                }
            } else {
                language += "_" + Locale.getDefault().getCountry();
            }

            PreferencesManager.setLanguage(language);
        }

        return language;
    }

    /**
     * Reduces the full language to the short code used as a key suffix across this class: "pt_BR"
     * gives "br", "el_GR" gives "gr", "es_MX" gives "es", and a prefix not in SUPPORTED_LANGUAGES,
     * e.g. "de" from "de_DE", gives "en".
     */
    public static String getLanguageShort() {
        if (SUPPORTED_LANGUAGES.size() == 1) {
            return SUPPORTED_LANGUAGES.get(0);
        }

        String newLan = PreferencesManager.getLanguage();

        if (newLan.equalsIgnoreCase("pt_BR")) {
            newLan = "br";
        } else if (newLan.equalsIgnoreCase("el_GR")) {
            newLan = "gr";
        }

        String[] lans = newLan.split("_");

        if (lans.length > 0) {
            newLan = lans[0];
        }

        if (!SUPPORTED_LANGUAGES.contains(newLan)) {
            if (SUPPORTED_LANGUAGES.size() == 1) {
                newLan = SUPPORTED_LANGUAGES.get(0);
            } else {
                newLan = "en";
            }
        }

        return newLan;
    }

    /**
     * The login method is logged before any field is cleared, because hasFacebookLogin reads the
     * Facebook id that is emptied below.
     */
    public static void logout() {
        if (!hasLogin()) {
            return;
        }

        WMAnalyticsManager.Companion.logLogOutWithMethod(hasFacebookLogin() ? "Facebook" : "Normal", true, null);

        // -1000 is the "no user" marker that hasLogin tests, so this line logs the user out as far
        // as this class is concerned.
        PreferencesManager.setUserId(-1000);
        PreferencesManager.setUserUsername("");
        PreferencesManager.setUserName("");
        PreferencesManager.setUserPassword("");
        PreferencesManager.setUserFacebookId("");
        // An empty photo is stored as "letter", so after logout getUserPhoto returns "" instead of
        // building a Facebook picture URL.
        PreferencesManager.setUserPhoto("");
        PreferencesManager.setUserCanSendQuestions(false);
        PreferencesManager.setUserScoreTemp(0);
        PreferencesManager.setUserScoreTempWeek(0);
        PreferencesManager.setUserRatedQuestionsTemp(0);
        PreferencesManager.setUserLostFirstQuestionTemp(0);
        PreferencesManager.setUserLostLastQuestionTemp(0);
        PreferencesManager.setUserWonOneMillionTemp(0);
        PreferencesManager.setUserWonOneMillionTimeTrialTemp(0);

        PreferencesManager.resetOldTempScores();

        // The logout flag is kept per language, like the account keys cleared above.
        PreferencesManager.saveValue("user_prefs_did_log_out_" + PreferencesManager.getLanguageShort(), true);

        LoginManager.getInstance().logOut();
    }

    public static long getUserId() {
        // The default is cast to long so getSavedValue parses the stored text as a Long.
        return getSavedValue("user_prefs_user_id_" + PreferencesManager.getLanguageShort(), (long) -1000);
    }

    public static void setUserId(long userId) {
        saveValue("user_prefs_user_id_" + PreferencesManager.getLanguageShort(), userId);
    }

    public static void setUserUsername(String username) {
        saveValue("user_prefs_user_username_" + PreferencesManager.getLanguageShort(), username);
    }

    //Name
    public static String getUserName() {
        return getSavedValue("user_prefs_user_name_" + PreferencesManager.getLanguageShort(), "");
    }

    public static void setUserName(String userName) {
        saveValue("user_prefs_user_name_" + PreferencesManager.getLanguageShort(), userName);
    }

    public static void setUserPassword(String password) {
        saveValue("user_prefs_user_password_" + PreferencesManager.getLanguageShort(), password);
    }

    public static String getUserFacebookId() {
        return getSavedValue("user_prefs_user_facebook_id_" + PreferencesManager.getLanguageShort(), "");
    }

    public static void setUserFacebookId(String fbId) {
        saveValue("user_prefs_user_facebook_id_" + PreferencesManager.getLanguageShort(), fbId);
    }

    public static void setUserCanSendQuestions(boolean value) {
        // This key differs from the one read and written by getUserCanSendQuestionsFactory, so the
        // two flags are stored separately.
        saveValue("user_prefes_user_can_send_questions" + PreferencesManager.getLanguageShort(), value);
    }

    public static int getSelectedGameCategory() {
        return getSavedValue("user_prefs_selected_game_category", -1);
    }

    public static void setSelectedGameCategory(int category) {
        saveValue("user_prefs_selected_game_category", category);
    }

    public static void setSelectedRankingTimePeriod(int type) {
        saveValue("user_prefs_ranking_selected_time", type);
    }

    public static boolean hasLogin() {
        return PreferencesManager.getUserId() != -1000;
    }

    public static boolean hasFacebookLogin() {
        // All three must hold: a logged-in user, a saved Facebook id, and a live Facebook SDK
        // access token.
        return (hasLogin() && !PreferencesManager.getUserFacebookId().equals("") && AccessToken.getCurrentAccessToken() != null);
    }

    public static int getSelectedGameMode() {
        return PreferencesManager.getSavedValue("user_prefs_selected_game_mode", GameModeDialog.Companion.getMODE_NORMAL());
    }

    public static void setSelectedGameMode(int mode) {
        // Any mode other than categories resets the selected category to -1, the same value
        // getSelectedGameCategory returns when nothing is saved.
        if (mode != GameModeDialog.Companion.getMODE_CATEGORIES()) {
            PreferencesManager.setSelectedGameCategory(-1);
        }

        PreferencesManager.saveValue("user_prefs_selected_game_mode", mode);
    }

    public static void setMultiplayerType(int multiplayerType) {
        saveValue("user_prefs_multiplayer_challenge_type", multiplayerType);
    }

    public static boolean isPremium() {
        return PreferencesManager.getSavedValue("user_prefs_is_premium", false);
    }

    public static String isPremiumString() {
        return isPremium() ? "yes" : "no";
    }

    public static void setIsPremium(String premium) {
        // Only the exact text "yes" counts as premium; "Yes", "no" or anything else turns premium
        // off.
        PreferencesManager.setIsPremium(premium.equals("yes"));
    }

    public static void setIsPremium(boolean premium) {
        // The ad manager is told before the flag is saved, so ads change even if nothing reads the
        // saved value yet.
        WMAdManager.Companion.setPremium(premium);

        PreferencesManager.saveValue("user_prefs_is_premium", premium);
    }

    public static boolean shouldCheckAnswer() {
        return PreferencesManager.getSavedValue("user_prefs_settings_check_answer", false);
    }

    public static void setShouldCheckAnswer(boolean shouldCheack) {
        PreferencesManager.saveValue("user_prefs_settings_check_answer", shouldCheack);
    }

    public static boolean canVibrate() {
        return PreferencesManager.getSavedValue("user_prefs_settings_vibration", false);
    }

    public static void setShouldVibrate(boolean canVibrate) {
        PreferencesManager.saveValue("user_prefs_settings_vibration", canVibrate);
    }


    public static boolean canPlayMusic() {
        return true;
    }

    public static boolean canPlaySound() {
        return true;
    }

    public static String getUserEmail() {
        return PreferencesManager.getSavedValue("user_prefs_user_email_" + PreferencesManager.getLanguageShort(), "");
    }

    public static void setUserEmail(String email) {
        PreferencesManager.saveValue("user_prefs_user_email_" + PreferencesManager.getLanguageShort(), email);
    }

    public static int getOnlineVersion() {
        // The default comes from DB for the current language and is looked up on every call, even
        // when a version is already saved.
        return PreferencesManager.getSavedValue("user_prefs_online_version" + PreferencesManager.getLanguageShort(), DB.getDefaultOnlineVersionForLanguage(PreferencesManager.getLanguageShort()));
    }

    public static void setOnlineVersion(int version) {
        PreferencesManager.saveValue("user_prefs_online_version" + PreferencesManager.getLanguageShort(), version);
    }

    public static void setSelectedRankingType(int type) {
        saveValue("user_prefs_ranking_selected_type", type);
    }

    public static long getUserScore() {
        return PreferencesManager.getSavedValue("user_prefs_user_score_" + PreferencesManager.getLanguageShort(), (long) 0);
    }

    public static void setUserScore(long score) {
        PreferencesManager.saveValue("user_prefs_user_score_" + PreferencesManager.getLanguageShort(), score);
    }

    public static long getUserScoreTemp() {
        return PreferencesManager.getSavedValue("user_prefs_user_score_temp_" + PreferencesManager.getLanguageShort(), (long) 0);
    }

    public static void setUserScoreTemp(long score) {
        PreferencesManager.saveValue("user_prefs_user_score_temp_" + PreferencesManager.getLanguageShort(), score);
    }

    // Week
    public static long getUserScoreWeek() {
        // The French locale fixes the week rules (weeks start on Monday and week 1 holds at least
        // four days), so the week number doesn't depend on the device locale.
        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        int week = cal.get(Calendar.WEEK_OF_YEAR);

        // The default is the current week, so with no saved week number nothing is reset and the
        // stored weekly score is returned as is.
        int currentWeek = PreferencesManager.getSavedValue("user_prefs_user_score_week_number_" + PreferencesManager.getLanguageShort(), week);

        // When the week changes, the new week number is saved and the weekly score goes back to 0
        // before it is read.
        if (currentWeek != week) {
            PreferencesManager.saveValue("user_prefs_user_score_week_number_" + PreferencesManager.getLanguageShort(), week);
            PreferencesManager.saveValue("user_prefs_user_score_week_" + PreferencesManager.getLanguageShort(), (long) 0);
        }

        return PreferencesManager.getSavedValue("user_prefs_user_score_week_" + PreferencesManager.getLanguageShort(), (long) 0);
    }

    public static void setUserScoreWeek(long score) {
        PreferencesManager.saveValue("user_prefs_user_score_week_" + PreferencesManager.getLanguageShort(), score);
    }

    public static long getUserScoreTempWeek() {
        Calendar cal = Calendar.getInstance(Locale.FRANCE);
        int currentWeek = cal.get(Calendar.WEEK_OF_YEAR);

        // -1 marks "never recorded": on the first call the week number is saved but the score is
        // kept, and only a later change of week zeroes it.
        long savedTempWeek = PreferencesManager.getSavedValue("user_prefs_user_score_temp_week_number_" + PreferencesManager.getLanguageShort(), (long) -1);

        if (savedTempWeek != currentWeek) {
            // The week is saved as an int but read with a long default; both are stored as plain
            // digits, so Long parsing reads it back.
            PreferencesManager.saveValue("user_prefs_user_score_temp_week_number_" + PreferencesManager.getLanguageShort(), currentWeek);

            if (savedTempWeek != -1) {
                PreferencesManager.saveValue("user_prefs_user_score_temp_week_" + PreferencesManager.getLanguageShort(), (long) 0);
            }
        }

        return PreferencesManager.getSavedValue("user_prefs_user_score_temp_week_" + PreferencesManager.getLanguageShort(), (long) 0);
    }

    public static void setUserScoreTempWeek(long score) {
        PreferencesManager.saveValue("user_prefs_user_score_temp_week_" + PreferencesManager.getLanguageShort(), score);
    }

    // Time Trial
    public static long getUserTime() {
        // -1 is returned when no time record exists for the current language.
        return PreferencesManager.getSavedValue("user_prefs_user_time_record_" + PreferencesManager.getLanguageShort(), (long) -1);
    }

    public static void setUserTime(long time) {
        PreferencesManager.saveValue("user_prefs_user_time_record_" + PreferencesManager.getLanguageShort(), time);
    }

    public static long getUserTimeBestScore() {
        return PreferencesManager.getSavedValue("user_prefs_user_time_best_score" + PreferencesManager.getLanguageShort(), (long) 0);
    }

    public static void setUserTimeBestScore(long score) {
        PreferencesManager.saveValue("user_prefs_user_time_best_score" + PreferencesManager.getLanguageShort(), score);
    }

    // Question factory
    public static boolean getUserCanSendQuestionsFactory() {
        return PreferencesManager.getSavedValue("user_prefs_user_can_send_questions_" + PreferencesManager.getLanguageShort(), true);
    }

    public static void setUserCanSendQuestionsFactory(boolean can) {
        PreferencesManager.saveValue("user_prefs_user_can_send_questions_" + PreferencesManager.getLanguageShort(), can);
    }

    public static long getUserSuggestedQuestions() {
        return PreferencesManager.getSavedValue("user_prefs_stats_question_factory_suggested_questions_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserSuggestedQuestions(long num) {
        PreferencesManager.saveValue("user_prefs_stats_question_factory_suggested_questions_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserApprovedQuestions() {
        return PreferencesManager.getSavedValue("user_prefs_stats_question_factory_approved_questions_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserApprovedQuestions(long num) {
        PreferencesManager.saveValue("user_prefs_stats_question_factory_approved_questions_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserRejectedQuestions() {
        return PreferencesManager.getSavedValue("user_prefs_stats_question_factory_rejected_questions_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserRejectedQuestions(long num) {
        PreferencesManager.saveValue("user_prefs_stats_question_factory_rejected_questions_" + PreferencesManager.getLanguageShort(), num);
    }

    // WON 1 MILL
    public static long getUserWonOneMillion() {
        return PreferencesManager.getSavedValue("user_prefs_stats_won_million_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserWonOneMillion(long num) {
        PreferencesManager.saveValue("user_prefs_stats_won_million_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserWonOneMillionTemp() {
        return PreferencesManager.getSavedValue("user_prefs_stats_won_million_temp_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserWonOneMillionTemp(long num) {
        PreferencesManager.saveValue("user_prefs_stats_won_million_temp_" + PreferencesManager.getLanguageShort(), num);
    }

    public static boolean canAskToWatchVideo() {
        // Depends only on premium status; the flag saved by setAskToWatchVideo is not read here.
        return !PreferencesManager.isPremium();
    }

    public static void setAskToWatchVideo(boolean canAsk) {
        PreferencesManager.saveValue("user_prefs_can_ask_to_watch_video" + PreferencesManager.getLanguageShort(), canAsk);
    }

    // WON 1 MILL TIME TRIAL
    public static long getUserWonOneMillionTimeTrial() {
        return PreferencesManager.getSavedValue("user_prefs_stats_won_million_time_trial_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserWonOneMillionTimeTrial(long num) {
        PreferencesManager.saveValue("user_prefs_stats_won_million_time_trial_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserWonOneMillionTimeTrialTemp() {
        return PreferencesManager.getSavedValue("user_prefs_stats_won_million_time_trial_temp_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserWonOneMillionTimeTrialTemp(long num) {
        PreferencesManager.saveValue("user_prefs_stats_won_million_time_trial_temp_" + PreferencesManager.getLanguageShort(), num);
    }

    // First Question lost
    public static long getUserLostFirstQuestion() {
        return PreferencesManager.getSavedValue("user_prefs_stats_lost_first_question_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserLostFirstQuestion(long num) {
        PreferencesManager.saveValue("user_prefs_stats_lost_first_question_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserLostFirstQuestionTemp() {
        return PreferencesManager.getSavedValue("user_prefs_stats_lost_first_question_temp_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserLostFirstQuestionTemp(long num) {
        PreferencesManager.saveValue("user_prefs_stats_lost_first_question_temp_" + PreferencesManager.getLanguageShort(), num);
    }

    // Last Question lost
    public static long getUserLostLastQuestion() {
        return PreferencesManager.getSavedValue("user_prefs_stats_lost_last_question_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserLostLastQuestion(long num) {
        PreferencesManager.saveValue("user_prefs_stats_lost_last_question_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserLostLastQuestionTemp() {
        return PreferencesManager.getSavedValue("user_prefs_stats_lost_last_question_temp_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserLostLastQuestionTemp(long num) {
        PreferencesManager.saveValue("user_prefs_stats_lost_last_question_temp_" + PreferencesManager.getLanguageShort(), num);
    }

    // Rated Questions
    public static long getUserRatedQuestions() {
        return PreferencesManager.getSavedValue("user_prefs_stats_rated_questions_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserRatedQuestions(long num) {
        PreferencesManager.saveValue("user_prefs_stats_rated_questions_" + PreferencesManager.getLanguageShort(), num);
    }

    public static long getUserRatedQuestionsTemp() {
        return PreferencesManager.getSavedValue("user_prefs_stats_rated_questions_temp_" + PreferencesManager.getLanguageShort(), 0L);
    }

    public static void setUserRatedQuestionsTemp(long num) {
        PreferencesManager.saveValue("user_prefs_stats_rated_questions_temp_" + PreferencesManager.getLanguageShort(), num);
    }

    public static void resetOldTempScores() {
        // Runs once per language: the flag is saved first, then the month and week keys for the
        // current date are set to 0 or -1.
        boolean didReset = PreferencesManager.getSavedValue("user_prefs_did_reset_old_scores_" + PreferencesManager.getLanguageShort(), false);
        if (!didReset) {
            PreferencesManager.saveValue("user_prefs_did_reset_old_scores_" + PreferencesManager.getLanguageShort(), true);
            // The month number (1 to 12) and week number are put directly before the language code
            // with no separator, e.g. March in Spanish gives
            // "user_prefs_user_score_temp_month_3es".
            PreferencesManager.saveValue("user_prefs_user_score_temp_month_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + PreferencesManager.getLanguageShort(), 0L);
            PreferencesManager.saveValue("user_prefs_user_score_temp_week_" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + PreferencesManager.getLanguageShort(), 0L);
            PreferencesManager.saveValue("user_prefs_user_time_record_month_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + PreferencesManager.getLanguageShort(), -1L);
            PreferencesManager.saveValue("user_prefs_user_time_record_week_" + Calendar.getInstance().get(Calendar.WEEK_OF_YEAR) + PreferencesManager.getLanguageShort(), -1L);
        }
    }

    // Achievements
    public static JSONArray getUserAchievements() {
        // Achievements are stored as the text of a JSON array of integer ids; "[]" is used when
        // none are saved.
        String achievementsString = PreferencesManager.getSavedValue("user_prefs_user_achievements_" + PreferencesManager.getLanguageShort(), "[]");

        try {

            // Text that can't be parsed yields an empty array after the stack trace is printed, so
            // callers never get null.
            return new JSONArray(achievementsString);

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return new JSONArray();
    }

    public static void unlockedAchievement(int id) {
        JSONArray allAchievements = getUserAchievements();

        // Returns without saving when the id is already present, so each id appears at most once;
        // entries that aren't integers are skipped.
        for (int i = 0; i < allAchievements.length(); i++) {
            try {
                int achievementID = allAchievements.getInt(i);
                if (id == achievementID) {
                    return;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        allAchievements.put(id);

        PreferencesManager.saveValue("user_prefs_user_achievements_" + PreferencesManager.getLanguageShort(), allAchievements.toString());
    }

    /**
     * Replaces the whole stored list for the current language with the given ids, in the given
     * order.
     */
    public static void saveUserAchievements(List<Integer> achievements) {
        PreferencesManager.saveValue("user_prefs_user_achievements_" + PreferencesManager.getLanguageShort(), new JSONArray(achievements).toString());
    }

    /**
     * Parses a comma-separated list, drops items that Utils.isEmptyDB flags and removes repeats
     * while keeping first-seen order, e.g. "3,5,3,7" saves [3,5,7]. If any item fails to parse,
     * nothing is saved and the old list stays.
     */
    public static void setAchievements(String allAchievements) {
        if (!Utils.isEmptyDB(allAchievements)) {
            try {
                ArrayList<Integer> noRepeat = new ArrayList<>();
                for (String item : allAchievements.split(",")) {
                    if (!Utils.isEmptyDB(item)) {
                        int value = Integer.parseInt(item);
                        if (!noRepeat.contains(value)) {
                            noRepeat.add(value);
                        }
                    }
                }

                PreferencesManager.saveUserAchievements(noRepeat);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    // Settings
    public static float getMusicVolume() {
        // Volumes default to 0.5 and are parsed as Float because the default is a float.
        return PreferencesManager.getSavedValue("user_prefs_settings_music_volume", 0.5f);
    }

    public static void setMusicVolume(float volume) {
        PreferencesManager.saveValue("user_prefs_settings_music_volume", volume);
    }

    public static float getSoundVolume() {
        return PreferencesManager.getSavedValue("user_prefs_settings_sound_volume", 0.5f);
    }

    public static void setSoundVolume(float volume) {
        PreferencesManager.saveValue("user_prefs_settings_sound_volume", volume);
    }

    // Other

    public static long getUserExtraLifeLines() {
        return PreferencesManager.getSavedValue("user_prefs_user_extra_lifelines", 0L);
    }

    public static void setUserExtraLifeLines(long lifelines) {
        PreferencesManager.saveValue("user_prefs_user_extra_lifelines", lifelines);
    }

    public static void addUserExtraLifeLines(long lifelines) {
        // Read then write of the stored count; a negative argument lowers it and nothing keeps the
        // result from going below zero.
        PreferencesManager.setUserExtraLifeLines(PreferencesManager.getUserExtraLifeLines() + lifelines);
    }

    public static void setUserPhoto(String userPhoto) {
        // An empty photo is stored as "letter", so "no photo" can be told apart from "never set",
        // which getUserPhoto maps to the Facebook picture.
        if (userPhoto.equals("")) {
            userPhoto = "letter";
        }

        PreferencesManager.saveValue("user_prefs_user_photo_" + PreferencesManager.getLanguageShort(), userPhoto);
    }

    public static String getUserPhoto() {
        String userPhoto = PreferencesManager.getSavedValue("user_prefs_user_photo_" + PreferencesManager.getLanguageShort(), "");

        // The user doesn't have a picture
        if (userPhoto.equals("letter")) {
            return "";

            // If it's empty then use the user's Facebook photo (if Facebook login)
        } else if (userPhoto.equals("")) {
            // A never-set photo falls back to the Facebook picture URL built from the saved
            // Facebook id, and only while hasFacebookLogin holds.
            return (PreferencesManager.hasFacebookLogin() ? "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", PreferencesManager.getUserFacebookId()) : "");
        }

        // No Facebook login with a Picture set from Facebook
        if (userPhoto.startsWith("http") && userPhoto.startsWith("https") && !PreferencesManager.hasFacebookLogin()) {
            return "";
        }

        return userPhoto;
    }

    public static boolean showQuestionFactoryTip() {
        return PreferencesManager.getSavedValue("user_prefs_question_factory_tip", true);
    }

    public static void hideQuestionFactoryTip() {
        PreferencesManager.setQuestionFactoryTipVisible(false);
    }

    public static void setQuestionFactoryTipVisible(boolean visible) {
        PreferencesManager.saveValue("user_prefs_question_factory_tip", visible);
    }

    public static ArrayList<Long> getUserAddedFriends() {
        // Unlike the account keys, this key has no language suffix, so the friend list is shared
        // by all languages.
        String jArray = getSavedValue("user_prefs_user_added_friends_", "[]");

        ArrayList<Long> friends = new ArrayList<>();

        try {
            JSONArray jFriends = new JSONArray(jArray);

            for (int i = 0; i < jFriends.length(); i++) {
                // Each JSON entry is read with getInt and widened to long; if parsing fails
                // partway, the friends read so far are still returned.
                friends.add((long) jFriends.getInt(i));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return friends;
    }

    public static void setUserAddedFriends(List<Long> friends) {
        try {
            PreferencesManager.saveValue("user_prefs_user_added_friends_", new JSONArray(friends).toString());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * English picks the region from the end of the given text: "en_US" gives "EN-US", "en_UK"
     * gives "EN-UK", and "en_AU" gives "All". Spanish ignores the given text and uses the saved
     * original device country instead: "ES" gives "ES-ES", "MX" gives "ES-AL", and any other
     * country gives "All". Any other language leaves the saved region unchanged.
     */
    public static void setRegionBasedOnLanguage(String language) {
        if (language.toLowerCase(Locale.ENGLISH).startsWith("en")) {
            if (language.toLowerCase(Locale.ENGLISH).endsWith("us")) {
                PreferencesManager.setRegion("EN-US");
            } else if (language.toLowerCase(Locale.ENGLISH).endsWith("uk")) {
                PreferencesManager.setRegion("EN-UK");
            } else {
                PreferencesManager.setRegion("All");
            }
        } else if (language.toLowerCase(Locale.ENGLISH).startsWith("es")) {
            String country = PreferencesManager.getOriginalLocale();
            if (country.equalsIgnoreCase("es")) {
                PreferencesManager.setRegion("ES-ES");
            } else if (SUPPORTED_LATIN_REGIONS.contains(country)) {
                PreferencesManager.setRegion("ES-AL");
            } else {
                PreferencesManager.setRegion("All");
            }
        }
    }

}
