package com.fenverel.dialogue.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenverel.dialogue.helpers.DialogueUtils;
import com.google.gson.annotations.SerializedName;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Model for one issue, kept both as a local database row (rowId) and as a server record read by
 * Gson (serverId and the URL fields). It is Parcelable so it can be passed between Android
 * components.
 */
public class Issue implements Parcelable {

    // The location of this issue in the local database
    public long rowId;

    // The parts that make up this issue
    @SerializedName(value = "volume", alternate =  { "issue-volume" })
    public int volume;
    public int majorNumber;
    public int minorNumber;
    public int year;

    // The server-specific information for this issue
    @SerializedName("issue-id")
    public long serverId;
    /**
     * issueNumber is only filled by Gson. It is never read from the database or written to a
     * Parcel.
     */
    @SerializedName("issue-number")
    public String issueNumber;
    @SerializedName("url")
    public String pdfURL;
    @SerializedName("cover-image")
    public String coverImageURL;
    public String language;

    // The current non-filtered articles in this issue
    public ArrayList<Article> nonFilteredArticles;

    // The current filtered articles in this issue
    public ArrayList<Article> filteredArticles;

    // The current articles that the user is searching for
    public ArrayList<Article> articleSearchResults;

    /**
     * Must read fields in exactly the order writeToParcel writes them; a change on one side must
     * be mirrored on the other. issueNumber is not parcelled, so it comes back empty.
     */
    private Issue(Parcel in) {
        issueNumber = "";
        rowId = in.readLong();
        volume = in.readInt();
        majorNumber = in.readInt();
        minorNumber = in.readInt();
        year = in.readInt();
        // loadAllIssueInfo makes these three fields one shared list, but after a Parcel round trip
        // they become three separate lists.
        nonFilteredArticles = in.createTypedArrayList(Article.CREATOR);
        filteredArticles = in.createTypedArrayList(Article.CREATOR);
        articleSearchResults = in.createTypedArrayList(Article.CREATOR);
        serverId = in.readLong();
        pdfURL = in.readString();
        coverImageURL = in.readString();
        language = in.readString();
    }

    /**
     * rowId, minorNumber and the article lists keep their Java defaults (0, 0, null), so callers
     * set them afterwards.
     */
    public Issue(int newVolume, int newMajorNumber, int newYear) {
        volume = newVolume;
        majorNumber = newMajorNumber;
        year = newYear;
        serverId = 0;
        issueNumber = "";
        pdfURL = "";
        coverImageURL = "";
        language = "";
    }

    /**
     * Tries to find an issue in the database matching the given parameters and depending on that result
     * will either create a new issue in the database and return the resulting Issue
     * object or just return the Issue object from the existing database entry that was found.
     *
     * The return value can be null, which indicates that an error occurred
     * while attempting to access the database or write to the database.
     */
    public static Issue findOrCreate(int volume, int majorNumber, int minorNumber, int year, Context context) {
        return findOrCreate(volume, majorNumber, minorNumber, year, context, null, null);
    }

    /**
     * Reuses the caller's connection when both arguments are given and never closes it. Otherwise
     * it opens its own connection and closes it on every return path.
     */
    public static Issue findOrCreate(int volume, int majorNumber, int minorNumber, int year, Context context, DialogueDatabase dialogueDB, SQLiteDatabase db) {
        boolean databaseWasCreatedInFunction = false;
        if (dialogueDB == null || db == null) {
            databaseWasCreatedInFunction = true;
            dialogueDB = new DialogueDatabase(context);
            db = dialogueDB.getWritableDatabase();
        }

        // Check to see if this issue already exists in the database
        Cursor cursor = db.rawQuery("SELECT IssueID FROM Issues WHERE Volume = ? AND MajorNumber = ? AND MinorNumber = ? AND Year = ?",
                new String[]{String.valueOf(volume), String.valueOf(majorNumber), String.valueOf(minorNumber), String.valueOf(year)});
        // Only the first matching row is used. The returned object carries just the four key
        // fields and the id; serverId and the URL strings keep their constructor defaults.
        if (cursor.moveToNext()) {

            Issue issue = new Issue(volume, majorNumber, year);
            issue.rowId = cursor.getLong(0);
            issue.minorNumber = minorNumber;

            cursor.close();

            // Close the database
            if (databaseWasCreatedInFunction) {
                dialogueDB.close();
            }

            return issue;
        }
        cursor.close();

        // The issue was not found successfully in the database, so create it
        ContentValues values = new ContentValues();
        // Only the four key columns are written here. The server fields are stored later by
        // updateDatabaseInfo.
        values.put("Volume", String.valueOf(volume));
        values.put("MajorNumber", String.valueOf(majorNumber));
        values.put("MinorNumber", String.valueOf(minorNumber));
        values.put("Year", String.valueOf(year));
        long newRowId = db.insert("Issues", null, values);

        // insert returns -1 when the row could not be written, which makes this method return
        // null.
        if (newRowId != -1) {
            if (databaseWasCreatedInFunction) {
                dialogueDB.close();
            }

            Issue issue = new Issue(volume, majorNumber, year);
            issue.rowId = newRowId;
            issue.minorNumber = minorNumber;

            return issue;
        }
        else {
            // The operation was not successful because the row was not inserted into the database
            if (databaseWasCreatedInFunction) {
                dialogueDB.close();
            }

            return null;
        }
    }

