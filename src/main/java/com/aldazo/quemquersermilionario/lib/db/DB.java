/*
 * Holds the fixed SQL and naming data for the local SQLite database. It has table names, a
 * column-name enum, CREATE TABLE statements, and INSERT statements for language cross-promotion
 * rows. It also gives a per-language fallback for the online question version. Everything here is
 * static, so the values are fixed once the class is loaded; nothing in this class runs the
 * statements.
 */
package com.aldazo.quemquersermilionario.lib.db;

import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.millonario.lite.R;

public class DB {
    public static final String[] DB_TABLES = {
            "pergunta", "estatisticas", "estatisticas_temp",
            "SavedValues", "app", "app_langs", "question_rating", "games"};


    /**
     * Each constant maps to a stored string, and toString returns that string instead of the
     * constant name. Concatenating a constant therefore inserts, for example, "banana" for ID
     * rather than "ID".
     */
    public enum DB_ENUM{
        TABLE("food"),
        ID("banana"),
        QUESTION("orange"),
        ANSWER_CORRECT("apple"),
        ANSWER_WRONG_1("kiwi"),
        ANSWER_WRONG_2("lemon"),
        ANSWER_WRONG_3("grapes"),
        IMAGE("pear"),
        DIFFICULTY("peach"),
        VERSION("watermelon"),
        CATEGORY("berry"),
        REGION("melon");

        String value;

        DB_ENUM(String value){
            this.value = value;
        }

        @Override
        public String toString(){
            return this.value;
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running the array again leaves existing tables and
     * their rows alone. It also never changes the columns of a table that already exists.
     */
    public static final String[] CREATE_DB = {
            "CREATE TABLE IF NOT EXISTS 'estatisticas' ( 'idPergunta' integer primary key, 'numeroApareceu' integer, 'numeroAcertou' integer, 'sentToServer' integer NOT NULL DEFAULT 0);",
            "CREATE TABLE IF NOT EXISTS 'estatisticas_temp' ( 'idPergunta' integer primary key, 'numeroApareceu' integer, 'numeroAcertou' integer);",
            "CREATE TABLE IF NOT EXISTS 'SavedValues' ( 'Name' text primary key, 'Value' text);",
            "CREATE TABLE IF NOT EXISTS 'app' ( 'id' integer primary key, 'img' text, 'name' text, 'url' text);",
            "CREATE TABLE IF NOT EXISTS 'app_langs' ( 'name' text primary key, 'innerName' text, 'url' text, 'title' text);",
            "CREATE TABLE IF NOT EXISTS 'serverStats2' ( 'id' integer primary key, 'questionId' integer, 'version' integer, 'correct' integer, 'wrong1' integer, 'wrong2' integer, 'wrong3' integer);",
            "CREATE TABLE IF NOT EXISTS 'question_rating' ( 'id' integer primary key, 'questionId' integer, 'userId' integer, 'isLike' integer, 'previousValueSentToServer' integer);",
            "CREATE TABLE IF NOT EXISTS 'games' ( 'token' text primary key, 'timestamp' integer, 'userId' integer, 'data' text);"
    };

    /**
     * Empty and not final, so this can be reassigned at runtime; as shown it inserts nothing.
     */
    public static String[] INSERT_DEFAULT = {};

    /**
     * The title of each row comes from App.Companion.getLocalizedString, evaluated once during
     * static initialisation of DB. The titles therefore reflect the localisation in effect when
     * the class first loads. Rows with an empty url have no store link. Both 'en_us' and 'en_uk'
     * share innerName 'en'.
     */
    public static final String[] INSERT_DEFAULT_CROSS_PROMOTION = {
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('br', 'br', '', '" + App.Companion.getLocalizedString(R.string.brazilian) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('de', 'de', 'market://details?id=com.aldazo.quemquersermilionario.de', '" + App.Companion.getLocalizedString(R.string.deutsch) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('en_us', 'en', '', '" + App.Companion.getLocalizedString(R.string.english) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('en_uk', 'en', '', '" + App.Companion.getLocalizedString(R.string.english) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('es', 'es', 'market://details?id=com.aldazo.quemquersermilionario.millonario.lite', '" + App.Companion.getLocalizedString(R.string.spanish) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('fr', 'fr', 'market://details?id=com.aldazo.quemquersermilionario.fr.lite', '" + App.Companion.getLocalizedString(R.string.french) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('gr', 'gr', '', '" + App.Companion.getLocalizedString(R.string.greek) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('it', 'it', 'market://details?id=com.aldazo.quemquersermilionario.it', '" + App.Companion.getLocalizedString(R.string.italian) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('nl', 'nl', '', '" + App.Companion.getLocalizedString(R.string.nederlands) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('pl', 'pl', 'market://details?id=com.aldazo.qqm.pl', '" + App.Companion.getLocalizedString(R.string.polski) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('pt', 'pt', 'market://details?id=com.aldazo.quemquersermilionario.lite', '" + App.Companion.getLocalizedString(R.string.portuguese) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('ro', 'ro', '', '" + App.Companion.getLocalizedString(R.string.romanian) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('ru', 'ru', '', '" + App.Companion.getLocalizedString(R.string.russian) +"');",
            "INSERT INTO app_langs(name, innerName, url, title) VALUES ('sv', 'sv', '', '" + App.Companion.getLocalizedString(R.string.swedish) +"');"
    };

    /**
     * Keys are matched exactly and are case-sensitive: "pt" gives 210 and "en" gives 159, but
     * "en_us" falls through to 0. Any unlisted code also returns 0. A null argument throws
     * NullPointerException, because a string switch calls hashCode on it.
     */
    public static int getDefaultOnlineVersionForLanguage(String language) {
        switch(language) {
            case "br":
                return 119;
            case "de":
                return 115;
            case "en":
                return 159;
            case "es":
                return 167;
            case "fr":
                return 119;
            case "gr":
                return 27;
            case "it":
                return 128;
            case "nl":
                return 43;
            case "pl":
                return 52;
            case "pt":
                return 210;
            case "ro":
                return 29;
            case "ru":
                return 15;
            case "se":
                return 3;
        }

        return 0;
    }
}
