/*
 * Stores and reads the game's local data in an SQLite database through the nested DatabaseHelper,
 * which, on each open, copies and attaches bundled question and achievement databases from the app
 * assets. Question selection prefers the rows with the lowest count in estatisticas_temp.
 * updateQuestionStats records each answer in estatisticas_temp, in the Stats counters and in
 * serverStats2, and checkQuestionUsage clears the counts for a difficulty once few questions
 * remain unseen. Ratings live in question_rating, and finished games are queued in games as Base64
 * JSON with a SHA-256 token. On a schema upgrade, onUpgrade copies rows into the adapter's saved*
 * lists, drops the tables and calls onCreate, which recreates them, restores those rows and sets
 * each list back to null.
 */
package com.aldazo.quemquersermilionario.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.aldazo.quemquersermilionario.lib.api.stats.QuestionStatsInnerPostObject;
import com.aldazo.quemquersermilionario.lib.objetos.APIGame;
import com.aldazo.quemquersermilionario.lib.objetos.Achievement;
import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating;
import com.aldazo.quemquersermilionario.lib.objetos.WMCPLanguage;
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question;
import com.aldazo.quemquersermilionario.lib.utils.GameManager;
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager;
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager;
import com.aldazo.quemquersermilionario.lib.utils.Stats;
import com.aldazo.quemquersermilionario.lib.utils.Utils;
import com.parse.ParseInstallation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pt.synotor.api.models.IQuestionStatsAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Callers may call open() first, but they need not: the first getDB() call opens the database
 * lazily. close() should be called when done so the attached question database is detached and the
 * helper released.
 */
public class DBAdapter {

    private final Context context;
    /**
     * Set only by open(); stays null when opening fails, and getDB() then retries the open on the
     * next call.
     */
    private SQLiteDatabase _db;
    /**
     * Created once per adapter with the language read at construction time, so a later language
     * change needs a new adapter to reach the other language's question files.
     */
    private DatabaseHelper DBHelper;
    /**
     * Snapshot of SavedValues rows taken in onUpgrade, trimmed by upgradeSavedValues for old
     * versions, then written back and cleared by onCreate.
     */
    private ArrayList<ContentValues> savedValues;
    /**
     * Snapshot of estatisticas_temp rows taken in onUpgrade and restored by onCreate, so question
     * counts survive a schema upgrade.
     */
    private ArrayList<ContentValues> savedStats;
    /**
     * Snapshot of question_rating rows, filled only when upgrading from version 133 or later, and
     * restored by onCreate.
     */
    private ArrayList<ContentValues> savedQuestionRating;
    /**
     * Snapshot of games rows from version 138 or later, or games built from legacy Stats totals
     * when upgrading from 137 or earlier; onCreate inserts them and clears the list.
     */
    private ArrayList<ContentValues> savedGames;

    public DBAdapter(Context ctx) {
        context = ctx;
        // The language passed here becomes the helper's final _language, which picks both asset
        // files and the per-language version preference.
        DBHelper = new DatabaseHelper(context, PreferencesManager.getLanguageShort());
    }

