/*
 * Models one article that is filled from JSON through the Gson key annotations, from the local
 * SQLite database, or from a Parcel. findOrCreate looks the article up by Uuid and then either
 * inserts a new Articles row or updates the existing one; in both cases the ArticleAuthors and
 * ArticleTags link rows are rewritten inside a savepoint. loadArticlesForSearchResults builds many
 * articles from one grouped query and attaches them to search results. The state of the downloaded
 * file is kept in two places: a file named by Uuid under the articles directory, and the
 * SavedPath, Hash and DownloadNeedsUpdate columns. Small update methods keep those columns in step
 * with the file. Methods that take a helper and a database use the caller's connection, and the
 * others open and close their own.
 */
package com.fenverel.dialogue.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.fenverel.dialogue.helpers.AppPaths;
import com.google.gson.annotations.SerializedName;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Fields map to Articles columns as the SQL below shows, for example savedName to SavedPath and
 * serverHash to Hash, and to the JSON keys named in the annotations.
 */
public class Article implements Parcelable{
    /**
     * It is -1 after a failed insert. Every update method matches ArticleID against this value, so
     * it must be loaded first by findOrCreate, loadExtraData or the search loader.
     */
    public long rowId; // Used to identify the rows in the database

    @SerializedName("issue-id")
    public long issueId;
    public ArrayList<Author> authors;
    @SerializedName("id")
    public String Uuid;
    @SerializedName("title")
    public String title;
    @SerializedName("date")
    public String datePublished;
    /**
     * Gson's default settings skip transient fields. In the shown code this is set from the
     * Languages join or from a parcel, and only its rowId is stored as LanguageID.
     */
    @SerializedName("language")
    public transient Language language;
    @SerializedName("url")
    public String urlPath;
    public String savedName;
    @SerializedName("pages")
    public String pages;
    /**
     * Transient like language, so it is filled from the database or a parcel. sectionHeader holds
     * the JSON text and is not written by the insert or update SQL.
     */
    public transient Section section;
    @SerializedName("section")
    public String sectionHeader;
    public ArrayList<Tag> tags;
    /**
     * Stored as 1 or 0 and read back as true only when the column equals 1.
     */
    public boolean downloadNeedsUpdate;
    @SerializedName("text-hash")
    public String serverHash;

    /**
     * No shown SQL stores or reads this. It travels only in parcels and is cleared by
     * deleteFromDisk.
     */
    public String html;