    public String getIssueNumberString() {
        // -1 marks "no minor number". For example, major 3 with minor 2 gives "3-2", and major 3
        // with minor -1 gives "3".
        if (minorNumber == -1) {
            return Integer.toString(majorNumber);
        }
        else {
            return Integer.toString(majorNumber) + "-" + Integer.toString(minorNumber);
        }
    }

    /**
     * Uses the issueNumber string, not getIssueNumberString. For example, volume 5, issueNumber
     * "3" and year 10 give "Volume 5, No. 3 (10)".
     */
    public String getTitle() {
        String issueString = "";
        issueString += "Volume " + volume;

        issueString += ", No. " + issueNumber;
        issueString += " (" + year + ")";

        return issueString;
    }

    public static ArrayList<Issue> loadAllIssueInfo(Context context) {
        return loadAllIssueInfo(context, null);
    }

    /**
     * Returns only issues that have at least one article in the current language, because Articles
     * is joined with an inner JOIN and filtered on a.LanguageID.
     */
    public static ArrayList<Issue> loadAllIssueInfo(Context context, String specifiedUuid) {
        ArrayList<Issue> issueList = new ArrayList<Issue>();

        DialogueDatabase dialogueDB = new DialogueDatabase(context);
        SQLiteDatabase db = dialogueDB.getReadableDatabase();

        long currentLanguageId = DialogueUtils.getCurrentLanguageId(context);
        String languageIDString = Long.toString(currentLanguageId);
        // A current language id of 0 falls back to the English language id.
        if (languageIDString.equals("0")) {
            long englishLanguageId = DialogueUtils.getEnglishLanguageId(context);
            languageIDString = Long.toString(englishLanguageId);
        }
        String whereClause = " WHERE a.LanguageID = " + languageIDString;

        // If the specifiedUuid is not null, then also limit the returned issues'
        // articles to just that article specified by the passed-in UUID.
        String[] selectionArgs = null;
        // A null, empty or whitespace-only UUID means no filter; otherwise the trimmed value is
        // bound as a parameter.
        if (specifiedUuid != null && !specifiedUuid.trim().equals("")) {
            whereClause += " AND a.Uuid = ?";
            selectionArgs = new String[]{specifiedUuid.trim()};
        }

        // The WHERE clause has to sit between the joins and GROUP BY, which is why the query is
        // kept in two halves.
        String loadAllSQL = LOAD_ALL_SQL_FIRST_HALF + whereClause + " " + LOAD_ALL_SQL_SECOND_HALF;

        Cursor cursor = db.rawQuery(loadAllSQL, selectionArgs);

        Issue currentIssue = null;
        ArrayList<Article> currentArticleList = null;
        // Rows arrive sorted by the issue's four key fields, so all articles of one issue are
        // consecutive. Grouping by comparing rowId relies on this, and the sort does not include
        // IssueID. It therefore holds only while those four fields identify a single issue, as
        // findOrCreate keeps them.
        while (cursor.moveToNext()) {

            // Extract the internal row ID for the issue
            long issueRowId = cursor.getLong(0);

            // Extract the volume, major number, minor number, and year from the database result set because they are
            // the only things needed to initialize a new Issue object (and they are needed to see if the currentIssue
            // object is the one that should be used with the current cursor row -- otherwise a new Issue must be created)
            int volume = cursor.getInt(1);
            int majorNumber = cursor.getInt(2);
            int minorNumber = cursor.getInt(3);
            int year = cursor.getInt(4);

            // Extract the ServerIssueID, PDFURL, CoverImage, and Language
            long serverId = cursor.getLong(5);
            String pdfURL = cursor.getString(6);
            String coverImage = cursor.getString(7);
            String language = cursor.getString(8);

            // See if the currentIssue needs to be reset to a new object
            if (currentIssue == null || currentIssue.rowId != issueRowId) {
                currentIssue = new Issue(volume, majorNumber, year);
                currentIssue.rowId = issueRowId;   // this needs to be set here because the Issue constructor used above does not set the row id
                currentIssue.minorNumber = minorNumber;
                currentIssue.serverId = serverId;
                currentIssue.pdfURL = pdfURL;
                currentIssue.coverImageURL = coverImage;
                currentIssue.language = language;

                // All three fields point to the same list, so adding to one adds to all until a
                // field is given a different list.
                currentArticleList = new ArrayList<Article>();
                currentIssue.nonFilteredArticles = currentArticleList;
                currentIssue.filteredArticles = currentArticleList;
                currentIssue.articleSearchResults = currentArticleList;

                issueList.add(currentIssue);
            }

            // Extract all the article information to create the current Article object
            long articleRowId = cursor.getLong(9);
            String uuid = cursor.getString(10);
            String title = cursor.getString(11);
            String datePublished = cursor.getString(12);
            String urlPath = cursor.getString(13);
            String savedPath = cursor.getString(14);
            String pages = cursor.getString(15);
            String serverHash = cursor.getString(16);
            int downloadNeedsUpdateNum = cursor.getInt(17);
            boolean downloadNeedsUpdate;
            // Only 1 counts as true; 0, NULL or any other value gives false.
            if (downloadNeedsUpdateNum == 1) downloadNeedsUpdate = true;
            else downloadNeedsUpdate = false;
            int layoutVersion = cursor.getInt(18);
            String preview = cursor.getString(19);
            String portraitHeader = cursor.getString(20);
            String landscapeHeader = cursor.getString(21);
            String previewImageURL = cursor.getString(22);
            String archiveTitle = cursor.getString(23);

            // Create the article
            Article article = new Article(uuid, title);
            article.rowId = articleRowId;
            article.datePublished = datePublished;
            article.urlPath = urlPath;
            article.savedName = savedPath;
            article.pages = pages;
            article.serverHash = serverHash;
            article.downloadNeedsUpdate = downloadNeedsUpdate;
            article.layoutVersion = layoutVersion;
            article.preview = preview;
            article.portraitHeader = portraitHeader;
            article.landscapeHeader = landscapeHeader;
            article.previewImageURL = previewImageURL;
            article.archiveTitle = archiveTitle;
            article.issueId = issueRowId;

            // Extract the section and language for this article and assign them to the article object
            long sectionRowId = cursor.getLong(24);
            String sectionName = cursor.getString(25);

            // The section stays unset when the LEFT JOIN found no section, or when the name is
            // empty or the text "null".
            if (sectionName == null || sectionName.equals("") || sectionName.equals("null")) {
                // do nothing
            }
            else {
                Section section = new Section(sectionRowId, sectionName);
                article.section = section;
            }

            long languageRowId = cursor.getLong(26);
            String languageName = cursor.getString(27);
            Language lang = new Language(languageRowId, languageName);
            article.language = lang;

            // Extract the tag ids and names and convert them into tag objects in the current article
            String concatenatedTagIDs = cursor.getString(28);    // returns NULL if no tag
            if (concatenatedTagIDs == null) concatenatedTagIDs = ""; // if the concatenatedTagIDs is NULL then convert it to empty string
            String concatenatedTagNames = cursor.getString(29);  // returns NULL if no tag
            if (concatenatedTagNames == null) concatenatedTagNames = ""; // if concatenatedTagNames is NULL then convert to empty string

            String[] tagIDArray = concatenatedTagIDs.split(";;;");
            String[] tagsArray = concatenatedTagNames.split(";;;");
            // Tags are only assigned when the ID and name lists match in length
            if (tagIDArray.length == tagsArray.length) {
                ArrayList<Tag> tagsList = new ArrayList<Tag>();
                for (int i = 0; i < tagIDArray.length; i++) {
                    if (!tagIDArray[i].equals("")) {
                        Tag tag = new Tag(Long.valueOf(tagIDArray[i]), tagsArray[i]);
                        tagsList.add(tag);
                    }
                }

                article.tags = tagsList;
            }

            // Extract the author ids and names and convert them into author objects in the current article
            String concatenatedAuthorIDs = cursor.getString(30);    // returns NULL if no author
            if (concatenatedAuthorIDs == null) concatenatedAuthorIDs = ""; // if the concatenatedAuthorIDs is NULL then convert it to empty string
            String concatenatedAuthorNames = cursor.getString(31);  // returns NULL if no author
            if (concatenatedAuthorNames == null) concatenatedAuthorNames = ""; // if concatenatedAuthorNames is NULL then convert to empty string
            String concatenatedAuthorSortNames = cursor.getString(32);  // returns NULL if no author
            if (concatenatedAuthorSortNames == null) concatenatedAuthorSortNames = ""; // if concatenatedAuthorSortNames is NULL then convert to empty string

            String[] authorIDArray = concatenatedAuthorIDs.split(";;;");
            String[] authorsArray = concatenatedAuthorNames.split(";;;");
            String[] authorSortNamesArray = concatenatedAuthorSortNames.split(";;;");
            // Authors are only assigned when the ID, name and sort name lists match in length
            if (authorIDArray.length == authorsArray.length && authorIDArray.length == authorSortNamesArray.length) {
                ArrayList<Author> authorsList = new ArrayList<Author>();
                for (int i = 0; i < authorIDArray.length; i++) {
                    if (!authorIDArray[i].equals("")) {
                        Author author = new Author(Long.valueOf(authorIDArray[i]), authorsArray[i]);
                        author.sortName = authorSortNamesArray[i];
                        authorsList.add(author);
                    }
                }

                article.authors = authorsList;
            }

            currentArticleList.add(article);

        } // end iterating through cursor

        cursor.close();

        // Close the database
        dialogueDB.close();

        return issueList;
    }

