/*
 * Robolectric tests of how DialogueDatabase creates and upgrades its schema. A new database must
 * hold fixed seed counts, the newer columns and user_version 4. A version-2 file written by hand
 * must gain only the columns it lacks and keep its rows. A writable database passed into Language
 * and Article lookups must stay open and commit after one of them fails. count and columns read
 * results through raw queries.
 */
package com.fenverel.dialogue.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogueDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    @Test
    public void freshDatabaseIsSeededAndAtVersionFour() {
        SQLiteDatabase db = new DialogueDatabase(context).getReadableDatabase();
        assertEquals(4, count(db, "SELECT COUNT(*) FROM Languages"));
        assertEquals(60, count(db, "SELECT COUNT(*) FROM Issues"));
        assertEquals(6, count(db, "SELECT COUNT(*) FROM Sections"));
        assertEquals(578, count(db, "SELECT COUNT(*) FROM Authors"));
        assertEquals(1020, count(db, "SELECT COUNT(*) FROM Articles"));
        // The ids are primary keys and so distinct, so a maximum equal to the count of 1020 means
        // the seeded ids are exactly 1 to 1020 if all are positive.
        assertEquals(1020, count(db, "SELECT MAX(ArticleID) FROM Articles"));
        assertEquals(1020, count(db, "SELECT COUNT(*) FROM ArticleAuthors"));
        assertTrue(columns(db, "Articles").contains("ArchiveTitle"));
        assertTrue(columns(db, "Issues").contains("ServerIssueID"));
        // The table must exist after creation but hold no rows.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM DataLastPulled"));
        assertEquals(4, count(db, "PRAGMA user_version"));
    }

    @Test
    public void upgradeFromVersionTwoAddsOnlyTheLaterColumns() {
        // Writes an old-format file through the framework SQLite class at the helper's own path,
        // marked version 2, so DialogueDatabase finds an existing file to upgrade.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(DialogueDatabase.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE Articles (ArticleID INTEGER PRIMARY KEY, Title TEXT, LayoutVersion INT DEFAULT 1)");
        old.execSQL("INSERT INTO Articles (ArticleID, Title) VALUES (7, 'Kept')");
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = new DialogueDatabase(context).getWritableDatabase();
        List<String> cols = columns(db, "Articles");
        // The exact list and order show that PreviewImage and then ArchiveTitle were appended
        // after the three existing columns.
        assertEquals(List.of("ArticleID", "Title", "LayoutVersion", "PreviewImage", "ArchiveTitle"), cols);
        // Row 7 must survive the upgrade, with '' in the new ArchiveTitle column.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Articles WHERE Title = 'Kept' AND ArchiveTitle = ''"));
        // This upgrade path must not create the Languages table.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'Languages'"));
        assertEquals(4, count(db, "PRAGMA user_version"));
    }

    @Test
    public void callerDatabaseStaysOpenAndCommitsAfterALookupAndAFailedArticleInsert() {
        DialogueDatabase helper = new DialogueDatabase(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each call gets the caller's db. A lookup, an insert that fails and a findOrCreate come
        // first, then the helper is closed and reopened. Finding the Deutsch row afterwards shows
        // that none of the calls closed db and that the write was committed.
        assertEquals("English", Language.findWithoutCreate("English", context, helper, db).name);
        assertFalse("no language", new Article("9001", "Untitled").findOrCreate(context, helper, db));
        Language.findOrCreate("Deutsch", context, helper, db);
        helper.close();

        DialogueDatabase reopened = new DialogueDatabase(context);
        assertEquals(1, count(reopened.getReadableDatabase(), "SELECT COUNT(*) FROM Languages WHERE Name = 'Deutsch'"));
        reopened.close();
    }
}