    /**
     * The insert and update methods store "" in place of null for this and the other string
     * columns below it.
     */
    @SerializedName("archive-title")
    public String archiveTitle = "";
    @SerializedName("layout-version")
    public int layoutVersion = 1;
    @SerializedName("preview")
    public String preview = "";
    @SerializedName("header-image-portrait")
    public String portraitHeader = "";
    @SerializedName("header-image-landscape")
    public String landscapeHeader = "";
    @SerializedName("preview-image")
    public String previewImageURL = "";

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added or moved there
     * must change here in the same place, or later values are read into the wrong fields.
     */
    private Article(Parcel parcel) {
        super();
        rowId = parcel.readLong();
        issueId = parcel.readLong();

        authors = parcel.createTypedArrayList(Author.CREATOR);

        Uuid = parcel.readString();
        title = parcel.readString();
        datePublished = parcel.readString();
        language = parcel.readParcelable(Language.class.getClassLoader());
        urlPath = parcel.readString();
        savedName = parcel.readString();
        pages = parcel.readString();
        section = parcel.readParcelable(Section.class.getClassLoader());
        sectionHeader = parcel.readString();

        tags = parcel.createTypedArrayList(Tag.CREATOR);

        html = parcel.readString();
        serverHash = parcel.readString();
        downloadNeedsUpdate = (parcel.readInt() == 1);

        layoutVersion = parcel.readInt();
        preview = parcel.readString();
        portraitHeader = parcel.readString();
        landscapeHeader = parcel.readString();
        previewImageURL = parcel.readString();
        archiveTitle = parcel.readString();
    }
    /**
     * Each article's tags and authors come back as ';;;'-joined strings from separate subqueries
     * that use the same joins and ORDER BY, and the loader pairs ids with names by position.
     * Languages and Issues are inner joins, so an article without a matching language or issue is
     * not returned, while Sections is a left join and may yield nulls.
     */
    private static final String LOAD_SEARCH_SQL_FIRST_HALF =
            "SELECT a.ArticleID, a.Uuid, a.Title, a.Date, a.URLPath,\n" +
                    " a.SavedPath, a.Pages, a.Hash, a.DownloadNeedsUpdate,  a.LayoutVersion, a.Preview, a.PortraitHeader, a.LandscapeHeader, a.PreviewImage, a.ArchiveTitle,  a.IssueID, " +
                    " s.SectionID AS SectionID, s.Name AS SectionName,\n" +
                    " l.LanguageID, l.Name,\n" +
                    "(SELECT GROUP_CONCAT(t.TagID, ';;;')\n" +
                    "        FROM Tags t\n" +
                    "        JOIN ArticleTags at\n" +
                    "          ON t.TagID = at.TagID\n" +
                    "        WHERE at.ArticleID = a.ArticleID\n" +
                    "ORDER BY Tag\n" +
                    "       ) AS TagIDs, \n" +
                    "(SELECT GROUP_CONCAT(t.Tag, ';;;')\n" +
                    "        FROM Tags t\n" +
                    "        JOIN ArticleTags at\n" +
                    "          ON t.TagID = at.TagID\n" +
                    "        WHERE at.ArticleID = a.ArticleID\n" +
                    "ORDER BY Tag\n" +
                    "       ) AS Tags, \n" +
                    "(SELECT GROUP_CONCAT(auth.AuthorID, ';;;')\n" +
                    "        FROM Authors auth\n" +
                    "        JOIN ArticleAuthors aa\n" +
                    "          ON auth.AuthorID = aa.AuthorID\n" +
                    "        WHERE aa.ArticleID = a.ArticleID\n" +
                    "ORDER BY Name\n" +
                    "       ) AS AuthorIDs, \n" +
                    "(SELECT GROUP_CONCAT(auth.Name, ';;;')\n" +
                    "        FROM Authors auth\n" +
                    "        JOIN ArticleAuthors aa\n" +
                    "          ON auth.AuthorID = aa.AuthorID\n" +
                    "        WHERE aa.ArticleID = a.ArticleID\n" +
                    "ORDER BY Name\n" +
                    "       ) AS AuthorNames, \n" +
                    "(SELECT GROUP_CONCAT(auth.SortName, ';;;')\n" +
                    "        FROM Authors auth\n" +
                    "        JOIN ArticleAuthors aa\n" +
                    "          ON auth.AuthorID = aa.AuthorID\n" +
                    "        WHERE aa.ArticleID = a.ArticleID\n" +
                    "ORDER BY Name\n" +
                    "       ) AS AuthorSortNames\n" +
                    "FROM Issues i \n" +
                    "    JOIN Articles a ON i.IssueID = a.IssueID \n" +
                    "    LEFT JOIN ArticleTags at ON a.ArticleID = at.ArticleID \n" +
                    "    LEFT JOIN Tags t ON at.TagID = t.TagID\n" +
                    "    LEFT JOIN ArticleAuthors aa ON aa.ArticleID = a.ArticleID \n" +
                    "    LEFT JOIN Authors auth ON auth.AuthorID = aa.AuthorID\n" +
                    "    LEFT JOIN Sections s ON a.SectionID = s.SectionID\n" +
                    "    JOIN Languages l ON l.LanguageID = a.LanguageID\n";
    /**
     * GROUP BY collapses the duplicate rows that the outer LEFT JOINs to tags and authors produce,
     * giving one row per article. Rows are ordered newest issue first, then by title.
     */
    private static final String LOAD_SEARCH_SQL_SECOND_HALF =
            "\n GROUP BY a.ArticleID " +
            " ORDER BY i.Volume DESC, i.MajorNumber DESC, i.MinorNumber DESC, i.Year DESC, a.Title ";
    /**
     * Starts with empty author and tag lists and an empty hash, so firstAuthorName and the
     * link-row inserts work before any data is loaded.
     */
    public Article(String theUuid, String theTitle){
        super();
        authors = new ArrayList<Author>();
        tags = new ArrayList<Tag>();
        Uuid = theUuid;
        title = theTitle;
        downloadNeedsUpdate = false;
        serverHash = "";
    }