    /**
     * The column order fixes the cursor indexes 0 to 32 read above; adding or removing a column
     * shifts every later index. The LEFT JOINs on tags and authors multiply rows, and GROUP BY
     * a.ArticleID collapses them back to one row per article. The tag and author lists come from
     * correlated subqueries, so the duplication does not affect them.
     */
    private static final String LOAD_ALL_SQL_FIRST_HALF =
            "SELECT i.IssueID, i.Volume, i.MajorNumber, i.MinorNumber, i.Year, i.ServerIssueID, i.PDFURL, i.CoverImage, i.Language, " +
                    " a.ArticleID, " +
                    " a.Uuid, a.Title, a.Date, a.URLPath,\n" +
                    " a.SavedPath, a.Pages, a.Hash, a.DownloadNeedsUpdate, " +
                    " a.LayoutVersion, a.Preview, a.PortraitHeader, a.LandscapeHeader, a.PreviewImage, a.ArchiveTitle, " +
                    " s.SectionID AS SectionID, s.Name AS SectionName,\n" +
                    "l.LanguageID, l.Name,\n" +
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
                    "    JOIN Languages l ON l.LanguageID = a.LanguageID ";

    /**
     * Highest volume and number come first; within an issue, articles are sorted by title.
     */
    private static final String LOAD_ALL_SQL_SECOND_HALF =
            "GROUP BY a.ArticleID\n" +
                    " ORDER BY i.Volume DESC, i.MajorNumber DESC, i.MinorNumber DESC, i.Year DESC, a.Title";

