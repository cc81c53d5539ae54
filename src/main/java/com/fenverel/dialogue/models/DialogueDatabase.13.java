package com.fenverel.dialogue.models;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class DialogueDatabase extends SQLiteOpenHelper {

    /**
     * These rows go into ArticleAuthors, so this list must run after the dump that creates that
     * table. In every row the first two values are equal.
     */
    private ArrayList<String> getInitialData9() {
        // The fixed-size Arrays.asList result is copied into an ArrayList so the caller gets a
        // list it can grow.
        ArrayList<String> sql = new ArrayList<String>(Arrays.asList(

                "INSERT INTO \"ArticleAuthors\" VALUES(2008,2008,170);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2009,2009,550);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2010,2010,550);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2011,2011,550);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2012,2012,550);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2013,2013,551);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2014,2014,552);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2015,2015,553);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2016,2016,552);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2017,2017,554);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2018,2018,554);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2019,2019,554);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2020,2020,554);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2021,2021,434);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2022,2022,433);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2023,2023,434);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2024,2024,433);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2025,2025,555);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2026,2026,555);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2027,2027,555);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2028,2028,555);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2029,2029,556);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2030,2030,557);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2031,2031,558);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2032,2032,557);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2033,2033,559);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2034,2034,559);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2035,2035,559);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2036,2036,559);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2037,2037,560);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2038,2038,560);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2039,2039,560);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2040,2040,560);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2041,2041,561);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2042,2042,562);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2043,2043,563);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2044,2044,564);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2045,2045,565);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2046,2046,565);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2047,2047,565);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2048,2048,565);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2049,2049,499);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2050,2050,499);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2051,2051,499);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2052,2052,499);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2053,2053,526);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2054,2054,526);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2055,2055,526);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2056,2056,526);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2057,2057,566);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2058,2058,566);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2059,2059,566);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2060,2060,567);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2061,2061,568);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2062,2062,568);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2063,2063,568);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2064,2064,568);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2065,2065,434);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2066,2066,433);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2067,2067,434);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2068,2068,433);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2069,2069,569);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2070,2070,570);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2071,2071,571);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2072,2072,572);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2073,2073,573);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2074,2074,574);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2075,2075,575);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2076,2076,576);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2077,2077,577);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2078,2078,577);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2079,2079,577);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2080,2080,577);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2081,2081,373);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2082,2082,373);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2083,2083,373);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2084,2084,373);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2085,2085,514);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2086,2086,514);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2087,2087,514);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2088,2088,514);",
                "INSERT INTO \"ArticleAuthors\" VALUES(2089,2089,578);",
                ""));
        return sql;
    }

    //this function strips out unwanted characters such as newlines that prevent successful execution of sql statements
    private void processSql(SQLiteDatabase db, ArrayList<String> sql) {
        for (int i = 0; i < sql.size(); i++) {
            String trimmed = sql.get(i);
            // Null entries and entries that are blank after trimming are skipped. This covers the
            // trailing "" that ends each dump list.
            if (trimmed != null)
                trimmed = trimmed.trim();
            if (trimmed != null && !trimmed.isEmpty())
                db.execSQL(trimmed);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //insert initial data dumps:

        processSql(db, getInitialData1());
        processSql(db, getInitialData2());
        processSql(db, getInitialData3());
        processSql(db, getInitialData4());
        processSql(db, getInitialData5());
        processSql(db, getInitialData6());
        processSql(db, getInitialData7());
        processSql(db, getInitialData8());
        processSql(db, getInitialData9());
        processSql(db, getInitialData10());
        processSql(db, getInitialData11());
        processSql(db, getInitialData12());
        processSql(db, getInitialData13());
        processSql(db, getInitialData14());
        processSql(db, getInitialData15());
        processSql(db, getInitialData16());
        processSql(db, getInitialData17());
        processSql(db, getInitialData18());

        // The dumps above build the version 1 schema and data, so this step must come after them.
        // It brings a new database to the same shape as an upgraded one. Only the 1 selects the
        // starting case; onUpgrade never reads newVersion.
        onUpgrade(db, 1, 4);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This reuses the upgrade switch. An oldVersion of 4 or more reaches default, so nothing
        // is changed.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //each case falls through so that all later migrations are applied as well
        switch (oldVersion) {
            case 1:
                // ADD COLUMN fills existing rows with the DEFAULT value. Every article that
                // existed before this step reads LayoutVersion 1 and empty strings for the text
                // columns.
                db.execSQL("ALTER TABLE Articles ADD COLUMN LayoutVersion INT DEFAULT 1;");
                db.execSQL("ALTER TABLE Articles ADD COLUMN Preview TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE Articles ADD COLUMN PortraitHeader TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE Articles ADD COLUMN LandscapeHeader TEXT DEFAULT '';");

                // Issues that existed before this step get ServerIssueID 0.
                db.execSQL("ALTER TABLE Issues ADD COLUMN ServerIssueID INT DEFAULT 0;");
                db.execSQL("ALTER TABLE Issues ADD COLUMN PDFURL TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE Issues ADD COLUMN CoverImage TEXT DEFAULT '';");
                db.execSQL("ALTER TABLE Issues ADD COLUMN Language TEXT DEFAULT '';");

                // Rows inserted without DatePulled get the fixed default timestamp.
                db.execSQL("CREATE TABLE DataLastPulled (" +
                        "DateLastPulledID INTEGER PRIMARY KEY, " +
                        " Language TEXT, DatePulled TEXT DEFAULT '2016-01-01 11:11:11');");
            case 2:
                db.execSQL("ALTER TABLE Articles ADD COLUMN PreviewImage TEXT DEFAULT '';");
            case 3:
                db.execSQL("ALTER TABLE Articles ADD COLUMN ArchiveTitle TEXT DEFAULT '';");
                // Without this break, version 3 would fall into default. The break keeps the
                // switch ending here.
                break;
            default:
                break;
        }
    }
}