    /**
     * Opens its own writable connection for a single delete and closes it afterwards.
     */
    public static void deleteFromDb(String uuid, Context context){
        DialogueDatabase dbHelper= new DialogueDatabase(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        deleteFromDb(uuid, context, dbHelper, db);

        dbHelper.close();
        db.close();
    }
    /**
     * The ArticleID is looked up from the Uuid first, because the link tables hold only ArticleID.
     * If no row matches, the link deletes are skipped and the final delete removes nothing.
     */
    public static void deleteFromDb(String uuid, Context context, DialogueDatabase dbHelper, SQLiteDatabase db){
        Cursor c = db.rawQuery("SELECT ArticleID FROM Articles WHERE Uuid = ?", new String[]{uuid});
        long articleId;
        if(c.moveToNext()){
            articleId = c.getLong(0);
            db.delete("ArticleTags","ArticleID = ?", new String[]{Long.toString(articleId)});
            db.delete("ArticleAuthors","ArticleID = ?", new String[]{Long.toString(articleId)});
        }
        c.close();

        // SQLite column names are case-insensitive, so "UUID" matches the Uuid column.
        db.delete("Articles", "UUID = ?", new String[]{String.valueOf(uuid)});
    }

    /**
     * Writes one ArticleAuthors row per author and one ArticleTags row per tag, using this.rowId
     * and each item's rowId, so those ids must already be set. It returns false at the first
     * failed insert and leaves earlier rows in place for the caller's rollback.
     */
    private boolean insertAuthorsAndTags(SQLiteDatabase db){
        for(Author a: authors){
            ContentValues values = new ContentValues();
            values.put("ArticleID", rowId);
            values.put("AuthorID", a.rowId);
            long newRowId;
            newRowId = db.insert(
                    "ArticleAuthors",
                    null,
                    values
            );
            if(newRowId == -1){
                return false;
            }
        }
        for(Tag t: tags){
            ContentValues values = new ContentValues();
            values.put("ArticleID", rowId);
            values.put("TagID", t.rowId);
            long newRowId;
            newRowId = db.insert(
                    "ArticleTags",
                    null,
                    values
            );
            if(newRowId == -1){
                return false;
            }
        }
        return true;
    }
    /**
     * Inserts the Articles row and its link rows under a savepoint and returns true only when
     * every insert succeeds. When shouldCloseDb is true, the connection was opened by findOrCreate
     * and is closed here.
     */
    private boolean insertIntoDb(DialogueDatabase dbHelper, SQLiteDatabase db, boolean shouldCloseDb){
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("Uuid", Uuid);
        values.put("Title", title);
        values.put("Date", datePublished);
        values.put("URLPath", urlPath);
        // SavedPath is written only on insert. updateDb leaves it unchanged, so an existing
        // download keeps its saved name.
        values.put("SavedPath", savedName);
        values.put("Pages", pages);
        values.put("LayoutVersion", layoutVersion);
        values.put("Preview", (preview == null ? "" : preview));
        values.put("PortraitHeader", (portraitHeader == null ? "" : portraitHeader));
        values.put("LandscapeHeader", (landscapeHeader == null ? "" : landscapeHeader));
        values.put("PreviewImage", (previewImageURL == null ? "" : previewImageURL));
        values.put("ArchiveTitle", (archiveTitle == null ? "" : archiveTitle));
        if(section != null) {
            values.put("SectionID", section.rowId);
        }else{
            values.putNull("SectionID");
        }
        if(language != null) {
            values.put("LanguageID", language.rowId);
        }else{
            values.putNull("LanguageID");
        }
        values.put("IssueID", issueId);

        long newRowId;
        // The savepoint lets the article row and its link rows be undone together if a link insert
        // fails.
        db.execSQL("SAVEPOINT 'ArticleInsert'");
        newRowId = db.insert(
                "Articles",
                null,
                values
        );
        // rowId is -1 when the insert fails. In that case no link rows are written and the
        // savepoint, which holds no writes, is released.
        rowId = newRowId;
        if(rowId != -1){
            if(insertAuthorsAndTags(db)){
                db.execSQL("RELEASE SAVEPOINT 'ArticleInsert'");
                if(shouldCloseDb){
                    dbHelper.close();
                }
                return true;
            }else {
                // A link insert failed, so the article row and any link rows already written are
                // rolled back, and the method falls through to return false.
                db.execSQL("ROLLBACK TRANSACTION");
            }
        }else {
            db.execSQL("RELEASE SAVEPOINT 'ArticleInsert'");
        }

        if(shouldCloseDb){
            db.close();
            dbHelper.close();
        }
        return false;
    }

    /**
     * Fills in the article of each SearchResult from one query over all their Uuids. It returns
     * the same list, with results that have no article removed, in the caller's order; the SQL
     * ordering only affects the order in which rows are matched.
     */
    public static ArrayList<SearchResult> loadArticlesForSearchResults(ArrayList<SearchResult> searchResults,  Context context){

        DialogueDatabase dbHelper= new DialogueDatabase(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] uuids = new String[searchResults.size()];
        String[] placeholders = new String[searchResults.size()];
        for(int i = 0; i < searchResults.size(); i++){
            uuids[i] = searchResults.get(i).Uuid;
            placeholders[i] = "?";
        }
        // Builds one placeholder per result and binds the Uuids as arguments. For three results
        // the clause is "IN (?,?,?)".
        String sql = LOAD_SEARCH_SQL_FIRST_HALF + " WHERE a.Uuid IN (" + TextUtils.join(",",placeholders) + ") " + LOAD_SEARCH_SQL_SECOND_HALF;
        Cursor c = db.rawQuery(sql, uuids);

        while(c.moveToNext()){
            long rowId = c.getLong(0);
            String Uuid = c.getString(1);
            String title = c.getString(2);
            String datePublished = c.getString(3);
            String urlPath = c.getString(4);
            String savedPath = c.getString(5);
            String pages = c.getString(6);
            String serverHash = c.getString(7);
            boolean downloadNeedsUpdate = (c.getInt(8) == 1);
            int layoutVersion = c.getInt(9);
            String preview = c.getString(10);
            String portraitHeader = c.getString(11);
            String landscapeHeader = c.getString(12);
            String previewImageURL = c.getString(13);
            String archiveTitle = c.getString(14);
            long issueId = c.getLong(15);

            Article article = new Article(Uuid, title);

            article.rowId = rowId;

            article.datePublished = datePublished;
            article.urlPath = urlPath;
            article.savedName = savedPath;
            article.pages = pages;
            article.issueId = issueId;

            article.serverHash = serverHash;
            article.downloadNeedsUpdate = downloadNeedsUpdate;
            article.layoutVersion = layoutVersion;
            article.preview = preview;
            article.portraitHeader = portraitHeader;
            article.landscapeHeader = landscapeHeader;
            article.previewImageURL = previewImageURL;
            article.archiveTitle = archiveTitle;

            // A section is attached only when the joined name is non-empty. Otherwise section
            // stays null, which insertIntoDb and updateDb store as a NULL SectionID.
            long sectionId = c.getLong(16);
            String sectionTitle = c.getString(17);
            if(sectionTitle != null && !sectionTitle.equals("")) {
                article.section = new Section(sectionId, sectionTitle);
            }

            long langId = c.getLong(18);
            String langTitle = c.getString(19);
            // Always set, because the inner join on Languages guarantees a language row.
            article.language = new Language(langId, langTitle);

            String tagIds = c.getString(20);
            if(tagIds == null) {
                tagIds = "";
            }
            String tagStrings = c.getString(21);
            if(tagStrings == null) {
                tagStrings = "";
            }
            // For example, "3;;;7" with "Poetry;;;Essay" gives Tag(3,"Poetry") and Tag(7,"Essay").
            // With no tags both strings are "", each split yields one empty entry, that entry is
            // skipped, and the list ends up empty.
            String[] tagIdArray = tagIds.split(";;;");
            String[] tagStringArray = tagStrings.split(";;;");


            // If the counts differ, for example because a tag name contains ";;;", article.tags
            // stays the empty list set by the constructor.
            if (tagIdArray.length == tagStringArray.length) {
                ArrayList<Tag> tags = new ArrayList<Tag>();
                for(int j = 0; j < tagIdArray.length; j++) {
                    if(!tagIdArray[j].equals("") && !tagStringArray[j].equals("")){
                        Tag t = new Tag(Long.valueOf(tagIdArray[j]), tagStringArray[j]);
                        tags.add(t);
                    }
                }
                article.tags = tags;
            }

            String authorIds = c.getString(22);
            if(authorIds == null) {
                authorIds = "";
            }
            String authorNames = c.getString(23);
            if(authorNames == null) {
                authorNames = "";
            }
            String authorSortNames = c.getString(24);
            if(authorSortNames == null) {
                authorSortNames = "";
            }
            String[] authorIdArray = authorIds.split(";;;");
            String[] authorNameArray = authorNames.split(";;;");
            String[] authorSortNameArray = authorSortNames.split(";;;");

            // All three arrays must have the same length. Only an empty id is skipped, so an
            // author may be added with an empty name or sort name.
            if (authorIdArray.length == authorNameArray.length && authorIdArray.length == authorSortNameArray.length) {
                ArrayList<Author> authors = new ArrayList<Author>();
                for(int j = 0; j < authorIdArray.length; j++) {
                    if(!authorIdArray[j].equals("")){
                        Author auth = new Author(Long.valueOf(authorIdArray[j]), authorNameArray[j]);
                        auth.sortName = authorSortNameArray[j];
                        authors.add(auth);
                    }
                }
                article.authors = authors;
            }
            // Each row is attached to the first result with the same Uuid. A later duplicate Uuid
            // in the list keeps a null article and is removed below.
            for(int j=0; j<searchResults.size(); j++){
                SearchResult sr = searchResults.get(j);
                if(sr.Uuid.equals(Uuid)){
                    sr.article = article;
                    break;
                }
            }
        }
        c.close();
        dbHelper.close();
        // Drops results whose Uuid matched no row. Decrementing i re-checks the element that
        // shifted into the removed slot.
        for(int i = 0; i<searchResults.size(); i++){
            SearchResult sr = searchResults.get(i);
            if(sr.article == null){
                searchResults.remove(i);
                i--;
            }
        }
        return searchResults;
    }
    /**
     * Rewrites the Articles row at rowId and its link rows under a savepoint. Hash,
     * DownloadNeedsUpdate and SavedPath are not in these values; findOrCreate writes the first two
     * separately.
     */
    private boolean updateDb(DialogueDatabase dbHelper, SQLiteDatabase db, boolean shouldCloseDb){
        db.execSQL("SAVEPOINT 'ArticleUpdate'");

        // The old link rows are removed before the current lists are reinserted, so authors or
        // tags dropped from the lists disappear. The delete counts are overwritten by the update
        // count below.
        int rowsAffected = db.delete("ArticleTags","ArticleID = ?", new String[]{String.valueOf(rowId)});
        rowsAffected = db.delete("ArticleAuthors","ArticleID = ?", new String[]{String.valueOf(rowId)});


        ContentValues values = new ContentValues();
        values.put("Uuid", Uuid);
        values.put("Title", title);
        values.put("Date", datePublished);
        values.put("URLPath", urlPath);
        values.put("Pages", pages);
        values.put("LayoutVersion", layoutVersion);
        values.put("Preview", (preview == null ? "" : preview));
        values.put("PortraitHeader", (portraitHeader == null ? "" : portraitHeader));
        values.put("LandscapeHeader", (landscapeHeader == null ? "" : landscapeHeader));
        values.put("PreviewImage", (previewImageURL == null ? "" : previewImageURL));
        values.put("ArchiveTitle", (archiveTitle == null ? "" : archiveTitle));
        if(section != null) {
            values.put("SectionID", section.rowId);
        }else{
            values.putNull("SectionID");
        }
        if(language != null) {
            values.put("LanguageID", language.rowId);
        }else{
            values.putNull("LanguageID");
        }
        values.put("IssueID", issueId);

        rowsAffected = db.update("Articles",
                values,
                "ArticleID = ?",
                new String[]{String.valueOf(rowId)});
        // Zero affected rows means no article has this rowId. In that case no links are reinserted
        // and false is returned.
        if(rowsAffected > 0){
            if(insertAuthorsAndTags(db)){
                db.execSQL("RELEASE SAVEPOINT 'ArticleUpdate'");
                if(shouldCloseDb){
                    db.close();
                    dbHelper.close();
                }
                return true;
            }else{
                db.execSQL("ROLLBACK TRANSACTION");
            }
        }
        if(shouldCloseDb){
            db.close();
            dbHelper.close();
        }
        return false;
    }
    /**
     * Returns "" when there are no authors. Expects authors to be non-null, which the public
     * constructor and the search loader ensure.
     */
    public String firstAuthorName(){
        if(authors.size() > 0){
            return authors.get(0).name;
        }else{
            return "";
        }
    }public String firstAuthorSortName(){
        if(authors.size() > 0){
            return authors.get(0).sortName;
        }else{
            return "";
        }
    }

    /**
     * Refreshes only the local download state (rowId, savedName, serverHash and
     * downloadNeedsUpdate) from the row with this Uuid. If no row exists, the fields are left
     * unchanged.
     */
    public void loadExtraData(Context context){

        DialogueDatabase dbHelper= new DialogueDatabase(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c;
        c = db.rawQuery("SELECT a.ArticleID, a.SavedPath, a.Hash, a.DownloadNeedsUpdate" +
                        " FROM Articles a WHERE Uuid = ?",
                new String[]{Uuid});
        if(c.moveToNext()){
            rowId = c.getLong(0);
            savedName = c.getString(1);
            serverHash = c.getString(2);
            downloadNeedsUpdate = (c.getInt(3) == 1);
        }
        c.close();

        db.close();
        dbHelper.close();
    }

    /**
     * Decodes the header image URLs only when they contain an encoded space or slash. For example,
     * "img%2Fhead%20a.jpg" becomes "img/head a.jpg". A decoding error leaves the value as it was.
     */
    public void fixImageURLs(){
        if(portraitHeader != null && (portraitHeader.contains("%20") || portraitHeader.contains("%2F"))){
            try{
                portraitHeader = URLDecoder.decode(portraitHeader, "UTF-8");
            }catch(Exception ex){}
        }
        if(landscapeHeader != null && (landscapeHeader.contains("%20") || landscapeHeader.contains("%2F"))){
            try{
                landscapeHeader = URLDecoder.decode(landscapeHeader, "UTF-8");
            }catch(Exception ex){}
        }
    }
    /**
     * With no connection passed, findOrCreate opens its own and closes it before returning.
     */
    public boolean findOrCreate(Context context){
        return findOrCreate(context, null, null);
    }
    /**
     * Updates the row when the Uuid is already stored, and inserts a new one otherwise. Either
     * way, rowId ends up holding the database id, or -1 after a failed insert.
     */
    public boolean findOrCreate(Context context, DialogueDatabase dbHelper, SQLiteDatabase db){
        // Check to see if the article already exists
        boolean shouldCloseDb = false;
        if(dbHelper == null || db == null) {
            dbHelper = new DialogueDatabase(context);
            db = dbHelper.getWritableDatabase();
            shouldCloseDb = true;
        }
        Cursor c = db.rawQuery("SELECT ArticleID, Hash, SavedPath FROM Articles WHERE Uuid = ?", new String[]{Uuid});
        if(c.moveToNext()){
            rowId = c.getLong(0);
            String storedHash = c.getString(1);
            savedName = c.getString(2);
            c.close();
            Log.d("[Dialogue]","Downloaded? " + isDownloaded(context));
            Log.d("[Dialogue]","Stored hash = " + storedHash + "; server hash = " + serverHash);
            // The flag is only ever set to true here. A download on disk whose stored hash differs
            // from the new server hash is marked for update.
            if(isDownloaded(context) && !storedHash.equals(serverHash)) {
                Log.d("[Dialogue]", "The download needs to be updated!!");
                downloadNeedsUpdate = true;
            }
            // The new hash and flag are saved first, because updateDb does not write those
            // columns.
            updateHashAndNeedsUpdateInDbWithDB(dbHelper, db);
            return updateDb(dbHelper, db, shouldCloseDb);
        } else {
            c.close();
            return insertIntoDb(dbHelper, db, shouldCloseDb);
        }
    }

    /**
     * Appends "?no-header" to the path under the configured base URL.
     */
    public String getFullArticleURL(){
        return AppPaths.getBaseUrl() + urlPath + "?no-header";
    }

    /**
     * The file is named by Uuid, not by savedName.
     */
    public String getDownloadPath(Context context){
        return AppPaths.getArticlesDirectory(context) + "/" + Uuid;
    }

    /**
     * True only when savedName is non-empty and a file exists at the Uuid-based download path.
     */
    public boolean isDownloaded(Context context){
        boolean downloaded = (savedName != null && !savedName.equals(""));
        if(downloaded){
            File file = new File(getDownloadPath(context));
            downloaded = file.exists();
        }
        return downloaded;
    }

    /**
     * Writes savedName to the row at rowId and always returns true, whatever the number of updated
     * rows.
     */
    public boolean updateSavedNameInDb(Context context){
        DialogueDatabase dbHelper = new DialogueDatabase(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues updateValues = new ContentValues();
        updateValues.put("SavedPath", savedName);
        db.update("Articles",
                updateValues,
                "ArticleID = ?",
                new String[]{String.valueOf(rowId)});
        dbHelper.close();
        return true;
    }
    /**
     * Each layer of this chain closes what it opened: this method closes the helper, and the next
     * closes the database.
     */
    public boolean updateHashAndNeedsUpdateInDb(Context context){
        DialogueDatabase dbHelper = new DialogueDatabase(context);
        boolean result = updateHashAndNeedsUpdateInDbWithDBHelper(dbHelper);
        dbHelper.close();
        return result;
    }
    public boolean updateHashAndNeedsUpdateInDbWithDBHelper(DialogueDatabase dbHelper){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = updateHashAndNeedsUpdateInDbWithDB(dbHelper, db);
        db.close();
        return result;
    }
    /**
     * Stores serverHash and the flag as 1 or 0 for the row at rowId using the caller's connection,
     * and always returns true.
     */
    public boolean updateHashAndNeedsUpdateInDbWithDB(DialogueDatabase dbHelper, SQLiteDatabase db){
        ContentValues updateValues = new ContentValues();
        updateValues.put("Hash", serverHash);
        updateValues.put("DownloadNeedsUpdate", (downloadNeedsUpdate ? 1 : 0));
        db.update("Articles",
                updateValues,
                "ArticleID = ?",
                new String[]{String.valueOf(rowId)});
        return true;
    }
    /**
     * Removes the downloaded file, clears the download fields, and then persists SavedPath, Hash
     * and the flag through two separate connections. The stored hash becomes whatever serverHash
     * currently holds.
     */
    public void deleteFromDisk(Context context){
        if(!savedName.equals("")){
            File file = new File(getDownloadPath(context));
            file.delete();
        }
        savedName = "";
        html = "";
        downloadNeedsUpdate = false;
        updateSavedNameInDb(context);
        updateHashAndNeedsUpdateInDb(context);
    }
    /*
     *************************************************************************************************
     * Category: Parcelable
     => Methods to allow an article to be passed around between activities
     =================================================================================================
    */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the read order in the Parcel constructor, and the two must
        // stay identical.
        dest.writeLong(rowId);
        dest.writeLong(issueId);

        dest.writeTypedList(authors);

        dest.writeString(Uuid);
        dest.writeString(title);
        dest.writeString(datePublished);
        dest.writeParcelable(language, flags);
        dest.writeString(urlPath);
        dest.writeString(savedName);
        dest.writeString(pages);
        dest.writeParcelable(section, flags);
        dest.writeString(sectionHeader);

        dest.writeTypedList(tags);

        dest.writeString(html);
        dest.writeString(serverHash);
        dest.writeInt((downloadNeedsUpdate ? 1 : 0));

        dest.writeInt(layoutVersion);
        dest.writeString(preview);
        dest.writeString(portraitHeader);
        dest.writeString(landscapeHeader);
        dest.writeString(previewImageURL);
        dest.writeString(archiveTitle);
    }

    /**
     * Android uses this to rebuild an Article, through the private Parcel constructor, when it is
     * passed between activities.
     */
    public static final Parcelable.Creator<Article> CREATOR
            = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