    /**
     * Updates the information for this issue object in the database.
     * The object must have its current rowId already set.
     * @param context
     */
    public void updateDatabaseInfo(Context context, DialogueDatabase dialogueDB, SQLiteDatabase db) {
        boolean databaseWasCreatedInFunction = false;
        if (dialogueDB == null || db == null) {
            databaseWasCreatedInFunction = true;
            dialogueDB = new DialogueDatabase(context);
            db = dialogueDB.getWritableDatabase();
        }

        ContentValues values = new ContentValues();

        values.put("ServerIssueID", serverId);
        values.put("PDFURL", pdfURL);
        values.put("CoverImage", coverImageURL);
        values.put("Language", language);

        String[] whereArgs = { String.valueOf(rowId) };
        db.update("Issues", values, "IssueID = ?", whereArgs);

        if (databaseWasCreatedInFunction) {
            // Close the database
            dialogueDB.close();
        }

    }

    /**
     * Returns the server id as text, which is "0" for an issue created locally and not yet
     * updated.
     */
    public String getIssueID() {
        return Long.toString(serverId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the Parcel layout read by the private constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        dest.writeInt(volume);
        dest.writeInt(majorNumber);
        dest.writeInt(minorNumber);
        dest.writeInt(year);
        dest.writeTypedList(nonFilteredArticles);
        dest.writeTypedList(filteredArticles);
        dest.writeTypedList(articleSearchResults);
        dest.writeLong(serverId);
        dest.writeString(pdfURL);
        dest.writeString(coverImageURL);
        dest.writeString(language);
    }

    /**
     * Parcelable requires this CREATOR for unparcelling.
     */
    public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }

        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };
}
