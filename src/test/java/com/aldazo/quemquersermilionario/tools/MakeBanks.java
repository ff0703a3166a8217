package com.aldazo.quemquersermilionario.tools;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synotor.security.WMSecurityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Makes the databases of src/main/assets from tools/banks/*.tsv:
 * food-&lt;lang&gt;.sqlite (table food, the texts and any explanation encrypted with WMSecurityManager.encryptString2),
 * questions-&lt;lang&gt;.sqlite (empty; copied by DBAdapter, never read) and qqm_achievements.sqlite.
 * Not part of the normal test run (the name has no Test suffix): mvn -q test -Dtest=MakeBanks
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MakeBanks {

    static final String ASSETS = "src/main/assets/";

    @Test
    public void make() throws Exception {
        // version = DB.getDefaultOnlineVersionForLanguage, the version the app records after the copy;
        // the ids of the banks do not overlap (the stats tables are shared)
        makeFood("en", 159, 10000);
        makeFood("es", 167, 20000);
        makeFood("br", 119, 30000);
        makeFood("gr", 27, 40000);
        makeFood("nl", 43, 50000);
        makeFood("ro", 29, 60000);
        makeFood("ru", 15, 70000);
        makeFood("sv", 0, 80000); // DB.getDefaultOnlineVersionForLanguage has no "sv" case (only "se"): 0
        for (String lang : new String[]{"en", "es", "br", "gr", "nl", "ro", "ru", "sv"}) {
            makeEmpty("questions-" + lang + ".sqlite");
        }
        makeAchievements();
    }

    static SQLiteDatabase create(String name) {
        File file = new File(ASSETS + name);
        file.delete();
        return SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    static List<String> rows(String tsv) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("tools/banks/" + tsv), StandardCharsets.UTF_8);
        return lines.subList(1, lines.size());
    }

    static void makeFood(String lang, int version, int firstId) throws Exception {
        List<String> rows = rows("questions-" + lang + ".tsv");
        SQLiteDatabase db = create("food-" + lang + ".sqlite");
        db.execSQL("CREATE TABLE food (banana INTEGER PRIMARY KEY, orange TEXT, peach INTEGER, berry INTEGER, pear TEXT, melon TEXT)");
        db.beginTransaction();
        int id = firstId;
        for (String row : rows) {
            String[] f = row.split("\t");
            JSONObject q = new JSONObject()
                    .put("orange", f[2]).put("apple", f[3]).put("kiwi", f[4]).put("lemon", f[5]).put("grapes", f[6])
                    .put("watermelon", version);
            // an explanation (the 8th column, on some rows) goes with the texts; v6 reads none, v7 takes it in
            if (f.length > 7) q.put("explanation", f[7]);
            db.execSQL("INSERT INTO food (banana, orange, peach, berry, pear, melon) VALUES (?, ?, ?, ?, '', 'All')",
                    new Object[]{++id, WMSecurityManager.encryptString2(q.toString()), Integer.parseInt(f[1]), Integer.parseInt(f[0])});
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        // read back as Question.initWithCursor does
        Cursor c = db.rawQuery("SELECT orange FROM food ORDER BY banana", null);
        int i = 0;
        while (c.moveToNext()) {
            assertEquals(rows.get(i++).split("\t")[2], new JSONObject(WMSecurityManager.decryptString2(c.getString(0))).getString("orange"));
        }
        c.close();
        assertEquals(rows.size(), i);
        db.close();
    }

    static void makeEmpty(String name) {
        SQLiteDatabase db = create(name);
        db.execSQL("PRAGMA user_version = 1");
        db.close();
    }

    static void makeAchievements() throws Exception {
        SQLiteDatabase db = create("qqm_achievements.sqlite");
        db.execSQL("CREATE TABLE Achievement (id INTEGER PRIMARY KEY, descriptionKey TEXT, value INTEGER, image TEXT, type INTEGER, position INTEGER)");
        for (String row : rows("achievements.tsv")) {
            String[] f = row.split("\t");
            db.execSQL("INSERT INTO Achievement (id, descriptionKey, value, image, type, position) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5])});
        }
        db.close();
    }
}