    /**
     * getWritableDatabase makes SQLiteOpenHelper run onCreate or onUpgrade when needed and then
     * onOpen, so the attached databases exist before this returns.
     */
    public DBAdapter open() throws SQLException {
        _db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Detaching first lets the helper close the main database without the attached DbQuestions
        // file still held; an error, such as the alias not being attached, is printed and ignored.
        try {
            if (getDB() != null) {
                getDB().execSQL("detach database DbQuestions");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DBHelper.close();
    }

    /**
     * Lazily opens the database and returns null when opening throws, so the public query and
     * update methods test for null and return null, 0 or an empty list instead of failing.
     */
    private SQLiteDatabase getDB() {
        if (_db == null) {
            try {
                open();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Crashlytics.log("Crash: " + e.getMessage());
                } catch (Exception ex) {
                }
            }
        }
        return _db;
    }

    /**
     * Static so the helper can run it from onOpen with the database it was handed, before _db is
     * set. For each difficulty 1 to 5 it looks only at questions with an empty image column. When
     * the number of such questions with a positive count, plus 100, reaches the total, the counts
     * for that difficulty are deleted. Example: total 350 and 260 already seen gives 360 >= 350,
     * so the rows are cleared; with 240 seen, 340 < 350 and nothing changes.
     */
    private static void checkQuestionUsage(SQLiteDatabase dbQuestions) {
        try {
            for (int position = 1; position <= 5; position++) {
                int totalQuestions = 0;
                Cursor cursor = dbQuestions.rawQuery("SELECT COUNT(" + DB.DB_ENUM.ID.toString() + ")" +
                        " FROM " + DB.DB_ENUM.TABLE.toString() +
                        " WHERE " + DB.DB_ENUM.DIFFICULTY.toString() + " = '" + position + "'" +
                        " AND " + DB.DB_ENUM.IMAGE.toString() + " = ''", null);
                if (cursor.moveToNext()) {
                    totalQuestions = cursor.getInt(0);
                }
                cursor.close();
                // A difficulty with no image-less questions is skipped, so nothing is deleted for
                // it.
                if (totalQuestions > 0) {
                    int number = 0;
                    // The LEFT JOIN counts only questions whose estatisticas_temp row has
                    // numeroApareceu above 0; questions without a row are not counted as seen.
                    Cursor c = dbQuestions.rawQuery("SELECT COUNT(p." + DB.DB_ENUM.ID.toString() + ") " +
                            "FROM " + DB.DB_ENUM.TABLE.toString() + " as p " +
                            "LEFT JOIN estatisticas_temp as e ON p." + DB.DB_ENUM.ID.toString() + " = e.idPergunta " +
                            "WHERE (" + DB.DB_ENUM.DIFFICULTY.toString() + " = '" + position + "' AND " + DB.DB_ENUM.IMAGE.toString() + " = '' AND e.numeroApareceu > 0)", null);
                    if (c.moveToNext()) {
                        number = c.getInt(0);
                    }
                    c.close();
                    number += 100;
                    if (number >= totalQuestions) {
                        // Removing these rows puts every question of this difficulty back to a
                        // null count, which getQuestionNotIn sorts first.
                        dbQuestions.execSQL("DELETE FROM estatisticas_temp " +
                                "WHERE idPergunta IN (" +
                                "SELECT " + DB.DB_ENUM.ID.toString() + " " +
                                "FROM " + DB.DB_ENUM.TABLE.toString() + " " +
                                "WHERE " + DB.DB_ENUM.DIFFICULTY.toString() + " = '" + position + "' AND " + DB.DB_ENUM.IMAGE + " = '')");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the reset check on the adapter's own connection; does nothing when the database cannot
     * be opened.
     */
    public void checkQuestionUsage() {
        if (getDB() != null) {
            checkQuestionUsage(getDB());
        }
    }

    /**
     * Returns the first row whose id matches, or null when none does; the multiplayer flag comes
     * from GameManager at the time of the call.
     */
    public Question getQuestion(int id, boolean includeImage) {
        if (getDB() == null) {
            return null;
        }

        String query = "SELECT * FROM " + DB.DB_ENUM.TABLE.toString() +
                " WHERE " + DB.DB_ENUM.ID + " = " + id;
        Cursor cursor = getDB().rawQuery(query, null);

        Question question = null;
        if (cursor.moveToFirst()) {
            question = Question.Companion.initWithCursor(cursor, GameManager.INSTANCE.isMultiplayer(), includeImage);
        }

        cursor.close();
        return question;
    }

    /**
     * Picks one question at the given difficulty that is not in repeatedQuestions, narrowed by
     * category when it is not -1 and by region, preferring the lowest estatisticas_temp count.
     * When no row matches, it retries one difficulty lower with the same filters, so the result
     * can be an easier question or null.
     */
    public Question getQuestionNotIn(int level, int category, String region, ArrayList<Question> repeatedQuestions, boolean includeImage) {
        if (getDB() == null) {
            return null;
        }

        String excluding = "";
        // Builds a quoted, comma-separated id list; null entries are skipped. Example: ids 5 and 9
        // give '5','9'.
        for (Question q : repeatedQuestions) {
            if (q == null) {
                continue;
            }
            if (excluding == null) {
                excluding = "";
            }
            excluding += (excluding.equals("") ? "" : ",") + "'" + q.getId() + "'";
        }
        String and = "";
        // The first condition added opens with WHERE and each later one with AND, so the clauses
        // stay valid whether or not there are ids to exclude.
        if (!excluding.equals("")) {
            and = " WHERE p." + DB.DB_ENUM.ID.toString() + " NOT IN (" + excluding + ")";
        }
        // A category of -1 means no category filter.
        if (category != -1) {
            and += (Utils.isEmpty(and) ? " WHERE " : " AND ") + DB.DB_ENUM.CATEGORY.toString() + " = '" + category + "'";
        }
        and += (Utils.isEmpty(and) ? " WHERE " : " AND ") + DB.DB_ENUM.IMAGE.toString() + " = '' " + "AND (" + DB.DB_ENUM.REGION.toString() + " = '" + "All" + "' " + (!region.equals("All") ? "OR " + DB.DB_ENUM.REGION.toString() + " = ?" : "") + ") " + " AND " + DB.DB_ENUM.DIFFICULTY.toString() + " = " + level;
        // The region is bound as a parameter instead of being written into the query
        String[] args = !region.equals("All") ? new String[]{region} : null;
        // The inner query shuffles the candidates and the outer query sorts by na, the joined
        // count, and keeps one row. In SQLite a null sorts before any number in ascending order,
        // so a question never recorded is chosen before any recorded one. Example: counts 2, null
        // and 1 pick the null row.
        String query = "SELECT * FROM (SELECT p.*, et.numeroApareceu as na FROM " + DB.DB_ENUM.TABLE.toString() +
                " as p LEFT JOIN estatisticas_temp as et ON p." + DB.DB_ENUM.ID.toString() + " = et.idPergunta" +
                and + " ORDER BY RANDOM())" +
                " ORDER BY na ASC LIMIT 0,1";
        // args is null when region is All, since the region condition then has no placeholder and
        // only All rows match.
        Cursor cursor = getDB().rawQuery(query, args);

        Question question = null;
        if (cursor.moveToFirst()) {
            question = Question.Companion.initWithCursor(cursor, GameManager.INSTANCE.isMultiplayer(), includeImage);
        } else {
            try {
                Crashlytics.log("No Question found - Diff: " + level + " - Category: " + category + " - Region: " + region);
                Crashlytics.log("Query: " + query);
            } catch (Exception e) {
            }
            // The cursor is closed before the recursive call. Example: a miss at difficulty 4
            // tries 3, then 2, then 1; a miss at 1 returns null.
            if (level > 1) {
                cursor.close();
                return getQuestionNotIn(level - 1, category, region, repeatedQuestions, includeImage);
            }
        }

        cursor.close();
        return question;
    }

    /**
     * Reads every app_langs row sorted by name; onCreate fills this table from
     * DB.INSERT_DEFAULT_CROSS_PROMOTION.
     */
    public ArrayList<WMCPLanguage> getCrossPromotionAppsLangs() {
        if (getDB() == null) {
            return new ArrayList<>();
        }

        ArrayList<WMCPLanguage> apps = new ArrayList<>();
        Cursor cursor = getDB().rawQuery("SELECT * From app_langs ORDER BY name ASC;", null);

        while (cursor.moveToNext()) {
            apps.add(WMCPLanguage.initWithCursor(cursor));
        }

        cursor.close();
        return apps;
    }

    /**
     * Reads the Achievement table ordered by position and then value, leaving out rows that
     * convert to null.
     */
    public ArrayList<Achievement> getAchievements() {
        if (getDB() == null) {
            return new ArrayList<>();
        }

        ArrayList<Achievement> achievements = new ArrayList<>();
        Cursor cursor;

        try {
            cursor = getDB().rawQuery("SELECT * FROM Achievement ORDER BY position, value ASC", null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Crashlytics.log("Crash: " + e.getMessage());
            } catch (Exception ex) {
            }
            try {
                DBHelper.copyAchievementDataBase();
                // _db is used directly because getDB() at the top of the method already set it.
                _db.execSQL("attach database '" + context.getDatabasePath("achievements_qqm") + "' as DbAchievements");
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Crashlytics.log("Crash: " + ex.getMessage());
                } catch (Exception exx) {
                }
                return achievements;
            }
            return getAchievements();
        }

        while (cursor.moveToNext()) {
            Achievement achievement = Achievement.Companion.initWithCursor(cursor);
            if (achievement != null) {
                achievements.add(achievement);
            }
        }

        cursor.close();
        return achievements;
    }

    /**
     * Converts every serverStats2 row; a row whose conversion throws is printed and left out, and
     * the rest are still returned.
     */
    public ArrayList<IQuestionStatsAPI> getQuestionStatsV2() {
        if (getDB() == null) {
            return new ArrayList<>();
        }

        ArrayList<IQuestionStatsAPI> questionStats = new ArrayList<>();
        Cursor cursor = getDB().rawQuery("SELECT * FROM serverStats2", null);
        while (cursor.moveToNext()) {
            try {
                questionStats.add(new QuestionStatsInnerPostObject(cursor, false));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        return questionStats;
    }

    /**
     * Looks up the rating for one question and user pair; returns null when there is no row or the
     * row cannot be converted.
     */
    public QuestionRating getQuestionRating(long questionId, long userId) {
        if (getDB() == null) {
            return null;
        }

        QuestionRating questionRating = null;
        Cursor cursor = getDB().rawQuery("SELECT * FROM question_rating WHERE questionId" +
                " = '" + questionId + "' AND userId = '" + userId + "'", null);
        if (cursor.moveToNext()) {
            try {
                questionRating = QuestionRating.Companion.initWithCursor(cursor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        return questionRating;
    }

    /**
     * Unlike the single lookup, this returns null only when the database is unavailable and an
     * empty list when the user has no ratings.
     */
    public List<QuestionRating> getQuestionRatings(long userId) {
        if (getDB() == null) {
            return null;
        }

        List<QuestionRating> questionRatings = new ArrayList<>();
        Cursor cursor = getDB().rawQuery("SELECT * FROM question_rating WHERE userId" +
                " = '" + userId + "'", null);
        while (cursor.moveToNext()) {
            try {
                QuestionRating questionRating = QuestionRating.Companion.initWithCursor(cursor);
                if (questionRating != null) {
                    questionRatings.add(questionRating);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        return questionRatings;
    }

    /**
     * Counts the serverStats2 rows; returns 0 both when the table is empty and when the database
     * is unavailable.
     */
    public long getQuestionStatsCount() {
        if (getDB() == null) {
            return 0;
        }

        long count = 0;
        Cursor cursor = getDB().rawQuery("SELECT COUNT(questionId) FROM serverStats2", null);
        if (cursor.moveToNext()) {
            try {
                count = cursor.getLong(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cursor.close();
        return count;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, or 0
     * when the database is unavailable. isLike is stored as 1 or 0.
     */
    public long insertQuestionRating(QuestionRating questionRating) {
        if (getDB() == null) {
            return 0;
        }

        ContentValues cv = new ContentValues();
        cv.put("questionId", questionRating.getQuestionId());
        cv.put("userId", questionRating.getUserId());
        cv.put("previousValueSentToServer", questionRating.getPreviousValueSentToServer());
        cv.put("isLike", questionRating.isLike() ? 1 : 0);
        return getDB().insert("question_rating", null, cv);
    }

    /**
     * Records one answer in three stages, each gated by the result. estatisticas_temp is updated
     * for every result, with numeroAcertou raised only for CORRECT. Stats totals skip QUIT and
     * NO_ANSWER, and they count USED_HELP_CORRECT as correct. serverStats2 skips both help
     * results. Example: WRONG_2 on question 17, version 3, with no rows yet, inserts (17, 1, 0)
     * into estatisticas_temp, raises the Stats total, and inserts (17, 3, 0, 0, 1, 0) into
     * serverStats2.
     */
    public void updateQuestionStats(Question question, QuestionResult result) {
        if (getDB() == null || question == null || result == null) {
            return;
        }

        try {
            long idQuestion = question.getId();
            int questionCategory = question.getCategory();
            long version = question.getVersion();

            String queryCount = "SELECT COUNT(idPergunta) as count " +
                    "FROM estatisticas_temp " +
                    "WHERE idPergunta = '" + idQuestion + "'";
            Cursor countCursor = getDB().rawQuery(queryCount, null);
            // The column is found by the alias count given in queryCount, so the alias and this
            // name must match.
            if (countCursor.moveToFirst() && countCursor.getInt(countCursor.getColumnIndex("count")) > 0) {
                if (result == QuestionResult.CORRECT) {
                    getDB().execSQL("UPDATE estatisticas_temp SET numeroApareceu = numeroApareceu + 1, numeroAcertou = numeroAcertou + 1 WHERE idPergunta = '" + idQuestion + "'");
                } else {
                    getDB().execSQL("UPDATE estatisticas_temp SET numeroApareceu = numeroApareceu + 1 WHERE idPergunta = '" + idQuestion + "'");
                }
            } else {
                // A question seen for the first time starts with numeroApareceu 1 and
                // numeroAcertou 1 only for CORRECT, so USED_HELP_CORRECT starts at 0.
                getDB().execSQL("INSERT INTO estatisticas_temp(idPergunta, numeroApareceu, numeroAcertou) VALUES('" + idQuestion + "', '1', " + (result == QuestionResult.CORRECT ? "'1'" : "'0'") + ")");
            }
            countCursor.close();

            // The estatisticas_temp change above has already been written, so a quit or unanswered
            // question still counts as shown for question selection.
            if (result == QuestionResult.QUIT || result == QuestionResult.NO_ANSWER) {
                return;
            }

            Stats.incrementTotalQuestions(1, questionCategory);
            if (result == QuestionResult.CORRECT || result == QuestionResult.USED_HELP_CORRECT) {
                Stats.incrementTotalQuestionsCorrect(1, questionCategory);
            }

            // Only CORRECT and WRONG_1 to WRONG_3 get past this point, which are the results whose
            // getField names a serverStats2 column.
            if (result == QuestionResult.USED_HELP || result == QuestionResult.USED_HELP_CORRECT) {
                return;
            }

            // serverStats2 rows are kept per question and version, so a new version of a question
            // starts new counters.
            String queryServer = "SELECT * FROM serverStats2" +
                    " WHERE questionId = " + idQuestion +
                    " AND version = " + version;
            Cursor cursor = getDB().rawQuery(queryServer, null);
            boolean didFind = cursor.moveToNext() && cursor.getCount() > 0;
            cursor.close();
            if (didFind) {
                // The column name comes from getField, so it is one of correct, wrong1, wrong2 or
                // wrong3.
                getDB().execSQL("UPDATE serverStats2 SET " + result.getField() + " = " + result.getField() + " + 1" + " WHERE questionId = " + idQuestion + " AND version = " + version);
            } else {
                getDB().execSQL("INSERT INTO serverStats2(questionId, version, correct, wrong1, wrong2, wrong3) " +
                        "VALUES('" + idQuestion + "','" + version + "','" + (result == QuestionResult.CORRECT ? "1" : "0") +
                        "','" + (result == QuestionResult.WRONG_1 ? "1" : "0") + "','" + (result == QuestionResult.WRONG_2 ? "1" : "0") + "','" + (result == QuestionResult.WRONG_3 ? "1" : "0") + "')");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites all four columns of the row matching both questionId and userId; when no row
     * matches, nothing is written.
     */
    public void updateQuestionRating(QuestionRating questionRating) {
        if (getDB() == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("questionId", questionRating.getQuestionId());
        cv.put("userId", questionRating.getUserId());
        cv.put("previousValueSentToServer", questionRating.getPreviousValueSentToServer());
        cv.put("isLike", questionRating.isLike() ? 1 : 0);
        getDB().update("question_rating", cv, "questionId = '" + questionRating.getQuestionId() + "' AND " +
                "userId = '" + questionRating.getUserId() + "'", null);
    }

    /**
     * Clears the login preferences and online stats and removes playerID from the current Parse
     * installation, saved in the background; the local database is not changed.
     */
    public void logout() {
        Log.e("LOGOUT", "---");
        PreferencesManager.logout();
        Stats.resetOnlineStats();
        ParseInstallation.getCurrentInstallation().remove("playerID");
        ParseInstallation.getCurrentInstallation().saveEventually();
    }

    /**
     * Deletes only the row matching both questionId and userId of the given rating.
     */
    public void deleteQuestionRating(QuestionRating questionRating) {
        if (getDB() == null) {
            return;
        }

        getDB().delete("question_rating",
                "questionId = '" + questionRating.getQuestionId() + "' AND " +
                        "userId = '" + questionRating.getUserId() + "'", null);
    }

    /**
     * Empties serverStats2; any failure, including failing to open, is silently ignored.
     */
    public void deleteFromQuestionStats() {
        try {
            if (getDB() == null) {
                return;
            }

            getDB().execSQL("DELETE FROM serverStats2 WHERE 1 = 1");
        } catch (Exception e) {
        }
    }

    /**
     * Builds the ContentValues for one games row, or null when encoding or hashing throws. The
     * JSON is Base64 encoded without line breaks and stored as data. Both hashes are SHA-256
     * written as lowercase hex. Example: userId 42 and timestamp 1000 give the token the SHA-256
     * of 42_, the data hash, then _1000.
     */
    private ContentValues createGameInner(final long userId, final long category, final long userScore, final long userTotalQuestions, final long userCorrectQuestions, final JSONArray gameCategories, final List<Long> questionsId, final long time,
                                          final long timeBestScore, final boolean isTimeTrial, final String extra) {
        try {
            JSONStringer jsonString = new JSONStringer()
                    .object()
                    .key("category").value(category)
                    .key("score").value(userScore)
                    .key("questions").value(gameCategories)
                    .key("questionsId").value(new JSONArray(questionsId))
                    .key("correctQuestions").value(userCorrectQuestions)
                    .key("totalQuestions").value(userTotalQuestions)
                    .key("time").value(time)
                    .key("timeBestScore").value(timeBestScore)
                    .key("isTimeTrial").value(isTimeTrial ? "1" : "0")
                    .key("extra").value(extra)
                    .endObject();

            // Token is the SHA-256 of the user id, the hash of the encoded data and the timestamp
            final long timestamp = System.currentTimeMillis() / 1000;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // The data hash is taken over the Base64 bytes, not the raw JSON, so anything checking
            // the token must hash the stored data string as it is.
            byte[] data = Base64.encode(jsonString.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            String encodedData = new String(data, "UTF-8");
            byte[] encodedDataHash = digest.digest(data);
            // BigInteger(1, ...) reads the digest as unsigned, and the width 32 * 2 = 64 zero-pads
            // the hex, so a digest that starts with zero bytes still gives 64 characters.
            String encodedHash = String.format("%0" + (encodedDataHash.length * 2) + 'X', new BigInteger(1, encodedDataHash)).toLowerCase(Locale.ENGLISH);
            digest.reset();
            String tokenBase = String.valueOf(userId) + "_" + encodedHash + "_" + String.valueOf(timestamp);
            byte[] userHash = digest.digest(tokenBase.getBytes("UTF-8"));
            String token = String.format("%0" + (userHash.length * 2) + 'X', new BigInteger(1, userHash)).toLowerCase(Locale.ENGLISH);

            ContentValues cv = new ContentValues();
            cv.put("data", encodedData);
            // The timestamp is in whole seconds, and the same value goes into the token and into
            // the stored column.
            cv.put("timestamp", timestamp);
            cv.put("userId", userId);
            cv.put("token", token);

            return cv;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The values are built before the database check; a null from createGameInner or an
     * unavailable database means nothing is stored. CONFLICT_REPLACE replaces a row that clashes
     * on a unique column instead of failing.
     */
    public void createGame(final long userId, final long category, final long userScore, final long userTotalQuestions, final long userCorrectQuestions, final JSONArray gameCategories, final List<Long> questionsId, final long time, final long timeBestScore, final boolean isTimeTrial, final String extra) {
        try {
            ContentValues cv = createGameInner(userId, category, userScore, userTotalQuestions, userCorrectQuestions, gameCategories, questionsId, time, timeBestScore, isTimeTrial, extra);
            if (getDB() == null || cv == null) {
                return;
            }
            getDB().insertWithOnConflict("games", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the queued games oldest first, reading the four columns createGameInner writes;
     * timestamp and userId are read with getInt.
     */
    public List<APIGame> getAllGames() {
        List<APIGame> games = new ArrayList<>();

        if (getDB() == null) {
            return games;
        }

        Cursor cursor = getDB().rawQuery("SELECT * From games ORDER BY timestamp ASC;", null);
        while (cursor.moveToNext()) {
            APIGame game = new APIGame();
            game.setData(cursor.getString(cursor.getColumnIndex("data")));
            game.setTimestamp(cursor.getInt(cursor.getColumnIndex("timestamp")));
            game.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
            game.setToken(cursor.getString(cursor.getColumnIndex("token")));
            games.add(game);
        }

        cursor.close();
        return games;
    }

    /**
     * Gives every game stored with userId -1 the id passed in; the stored token is left as it was.
     */
    public void loginGames(long userId) {
        if (getDB() == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        getDB().update("games", cv, "userId = -1", null);
    }

    /**
     * Removes every queued game.
     */
    public void deleteAllGames() {
        if (getDB() == null) {
            return;
        }

        getDB().delete("games", "1 = 1", null);
    }

    /**
     * Each value names a serverStats2 column through getField; updateQuestionStats uses it only
     * for CORRECT and WRONG_1 to WRONG_3, the others returning earlier.
     */
    public enum QuestionResult {
        CORRECT("correct"),
        WRONG_1("wrong1"),
        WRONG_2("wrong2"),
        WRONG_3("wrong3"),
        USED_HELP("usedHelp"),
        NO_ANSWER("noAnswer"),
        USED_HELP_CORRECT("usedHelpCorrect"),
        QUIT("quit");

        final String value;

        QuestionResult(String s) {
            value = s;
        }

        public String getField() {
            return value;
        }
    }

    /**
     * Opens the database under a fixed name at schema version 142 and also manages the asset
     * copies that onOpen attaches. onUpgrade sets _didUpdate and _previousVersion, and onOpen,
     * which SQLiteOpenHelper calls after an upgrade, reads them and clears the flag.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        boolean _didUpdate = false;
        int _previousVersion = 0;
        final String _language;

        public DatabaseHelper(Context context, String language) {
            super(context, "QQM_Aldazo", null, 142);
            _language = language;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            try {
                // The achievements file is copied again whenever its saved version is below 10;
                // copyAchievementDataBase writes 10 only after a full copy. If the attach fails,
                // the file is copied again and attached once more.
                if (PreferencesManager.getSavedValue("user_prefs_achievement_database_version", 0) < 10) {
                    copyAchievementDataBase();
                }
                db.execSQL("attach database '" + context.getDatabasePath("achievements_qqm") + "' as DbAchievements");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Crashlytics.log("Crash: " + e.getMessage());
                } catch (Exception ex) {
                }
                try {
                    copyAchievementDataBase();
                    db.execSQL("attach database '" + context.getDatabasePath("achievements_qqm") + "' as DbAchievements");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        Crashlytics.log("Crash: " + ex.getMessage());
                    } catch (Exception exx) {
                    }
                }
            }
            // The per-language question files are copied when this language's saved version is
            // below 142, which also happens on the first open for a new language. copyDatabase
            // saves 142 only after both copies finish, so a failed copy is retried on the next
            // open.
            if (PreferencesManager.getSavedValue("user_prefs_database_version_" + _language, 0) < 142) {
                try {
                    copyDatabase(_language);
                    PreferencesManager.setOnlineVersion(DB.getDefaultOnlineVersionForLanguage(PreferencesManager.getLanguageShort()));
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Crashlytics.log("Crash: " + e.getMessage());
                    } catch (Exception ex) {
                    }
                }
            }
            try {
                // Attaches this language's food_qqm file as DbQuestions, which the question
                // queries and close() depend on; on failure the files are copied again and
                // attached once more.
                db.execSQL("attach database '" + context.getDatabasePath("food_qqm" + _language) + "' as DbQuestions");
            } catch (Exception e) {
                try {
                    Crashlytics.log("Crash: " + e.getMessage());
                } catch (Exception ex) {
                }
                try {
                    copyDatabase(_language);
                    db.execSQL("attach database '" + context.getDatabasePath("food_qqm" + _language) + "' as DbQuestions");
                } catch (Exception ex) {
                    try {
                        Crashlytics.log("Crash: " + ex.getMessage());
                    } catch (Exception exx) {
                    }
                    e.printStackTrace();
                }
            }
            // The update flag is true only for an upgrade done during this open from version 105
            // or lower. Example: from 100 it is true, from 120 it is false, and on a normal open
            // it is false.
            PreferencesManager.setIsUpdate(_didUpdate && _previousVersion <= 105);
            // Clearing the flag first means the question reset check runs only once per upgrade,
            // even if the database is opened again later.
            if (_didUpdate) {
                _didUpdate = false;
                checkQuestionUsage(db);
            }
        }

        /**
         * Order matters: tables are created, the asset files copied, defaults inserted, and then
         * the rows saved by onUpgrade are restored so they overwrite the defaults. On a first
         * install the saved lists are null and only the defaults are written.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String CREATE_DB : DB.CREATE_DB) {
                db.execSQL(CREATE_DB);
            }
            try {
                copyAchievementDataBase();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Crashlytics.log("Crash: " + e.getMessage());
                } catch (Exception ex) {
                }
            }
            try {
                copyDatabase(_language);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Crashlytics.log("Crash: " + e.getMessage());
                } catch (Exception ex) {
                }
            }
            for (String INSERT_DEFAULT : DB.INSERT_DEFAULT) {
                // Rewriting to INSERT OR REPLACE lets a default whose key already exists replace
                // it instead of stopping onCreate with a constraint error.
                db.execSQL(INSERT_DEFAULT.replace("INSERT INTO", "INSERT OR REPLACE INTO"));
            }
            for (int i = 0; i < DB.INSERT_DEFAULT_CROSS_PROMOTION.length; i++) {
                db.execSQL(DB.INSERT_DEFAULT_CROSS_PROMOTION[i]);
            }

            if (savedValues != null) {
                for (ContentValues savedSettings : savedValues) {
                    // SavedValues entries with no Name are skipped.
                    if (savedSettings != null && savedSettings.get("Name") != null) {
                        db.insertWithOnConflict("SavedValues", null, savedSettings, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                // Each list is set to null after use so a later onCreate does not insert the same
                // rows again.
                savedValues = null;
            }
            if (savedStats != null) {
                for (ContentValues savedStat : savedStats) {
                    db.insertWithOnConflict("estatisticas_temp", null, savedStat, SQLiteDatabase.CONFLICT_REPLACE);
                }
                savedStats = null;
            }
            if (savedQuestionRating != null) {
                for (ContentValues savedQuestionRating : savedQuestionRating) {
                    db.insertWithOnConflict("question_rating", null, savedQuestionRating, SQLiteDatabase.CONFLICT_REPLACE);
                }
                savedQuestionRating = null;
            }

            if (savedGames != null) {
                for (ContentValues savedGame : savedGames) {
                    db.insertWithOnConflict("games", null, savedGame, SQLiteDatabase.CONFLICT_REPLACE);
                }
                savedGames = null;
            }
        }

        /**
         * Copies the rows worth keeping into the adapter's lists, drops every table in
         * DB.DB_TABLES, runs the migrations for older versions, then rebuilds through onCreate.
         * SavedValues and estatisticas_temp are always read; question_rating only from 133 on and
         * games only from 138 on. A failed read is printed and that list stays as it was.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Cursor cursor = db.rawQuery("SELECT * FROM SavedValues", null);
                if (cursor.moveToFirst()) {
                    savedValues = new ArrayList<>();
                    while (!cursor.isAfterLast()) {
                        ContentValues savedSettings = new ContentValues();
                        savedSettings.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
                        savedSettings.put("Value", cursor.getString(cursor.getColumnIndex("Value")));
                        savedValues.add(savedSettings);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Cursor cursor = db.rawQuery("SELECT * FROM estatisticas_temp", null);
                if (cursor.moveToFirst()) {
                    savedStats = new ArrayList<>();
                    while (!cursor.isAfterLast()) {
                        ContentValues savedStat = new ContentValues();
                        savedStat.put("idPergunta", cursor.getInt(cursor.getColumnIndex("idPergunta")));
                        savedStat.put("numeroApareceu", cursor.getInt(cursor.getColumnIndex("numeroApareceu")));
                        savedStat.put("numeroAcertou", cursor.getInt(cursor.getColumnIndex("numeroAcertou")));
                        savedStats.add(savedStat);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (oldVersion >= 133) {
                try {
                    Cursor cursor = db.rawQuery("SELECT * FROM question_rating", null);
                    if (cursor.moveToFirst()) {
                        savedQuestionRating = new ArrayList<>();
                        while (!cursor.isAfterLast()) {
                            ContentValues questionRating = new ContentValues();
                            questionRating.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                            questionRating.put("questionId", cursor.getInt(cursor.getColumnIndex("questionId")));
                            questionRating.put("userId", cursor.getInt(cursor.getColumnIndex("userId")));
                            questionRating.put("isLike", cursor.getInt(cursor.getColumnIndex("isLike")));
                            questionRating.put("previousValueSentToServer", cursor.getInt(cursor.getColumnIndex("previousValueSentToServer")));
                            savedQuestionRating.add(questionRating);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion >= 138) {
                try {
                    Cursor cursor = db.rawQuery("SELECT * FROM games", null);
                    if (cursor.moveToFirst()) {
                        savedGames = new ArrayList<>();
                        while (!cursor.isAfterLast()) {
                            ContentValues game = new ContentValues();
                            game.put("token", cursor.getString(cursor.getColumnIndex("token")));
                            game.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));
                            game.put("userId", cursor.getInt(cursor.getColumnIndex("userId")));
                            game.put("data", cursor.getString(cursor.getColumnIndex("data")));
                            savedGames.add(game);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Dropping happens only after every snapshot is taken, since the rows are read from
            // these same tables.
            for (String DB_ENUM : DB.DB_TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + DB_ENUM);
            }
            // Upgrades from below 127 pass the current extra lifelines to
            // LifelineManager.addToServer.
            if (oldVersion < 127) {
                LifelineManager.addToServer(LifelineManager.getExtraLifelines());
            }

            // From 109 or lower, legacy keys are moved into preferences and removed from
            // savedValues, so onCreate writes back only the keys upgradeSavedValues does not
            // handle.
            if (oldVersion <= 109) {
                upgradeSavedValues(savedValues);
            }

            // Converts the legacy temporary stats into pending games
            if (oldVersion <= 137) {
                // Only runs when the legacy Stats game total is positive; otherwise no games are
                // made.
                if (Stats.getGameTotalTemp() > 0) {
                    try {
                        JSONArray questions = new JSONArray();
                        List<Long> questionsId = new ArrayList<>();
                        long totalAnswers = 0;
                        long totalCorrectAnswers = 0;
                        // Categories 1 to 6 with a positive total are added; each adds its totals
                        // to the overall counts and one JSON entry.
                        for (int i = 1; i <= 6; i++) {
                            long questionsTotalTemp = Stats.getQuestionsTotalTemp(i);
                            if (questionsTotalTemp <= 0) {
                                continue;
                            }

                            long rightAnswersTotalTemp = Stats.getRightAnswersTotalTemp(i);
                            totalAnswers += questionsTotalTemp;
                            totalCorrectAnswers += rightAnswersTotalTemp;
                            JSONObject json = new JSONObject();
                            json.put("category", i);
                            json.put("totalQuestions", questionsTotalTemp);
                            json.put("totalQuestionsCorrect", rightAnswersTotalTemp);
                            questions.put(json);

                            for (int x = 0; x < questionsTotalTemp; x++) {
                                // The ids are x + 1 + i * x. Example: category 2 with 3 questions
                                // gives 1, 4 and 7.
                                questionsId.add((long) (x + 1 + (i * x)));
                            }
                        }

                        JSONStringer gameProperties = new JSONStringer()
                                .object()
                                .key("scoreWeek").value(PreferencesManager.getUserScoreTempWeek())
                                .key("totalWonOneMillion").value(PreferencesManager.getUserWonOneMillionTemp())
                                .key("totalWonOneMillionTimeTrial").value(PreferencesManager.getUserWonOneMillionTimeTrialTemp())
                                .key("totalLostFirstQuestion").value(PreferencesManager.getUserLostFirstQuestionTemp())
                                .key("totalLostLastQuestion").value(PreferencesManager.getUserLostLastQuestionTemp())
                                .endObject();

                        savedGames = new ArrayList<>();
                        // The first game has category -10 and carries the legacy score, the answer
                        // totals, time records and the extra JSON built above.
                        savedGames.add(createGameInner(
                                PreferencesManager.getUserId(),
                                -10,
                                PreferencesManager.getUserScoreTemp(),
                                totalAnswers,
                                totalCorrectAnswers,
                                questions,
                                questionsId,
                                PreferencesManager.getUserTime(),
                                PreferencesManager.getUserTimeBestScore(),
                                false,
                                gameProperties.toString()
                        ));

                        // Each remaining game is added as a zero-score entry with one empty
                        // category-1 record. Example: a total of 4 gives one full game and three
                        // zero games; a total of 1 gives only the full game.
                        long otherGames = Stats.getGameTotalTemp() - 1;
                        JSONArray fakeQuestions = new JSONArray();
                        List<Long> fakeQuestionsId = new ArrayList<>();
                        fakeQuestions.put(new JSONObject(new JSONStringer()
                                .object()
                                .key("category").value(1L)
                                .key("totalQuestions").value(0L)
                                .key("totalQuestionsCorrect").value(0L)
                                .endObject().toString()));
                        fakeQuestionsId.add(1L);

                        for (int x = 0; x < otherGames; x++) {
                            savedGames.add(createGameInner(
                                    PreferencesManager.getUserId(),
                                    -10,
                                    0,
                                    0,
                                    0,
                                    fakeQuestions,
                                    fakeQuestionsId,
                                    PreferencesManager.getUserTime(),
                                    PreferencesManager.getUserTimeBestScore(),
                                    false,
                                    ""
                            ));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // These fields are read by onOpen, which runs after onUpgrade returns, to set the
            // update flag and run checkQuestionUsage.
            _previousVersion = oldVersion;
            _didUpdate = true;
            onCreate(db);
        }

        /**
         * Copies two per-language assets over the database files, in 1024-byte chunks, stopping
         * when read returns -1. The nested finally blocks close both streams even when a read or
         * write throws. The online version preference key uses the current short language, and the
         * database version 142 is saved only after both copies succeed.
         */
        private void copyDatabase(String language) throws IOException {
            InputStream mInput = context.getAssets().open("food-" + language + ".sqlite");
            try {
                OutputStream mOutput = new FileOutputStream(context.getDatabasePath("food_qqm" + language), false);
                try {
                    byte[] mBuffer = new byte[1024];
                    int mLength;
                    while ((mLength = mInput.read(mBuffer)) > 0) {
                        mOutput.write(mBuffer, 0, mLength);
                    }
                    mOutput.flush();
                } finally {
                    mOutput.close();
                }
            } finally {
                mInput.close();
            }
            PreferencesManager.saveValue("user_prefs_online_version" + PreferencesManager.getLanguageShort(), DB.getDefaultOnlineVersionForLanguage(language));

            InputStream mInputQuestions = context.getAssets().open("questions-" + language + ".sqlite");
            try {
                OutputStream mOutputQuestions = new FileOutputStream(context.getDatabasePath("QQM_Questions_Aldazo" + language), false);
                try {
                    byte[] mBufferQuestions = new byte[1024];
                    int mLengthQuestions;
                    while ((mLengthQuestions = mInputQuestions.read(mBufferQuestions)) > 0) {
                        mOutputQuestions.write(mBufferQuestions, 0, mLengthQuestions);
                    }
                    mOutputQuestions.flush();
                } finally {
                    mOutputQuestions.close();
                }
            } finally {
                mInputQuestions.close();
            }
            PreferencesManager.saveValue("user_prefs_database_version_" + _language, 142);
        }

        /**
         * Overwrites achievements_qqm with the bundled asset and records version 10 last, so a
         * copy that throws leaves the old version and onOpen copies again next time.
         */
        private void copyAchievementDataBase() throws IOException {
            InputStream mInput = context.getAssets().open("qqm_achievements.sqlite");
            try {
                OutputStream mOutput = new FileOutputStream(context.getDatabasePath("achievements_qqm"), false);
                try {
                    byte[] mBuffer = new byte[1024];
                    int mLength;
                    while ((mLength = mInput.read(mBuffer)) > 0) {
                        mOutput.write(mBuffer, 0, mLength);
                    }
                    mOutput.flush();
                } finally {
                    mOutput.close();
                }
            } finally {
                mInput.close();
            }
            PreferencesManager.saveValue("user_prefs_achievement_database_version", 10);
        }

        /**
         * Moves legacy SavedValues entries into preferences, removing each handled entry from the
         * list so onCreate does not restore it. Keys with no case stay in the list. An entry with
         * a null key or value is skipped and kept, and a handled entry whose handler throws is
         * still removed.
         */
        private void upgradeSavedValues(ArrayList<ContentValues> savedValues) {
            if (savedValues != null) {
                for (final Iterator iterator = savedValues.iterator(); iterator.hasNext(); ) {
                    final ContentValues content = (ContentValues) iterator.next();
                    if (content == null) {
                        continue;
                    }
                    boolean removeSavedValue = true;
                    try {
                        String quizKey = content.getAsString("Name");
                        String quizValue = content.getAsString("Value");

                        if (quizKey == null || quizValue == null) {
                            continue;
                        }

                        // Keys starting with one of the four prefixes are reduced to that prefix
                        // so one case handles any suffix; any other key is matched as it is. Plain
                        // DinheiroTemp matches none of the prefixes and reaches its own case.
                        switch (quizKey.startsWith("TempoTemp-Semana") ? "TempoTemp-Semana" :
                                quizKey.startsWith("TempoTemp-Mes") ? "TempoTemp-Mes" :
                                        quizKey.startsWith("DinheiroTemp-Semana") ? "DinheiroTemp-Semana" :
                                                quizKey.startsWith("DinheiroTemp-Mes") ? "DinheiroTemp-Mes" :
                                                        quizKey) {

                            // Numeric values that are empty in the database sense become a fixed
                            // default, here 0, instead of being parsed.
                            case "proximo_update": {
                                PreferencesManager.saveValue(
                                        "user_prefs_next_update",
                                        (quizValue == null || Utils.isEmptyDB(quizValue)) ? 0 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;

                            case "NumAjudasExtra": {
                                PreferencesManager.setUserExtraLifeLines(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 0 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            case "isConfirmacaoOn": {
                                PreferencesManager.setShouldCheckAnswer(
                                        !(quizValue == null || Utils.isEmptyDB(quizValue)) && quizValue.equals("1")
                                );
                            }
                            break;
                            case "VersaoOnline": {
                                PreferencesManager.setOnlineVersion(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 0 : Utils.cleanIntNumber(quizValue)
                                );
                            }
                            break;
                            // Ganhos maps to 1 and Tempo to 2; any other value keeps the default
                            // 1.
                            case "RankingTipoSelecionado": {
                                int rankingTypeSelected = 1;
                                switch (quizValue) {
                                    case "Ganhos":
                                        rankingTypeSelected = 1;
                                        break;
                                    case "Tempo":
                                        rankingTypeSelected = 2;
                                        break;
                                }
                                PreferencesManager.setSelectedRankingType(rankingTypeSelected);
                            }
                            break;
                            case "RankingPeriodoSelecionado": {
                                PreferencesManager.setSelectedRankingTimePeriod(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 1 : Utils.cleanIntNumber(quizValue)
                                );
                            }
                            break;
                            // A value of 0 sets the sound volume to 0; otherwise 0.5 is saved only
                            // when Utils.isVoiceOverActive is true, and nothing is saved when it
                            // is false.
                            case "isSonsJogoOn": {
                                if (!(quizValue == null || Utils.isEmptyDB(quizValue)) && quizValue.equals("0")) {
                                    PreferencesManager.saveValue("user_prefs_settings_sound_volume", 0F);
                                } else {
                                    if (Utils.isVoiceOverActive()) {
                                        PreferencesManager.saveValue("user_prefs_settings_sound_volume", 0.5F);
                                    }
                                }
                            }
                            break;
                            case "isMusicaOn": {
                                if (!(quizValue == null || Utils.isEmptyDB(quizValue)) && quizValue.equals("0")) {
                                    PreferencesManager.saveValue("user_prefs_settings_music_volume", 0F);
                                } else {
                                    if (Utils.isVoiceOverActive()) {
                                        PreferencesManager.saveValue("user_prefs_settings_music_volume", 0.5F);
                                    }
                                }
                            }
                            break;
                            // Either 1 or sim counts as premium; anything else, including an empty
                            // value, is stored as false.
                            case "IsPremium": {
                                PreferencesManager.setIsPremium(
                                        !(quizValue == null || Utils.isEmptyDB(quizValue)) && (quizValue.equals("1") || quizValue.equals("sim"))
                                );
                            }
                            break;
                            case "AutorizacaoEnviarPergunta": {
                                PreferencesManager.setUserCanSendQuestions(
                                        !(quizValue == null || Utils.isEmptyDB(quizValue)) && (quizValue.equals("sim") || quizValue.equals("yes"))
                                );
                            }
                            break;
                            case "CodigoSync": {
                                PreferencesManager.setUserPassword(quizValue);
                            }
                            break;
                            case "Conquistas": {
                                PreferencesManager.setAchievements(quizValue);
                            }
                            break;
                            case "UserEmail": {
                                PreferencesManager.setUserEmail(quizValue);
                            }
                            break;
                            // An empty user id becomes -1000 rather than 0.
                            case "idUtilizador": {
                                PreferencesManager.setUserId(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? -1000 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            case "idFacebook": {
                                PreferencesManager.setUserFacebookId(quizValue);
                            }
                            break;
                            // The same value is stored both as the username and as the name.
                            case "Username": {
                                PreferencesManager.setUserUsername(quizValue);
                                PreferencesManager.setUserName(quizValue);
                            }
                            break;
                            // Handled with no body, so this entry is removed and nothing is
                            // stored.
                            case "FotoUtilizador": {
                            }
                            break;
                            case "Dinheiro": {
                                PreferencesManager.setUserScore(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 0 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            case "DinheiroTemp": {
                                PreferencesManager.setUserScoreTemp(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 0 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            // Any suffix after the prefix is ignored: every month entry goes to
                            // one key per language, so the last one processed wins.
                            case "DinheiroTemp-Mes": {
                                PreferencesManager.saveValue(
                                        "user_prefs_user_score_temp_month_" + _language,
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 0 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            case "DinheiroTemp-Semana": {
                                PreferencesManager.saveValue(
                                        "user_prefs_user_score_temp_week_" + _language,
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? 0 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            // An empty time becomes -1; a positive time also sets the best-score
                            // time to 15.
                            case "recordTempo": {
                                PreferencesManager.setUserTime(
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? -1 : Utils.cleanLongNumber(quizValue)
                                );
                                if (PreferencesManager.getUserTime() > 0) {
                                    PreferencesManager.setUserTimeBestScore(15L);
                                }
                            }
                            break;
                            // Unlike the score keys, the suffix is kept in the key. Example:
                            // TempoTemp-Mes3 with language en is saved under
                            // user_prefs_user_time_record_month_3en.
                            case "TempoTemp-Mes": {
                                String mesTimeNumber = quizKey.replace("TempoTemp-Mes", "");
                                PreferencesManager.saveValue(
                                        "user_prefs_user_time_record_month_" + mesTimeNumber + _language,
                                        quizValue == null || Utils.isEmptyDB(quizValue) ? -1 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            case "TempoTemp-Semana": {
                                String weekTimeNumber = quizKey.replace("TempoTemp-Semana", "");
                                PreferencesManager.saveValue(
                                        "user_prefs_user_time_record_week_" + weekTimeNumber + _language,
                                        (quizValue == null || Utils.isEmptyDB(quizValue)) ? -1 : Utils.cleanLongNumber(quizValue)
                                );
                            }
                            break;
                            default: {
                                // Only unknown keys clear the flag, so they stay in savedValues
                                // and go back into SavedValues.
                                removeSavedValue = false;
                            }
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (removeSavedValue) {
                        iterator.remove();
                    }
                }
            }
        }
    }

}
