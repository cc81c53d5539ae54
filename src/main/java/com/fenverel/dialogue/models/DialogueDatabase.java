package com.fenverel.dialogue.models;

import android.content.Context;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the SQL statements that build the database schema and seed its
 * initial rows.
 */
public class DialogueDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes the helper treat databases already on a device as older and run its
     * upgrade callback on the next open.
     */
    public static final int DATABASE_VERSION = 4;
    /**
     * Changing the file name opens a new, empty database and leaves the old file's data unused.
     */
    public static final String DATABASE_NAME = "Dialogue.sqlite";

    public DialogueDatabase(Context dbContext) {
        // A null cursor factory selects the default cursors. Nothing is opened until a readable or
        // writable database is first requested.
        super(dbContext, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Each element is one statement, meant to run in list order. The DROP must stay ahead of the
     * CREATE, so rerunning the list rebuilds ArticleAuthors and discards any rows it held. Each
     * seed row is (link ID, article, author). For example, (6,6,5) ties article 6 to author 5, and
     * articles 5 to 8 all share author 5.
     */
    private ArrayList<String> getInitialData1() {
        String[] data = {
                "DROP TABLE IF EXISTS \"ArticleAuthors\";",
                "CREATE TABLE \"ArticleAuthors\"(" +
                        "  \"ArticleAuthorID\" INTEGER PRIMARY KEY NOT NULL," +
                        "  \"ArticleID\" INTEGER NOT NULL," +
                        "  \"AuthorID\" INTEGER NOT NULL," +
                        "  CONSTRAINT \"fk_ArticleAuthors_Articles1\"" +
                        "    FOREIGN KEY(\"ArticleID\")" +
                        "    REFERENCES \"Articles\"(\"ArticleID\")," +
                        "  CONSTRAINT \"fk_ArticleAuthors_Authors1\"" +
                        "    FOREIGN KEY(\"AuthorID\")" +
                        "    REFERENCES \"Authors\"(\"AuthorID\"));",
                "INSERT INTO \"ArticleAuthors\" VALUES(1,1,1);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2,2,2);",
                "INSERT INTO \"ArticleAuthors\" VALUES(3,3,3);",
                "INSERT INTO \"ArticleAuthors\" VALUES(4,4,4);",
                "INSERT INTO \"ArticleAuthors\" VALUES(5,5,5);",
                "INSERT INTO \"ArticleAuthors\" VALUES(6,6,5);",
                "INSERT INTO \"ArticleAuthors\" VALUES(7,7,5);",
                "INSERT INTO \"ArticleAuthors\" VALUES(8,8,5);",
                "INSERT INTO \"ArticleAuthors\" VALUES(9,9,6);",
                "INSERT INTO \"ArticleAuthors\" VALUES(10,10,6);",
                "INSERT INTO \"ArticleAuthors\" VALUES(11,11,6);",
                "INSERT INTO \"ArticleAuthors\" VALUES(12,12,6);",
                "INSERT INTO \"ArticleAuthors\" VALUES(13,13,7);",
                "INSERT INTO \"ArticleAuthors\" VALUES(14,14,7);",
                "INSERT INTO \"ArticleAuthors\" VALUES(15,15,7);",
                "INSERT INTO \"ArticleAuthors\" VALUES(16,16,7);",
                "INSERT INTO \"ArticleAuthors\" VALUES(17,17,8);",
                "INSERT INTO \"ArticleAuthors\" VALUES(18,18,8);",
                "INSERT INTO \"ArticleAuthors\" VALUES(19,19,8);",
                "INSERT INTO \"ArticleAuthors\" VALUES(20,20,9);",
                "INSERT INTO \"ArticleAuthors\" VALUES(21,21,10);",
                "INSERT INTO \"ArticleAuthors\" VALUES(22,22,10);",
                "INSERT INTO \"ArticleAuthors\" VALUES(23,23,10);",
                "INSERT INTO \"ArticleAuthors\" VALUES(24,24,10);",
                "INSERT INTO \"ArticleAuthors\" VALUES(25,25,11);",
                "INSERT INTO \"ArticleAuthors\" VALUES(26,26,12);",
                "INSERT INTO \"ArticleAuthors\" VALUES(27,27,13);",
                "INSERT INTO \"ArticleAuthors\" VALUES(28,28,14);",
                "INSERT INTO \"ArticleAuthors\" VALUES(29,29,15);"
        };
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that callers can add to
        // or remove from.
        return new ArrayList<>(Arrays.asList(data));
    }

    private ArrayList<String> getInitialData10() {
        String[] data = {
                "DROP TABLE IF EXISTS \"ArticleTags\";",
                "CREATE TABLE \"ArticleTags\"(" +
                        "  \"ArticleTagID\" INTEGER PRIMARY KEY NOT NULL," +
                        "  \"ArticleID\" INTEGER NOT NULL," +
                        "  \"TagID\" INTEGER NOT NULL," +
                        "  CONSTRAINT \"fk_ArticleTags_Articles\"" +
                        "    FOREIGN KEY(\"ArticleID\")" +
                        "    REFERENCES \"Articles\"(\"ArticleID\")," +
                        "  CONSTRAINT \"fk_ArticleTags_Tags1\"" +
                        "    FOREIGN KEY(\"TagID\")" +
                        "    REFERENCES \"Tags\"(\"TagID\"));",
                "DROP TABLE IF EXISTS \"Articles\";",
                "CREATE TABLE \"Articles\"(" +
                        "  \"ArticleID\" INTEGER PRIMARY KEY NOT NULL," +
                        "  \"Uuid\" VARCHAR(45)," +
                        "  \"Title\" VARCHAR(45)," +
                        "  \"Date\" VARCHAR(45)," +
                        "  \"URLPath\" VARCHAR(45)," +
                        "  \"SavedPath\" VARCHAR(45)," +
                        "  \"Pages\" VARCHAR(45)," +
                        "  \"SectionID\" INTEGER," +
                        "  \"LanguageID\" INTEGER NOT NULL," +
                        "  \"IssueID\" INTEGER NOT NULL," +
                        "  \"Hash\" VARCHAR(100),\n" +
                        "  \"DownloadNeedsUpdate\" INTEGER,\n" +
                        "  CONSTRAINT \"fk_Articles_Section1\"" +
                        "    FOREIGN KEY(\"SectionID\")" +
                        "    REFERENCES \"Section\"(\"SectionID\")," +
                        "  CONSTRAINT \"fk_Articles_Language1\"" +
                        "    FOREIGN KEY(\"LanguageID\")" +
                        "    REFERENCES \"Language\"(\"LanguageID\")," +
                        "  CONSTRAINT \"fk_Articles_Issues1\"" +
                        "    FOREIGN KEY(\"IssueID\")" +
                        "    REFERENCES \"Issues\"(\"IssueID\"));",
                ""
        };
        return new ArrayList<>(Arrays.asList(data));
    }

}
