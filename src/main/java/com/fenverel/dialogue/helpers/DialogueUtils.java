/*
 * Static helpers for the Dialogue app, covering four areas: reading files, posting work to the
 * main thread and fetching themed resources; showing download progress on visible RecyclerView
 * rows; building the opening HTML of an article page, with header pictures stored under names
 * derived from SHA-256 hashes; and turning server JSON into database-backed Issue and Article
 * records. Most methods that take a Context fall back to the application context when given null.
 * The language preference in the default SharedPreferences is shared state: it drives the language
 * id and code lookups and whether the translate snippet goes into article HTML. For parsing,
 * parseCurrentIssue opens one writable database and a savepoint, passes those same handles to
 * parseIssue and to parseArticle for each entry, then releases the savepoint on success or rolls
 * back on failure.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.CustomApplication;
import com.fenverel.dialogue.R;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.Author;
import com.fenverel.dialogue.models.CurrentIssue;
import com.fenverel.dialogue.models.DialogueDatabase;
import com.fenverel.dialogue.models.FileDownloadInfo;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.models.Language;
import com.fenverel.dialogue.models.MajorMinorNumber;
import com.fenverel.dialogue.models.Section;
import com.fenverel.dialogue.models.Tag;
import com.fenverel.dialogue.views.ArticleViewHolder;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import org.unbescape.html.HtmlEscape;

public class DialogueUtils {
    public static String readFileText(Context context, String filepath) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        // A null path yields an empty string rather than an exception, so callers can pass an
        // unset saved name's full path safely.
        if(filepath == null) {
            return "";
        }

        try {
            File file = new File(filepath);
            // The buffer is sized from the file length, cast to int, and filled by a single read
            // call; the bytes are decoded with the platform default charset.
            byte[] bytes = new byte[(int)file.length()];
            FileInputStream stream = new FileInputStream(file);
            stream.read(bytes);
            stream.close();

            // Any IOException, including a missing file, falls through to the empty-string return
            // below, so callers cannot tell "empty" from "unreadable".
            return new String(bytes);
        }
        catch (IOException exc) {
        }

        return "";
    }


    public static void runOnUiThread(Runnable r) {
        // Handler.post always enqueues the Runnable on the main looper, so even a call made on the
        // main thread runs it later, not inline.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void applyStatusBarColor(Window window, Context context) {
        if (context == null) {
            context = CustomApplication.getContext();
        }

        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status must be cleared and system-bar background drawing enabled before
            // setStatusBarColor has a visible effect; the block only runs on Lollipop and above,
            // where that API exists.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getColorCompat(context,R.color.colorPrimaryDark));
        }
    }

    public static void showErrorDialog(Context context, String details) {
        // Without a context no dialog can be built, so the error is dropped silently.
        if (context == null) {
            return;
        }

        // Any exception while building or showing the dialog is swallowed, so a failed error
        // dialog never crashes the caller.
        try {
            new MaterialDialog.Builder(context)
                    .title(context.getString(R.string.general_error))
                    .content(details)
                    .positiveText(context.getString(R.string.ok))
                    .show();
        }
        catch (Exception exc) {

        }
    }

    public static String languageCodeFromName(String name) {
        // name must be non-null. It is compared case-insensitively with each locale's language
        // name as written in that same language, e.g. "Deutsch" matches the German locale and
        // yields "de".
        String langParam = name.toLowerCase();

        for (Locale loc : Locale.getAvailableLocales()) {
            if(langParam.equals(loc.getDisplayLanguage(loc).toLowerCase())) {
                // The first matching locale wins and its language code is cut to two characters;
                // if no locale matches, the method returns "en".
                return loc.getLanguage().substring(0, 2);
            }
        }

        return "en";
    }

    public static void updateDownloadState(ArticleViewHolder holder, ArticleDownloadManager manager, Context context) {
        if (context == null) {
            context = CustomApplication.getContext();
        }

        ArticleDownloadViewState newState;
        // A downloaded article shows NEEDS_UPDATE or DOWNLOAD_COMPLETE from its own
        // downloadNeedsUpdate flag, without consulting the manager; a null article skips this
        // branch and is passed to the manager as null.
        if(holder.article != null && holder.article.isDownloaded(context)) {
            if(holder.article.downloadNeedsUpdate)
                newState = ArticleDownloadViewState.NEEDS_UPDATE;
            else
                newState = ArticleDownloadViewState.DOWNLOAD_COMPLETE;
        }
        else {
            // Otherwise the manager's in-progress status is mapped to a view state; a null or
            // unrecognised status falls to NOT_DOWNLOADED.
            FileDownloadInfo.FileDownloadStatus status = manager.getDownloadStatus(holder.article);

            if(status != null && status == FileDownloadInfo.FileDownloadStatus.GRABBING_HTML)
                newState = ArticleDownloadViewState.STARTING_DOWNLOAD;
            else if(status != null && status == FileDownloadInfo.FileDownloadStatus.DOWNLOADING_IMAGES) {
                newState = ArticleDownloadViewState.DOWNLOADING_IMAGES;
            }
            else if(status != null && status == FileDownloadInfo.FileDownloadStatus.DONE) {
                newState = ArticleDownloadViewState.DOWNLOAD_COMPLETE;
            }
            else {
                newState = ArticleDownloadViewState.NOT_DOWNLOADED;
            }
        }

        holder.setDownloadState(newState);
    }

    public static void refreshVisibleDownloadStates(RecyclerView recyclerView, ArticleDownloadManager downloadManager, Context context) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        if(recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager objLayoutManager = recyclerView.getLayoutManager();
        // Only LinearLayoutManager (and its subclasses) can report visible positions here; with
        // any other layout manager the method does nothing.
        if(objLayoutManager instanceof LinearLayoutManager) {
            int first;
            int last;

            LinearLayoutManager layoutManager = (LinearLayoutManager)objLayoutManager;
            first = layoutManager.findFirstVisibleItemPosition();
            last = layoutManager.findLastVisibleItemPosition();
            // Positions are swapped if reported in reverse, so the loop always walks upward; e.g.
            // first 7 and last 3 become 3..7, and the log reports 5 cells.
            if(first > last) {
                int t = first;
                first = last;
                last = t;
            }

            Log.d("Dialogue", "Updating download status => There are " + Integer.toString(last-first+1) + " cells to update");
            // When nothing is visible both positions can be NO_POSITION (-1);
            // findViewHolderForAdapterPosition then returns null and the single iteration is
            // skipped.
            for(int cell = first;cell <= last; cell += 1) {
                ArticleViewHolder holder;
                RecyclerView.ViewHolder objHolder = recyclerView.findViewHolderForAdapterPosition(cell);
                // Rows that are not ArticleViewHolders, such as other view types, are skipped, as
                // are holders not yet bound to an article.
                if(objHolder != null && objHolder instanceof ArticleViewHolder) {
                    holder = (ArticleViewHolder)objHolder;
                }
                else {
                    continue;
                }

                if(holder.article == null) {
                    continue;
                }

                updateDownloadState(holder, downloadManager, context);
            }
        }
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so the output is twice the input length;
     * e.g. {10, -1} gives "0aff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String capitalize(String text) {
        // Null and empty input are returned unchanged; otherwise only the first character is
        // upper-cased and the rest kept as is.
        if(text == null || text.length() == 0) {
            return text;
        }

        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Split a string by spaces, treating quoted words
     * as a single word.
     * @param str String
     * @return list of strings
     */
    public static ArrayList<String> splitQuotedWords(String str) {
        // Quoted phrases are collected first and plain words after, so for foo "bar baz" qux the
        // result is ["bar baz", "foo", "qux"].
        ArrayList<String> result = new ArrayList<>();

        final String pat = "\"([^\"]*)\"";
        Pattern p = Pattern.compile(pat);
        Matcher m = p.matcher(str);

        while(m.find()) {
            // Quoted phrases that are empty or only spaces are dropped; non-empty ones are kept
            // untrimmed.
            if(m.group(1).trim().length() > 0) {
                result.add(m.group(1));
            }
        }

        // remove the quoted strings
        String[] split = str.split("\"[^\"]*\"");
        for(String word : split) {
            word = word.trim();
            if(word.length() > 0) {
                // Splitting on single spaces yields empty pieces for runs of spaces; the trim and
                // length check below discard them.
                String[] words = word.split(" ");
                for(String w : words) {
                    w = w.trim();
                    if (w.length() > 0)
                        result.add(w.replace("\"", ""));
                }
            }
        }
        return result;
    }

    public static int findFontIndex(String font, Context context) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        getPreferences(context);
        // Returns the index of the exact, case-sensitive match in the font_array resource, or -1
        // when absent; font must be non-null.
        String[] fontArray = context.getResources().getStringArray(R.array.font_array);
        for(int i=0;i<fontArray.length;i++) {
            if(font.equals(fontArray[i])) {
                return i;
            }
        }
        return -1;
    }

    public static String buildArticleHtml(Article article, Context context) {
        // The layout version is written into the main element's class, e.g. version 3 gives
        // "layout-version-3".
        String layoutVersion = Integer.toString(article.layoutVersion);

        String headerImg = "";

        // load the gtranslate snippet into memory
        Scanner scanner = new Scanner(new InputStreamReader(context.getResources().openRawResource(R.raw.gtranslate))).useDelimiter("\\A");
        // The "\A" delimiter makes the whole raw resource a single token; an empty resource yields
        // an empty snippet.
        String gtranslate = scanner.hasNext() ? scanner.next() : "";
        scanner.close();


        SharedPreferences preferences = getPreferences(context);

        boolean googleTranslateEnabled = false;
        String language = preferences.getString(AppPaths.getLanguagePreferenceKey(), "English");
        // The translate snippet is only included when the stored language name, defaulting to
        // "English", is a key of AppPaths.getLanguageCodes().
        if(AppPaths.getLanguageCodes().containsKey(language)) {
            googleTranslateEnabled = true;
        }


        // Header images are only built for layout version 2 and later; older layouts always get an
        // empty header.
        if(article.layoutVersion >= 2) {
            String landscape = article.landscapeHeader;
            String portrait = article.portraitHeader;

            // A header counts as absent when it is null, empty or the literal text "null". This
            // outer branch handles the case where at least one of the two is absent.
            if(landscape == null || ( landscape.equals("") || landscape.equals("null")) || portrait == null || (portrait.equals("") || portrait.equals("null") ) ) {
                if((landscape == null || ( landscape.equals("") || landscape.equals("null"))) && (portrait != null && (!portrait.equals("") && !portrait.equals("null")))) {
                    // Spaces are removed from the stored relative path before it is turned into a
                    // local file path, so the hashed file name matches one built from the same
                    // space-free path.
                    portrait = buildImageUrl(article, article.portraitHeader.replace(" ", ""), CustomApplication.getContext());

                    // With only one orientation available, a single img is emitted and used at
                    // every width.
                    headerImg = "<picture class=\"header-image\"> \n" +
                        "<img src=\"" + portrait + "\" alt> \n" +
                        "</picture> \n";

                }
                else if((portrait == null || ( portrait.equals("") || portrait.equals("null"))) && (landscape != null && (!landscape.equals("") && !landscape.equals("null"))) ) {
                    landscape = buildImageUrl(article, article.landscapeHeader.replace(" ", ""), CustomApplication.getContext());

                    headerImg = "<picture class=\"header-image\"> \n" +
                        "<img src=\"" + landscape + "\" alt> \n" +
                        "</picture> \n";
                } else if((landscape != null && (!landscape.equals("") && !landscape.equals("null")))) {
                    // no header image
                }
            }
            else {
                // landscape header at widths of 600px and up, portrait otherwise
                landscape = buildImageUrl(article, article.landscapeHeader.replace(" ", ""), CustomApplication.getContext());
                // Both URLs are built from the application context rather than the context passed
                // in.
                portrait = buildImageUrl(article, article.portraitHeader.replace(" ", ""), CustomApplication.getContext());

                // When both exist, the source element serves landscape at 600px and wider and
                // portrait below; the two hidden img tags reference both files as well.
                headerImg = "<picture class=\"header-image\"> \n" +
                    "<source srcset=\"" + landscape + "\" media=\"(min-width: 600px)\"> \n" +
                    "<img src=\"" + portrait + "\" alt=\"\"> \n" +
                    "<img src=\"" + landscape + "\" alt=\"\" style=\"display:none;\"> \n" +
                    "<img src=\"" + portrait + "\" alt=\"\" style=\"display:none;\"> \n" +
                    "</picture> \n";
            }
        }


        // The returned markup ends after the opening wrapper div and the optional translate
        // snippet; no article body or closing tags are added here.
        String template = "<html lang=\"en\"> \n" +
            "    <head> \n" +
            "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> \n" +
            "    <meta name=\"viewport\" content=\"width=device-width\"> \n" +
            "    <script type=\"text/javascript\" src=\"data/jquery.js\"></script> \n" +
            "    <script type=\"text/javascript\" src=\"data/picturefill.js\"></script> \n" +
            "    <script type=\"text/javascript\" src=\"data/mutation.js\"></script> \n" +
            "    <link rel=\"stylesheet\" type=\"text/css\" href=\"data/normalize.css\" /> \n" +
            "    <link rel=\"stylesheet\" type=\"text/css\" href=\"data/fonts.css\" /> \n" +
            "    <link rel=\"stylesheet\" type=\"text/css\" href=\"data/dialogue.css\" /> \n" +
            "\t\n" +
            "    <title></title> \n" +
            "    </head><body class=\"no-header\"> \n" +
            headerImg +
            "    <main class=\"layout-version-" + layoutVersion + "\"> \n" +
            "    <div class=\"wrapper\">" +

            (googleTranslateEnabled ? gtranslate : "");

        return template;
    }

    public static int getColorCompat(Context context, int resourceId) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        // From API 23 the theme-aware overload is used with a null theme; older releases fall back
        // to the deprecated single-argument call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(resourceId, null);
        } else {
            return context.getResources().getColor(resourceId);
        }
    }

    public static String getCurrentLanguageCode(Context context) {
        if (context == null) {
            context = CustomApplication.getContext();
        }

        long languageId = getCurrentLanguageId(context);
        // An id of 0 means no stored language was found, in which case the code defaults to "en".
        if(languageId != 0) {
            Language lang = Language.loadSingleLanguage(languageId, context);
            if(lang != null) {
                // The stored Language name is mapped back to a two-letter code by matching locale
                // names, so it only resolves if the name matches a locale's own spelling.
                return DialogueUtils.languageCodeFromName(lang.name);
            }
        }

        return "en";
    }

    public static long getCurrentLanguageId(Context context) {
        if (context == null) {
            context = CustomApplication.getContext();
        }

        long languageId = 0;
        // The lookup uses findWithoutCreate, so reading the preference never inserts a Language
        // row; an unknown name yields id 0.
        Language lang = Language.findWithoutCreate(getPreferences(context)
                .getString(AppPaths.getLanguagePreferenceKey(), "English"), context, null, null);
        if(lang != null) {
            languageId = lang.rowId;
        }
        return languageId;
    }

    public static long getEnglishLanguageId(Context context) {
        long languageId = 0;
        if(context == null) {
            context = CustomApplication.getContext();
        }
        // Same lookup as getCurrentLanguageId but with the name fixed to "English"; 0 when no such
        // row exists.
        Language lang = Language.findWithoutCreate("English", context, null, null);
        if(lang != null) {
            languageId = lang.rowId;
        }
        return languageId;
    }

    public static String buildImageFileName(Article article, String relPath) {
        // relPath must contain a '.'; the extension is taken from the last one and kept after the
        // hash.
        byte[] hashedName = sha256Digest(relPath);
        if(hashedName != null) {
            // Hashing the relative path gives a flat, collision-resistant file name tied to the
            // article; e.g. a Uuid of "abc" and "img/a.png" give "abc-" plus 64 hex digits plus
            // ".png".
            return article.Uuid + "-" + toHex(hashedName) + relPath.substring(relPath.lastIndexOf("."));
        } else {
            // Used only when SHA-256 is unavailable: the name falls back to the part after the
            // last slash, so two paths with the same final name collide.
            return article.Uuid + "-" + relPath.substring(relPath.lastIndexOf('/') + 1, relPath.length());
        }
    }

    public static String buildImageUrl(Article article, String relPath, Context context) {
        String fileName = buildImageFileName(article, relPath);
        // The full path is the graphics directory, a slash, then the hashed name, so every image
        // URL built here points into that one directory.
        return AppPaths.getGraphicsDirectory(context) + "/" + fileName;
    }

    public static Drawable getDrawableCompat(Context context, int resourceId) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        // The two-argument getDrawable exists from Lollipop; older releases use the deprecated
        // single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resourceId, null);
        } else {
            return context.getResources().getDrawable(resourceId);
        }
    }

    public static byte[] sha256Digest(String relPath) {
        MessageDigest md;

        try {
            // Returning null when SHA-256 is missing lets buildImageFileName switch to its
            // plain-name fallback instead of failing.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exc) {
            return null;
        }
        md.reset();

        // getBytes uses the platform default charset, so the digest and the derived file names
        // depend on that encoding.
        return md.digest(relPath.getBytes());
    }

    public static String getAndroidVersionString() {
        try {
            String androidVersion = Build.VERSION.RELEASE; // e.g. 6.0.1

            // E.g. SDK 23 with release "6.0.1" gives "Android/SDK23/6.0.1".
            return "Android/SDK" + Build.VERSION.SDK_INT + "/" + androidVersion;
        } catch (Exception exc) {
            return "Android/SDK(?)";
        }
    }


    public static SharedPreferences getPreferences(Context context) {
        if (context == null) {
            context = CustomApplication.getContext();
        }

        // Every preference read in this class goes through here, so they all share the app's
        // default SharedPreferences file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    public static String getAppVersion() {
        return "Code:" + 20 + "/Name:" + "1.2.7";
    }

    public static RecyclerView.ViewHolder findViewHolderForArticle(RecyclerView recyclerView, Article article) {
        if(article == null || recyclerView == null) {
            return null;
        }

        RecyclerView.LayoutManager objLayoutManager = recyclerView.getLayoutManager();
        if(objLayoutManager instanceof LinearLayoutManager) {
            int first;
            int last;

            LinearLayoutManager layoutManager = (LinearLayoutManager)objLayoutManager;
            first = layoutManager.findFirstVisibleItemPosition();
            last = layoutManager.findLastVisibleItemPosition();
            if(first > last) {
                int t = first;
                first = last;
                last = t;
            }

            // Only on-screen rows are searched; an article scrolled out of view, or one shown
            // under a non-linear layout manager, yields null.
            for(int cell = first;cell <= last; cell += 1) {
                ArticleViewHolder holder;
                RecyclerView.ViewHolder objHolder = recyclerView.findViewHolderForAdapterPosition(cell);
                if(objHolder != null && objHolder instanceof ArticleViewHolder) {
                    holder = (ArticleViewHolder)objHolder;
                }
                else {
                    continue;
                }

                Article curArticle = holder.article;
                if(curArticle == null) {
                    continue;
                }

                // Articles are matched by database rowId, not by object identity, so a freshly
                // loaded copy still finds its row.
                if(curArticle.rowId == article.rowId) {
                    return holder;
                }
            }
        }

        return null;
    }

    public static boolean isTabletScreen(Context context) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        // Only the size bits of screenLayout are kept; the large and xlarge size classes count as
        // tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isNetworkAvailable(Context context) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When no connectivity service can be obtained the device is assumed online, so callers
        // still attempt the request.
        if(connectivityManager == null) {
            // no connectivity service: treat as connected
            return true;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null) {
            return false;
        }

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getLanguageDisplayName(String langString) {
        // Region suffixes are dropped, e.g. "pt-BR" becomes "pt"; input without a hyphen is used
        // whole. langString must be non-null.
        if(langString.contains("-")) {
            String[] langParts = langString.split("-");
            // An empty split only occurs for strings made of hyphens alone; the underscore split
            // is then tried.
            if(langParts.length == 0) {
                // fall back to the underscore separator
                langParts = langString.split("_");
            }
            if (langParts.length > 0) {
                langString = langParts[0];
            } else {
                langString = "en";
            }
        }

        Locale locale = new Locale(langString, "");
        // The language is named in its own tongue and capitalised, e.g. "fr" gives "Français".
        return DialogueUtils.capitalize(locale.getDisplayLanguage(locale));
    }

    public static void logException(Throwable exc) {
        // Non-fatal exceptions are sent to Crashlytics; nothing is logged locally.
        FirebaseCrashlytics.getInstance().recordException(exc);
    }

    public static void logMessage(String message) {
        // Messages are kept as Crashlytics log lines that accompany the next report rather than
        // being sent on their own.
        FirebaseCrashlytics.getInstance().log(message);
    }

    @Nullable
    public static ArticleLoadResult parseArticle(JSONObject objArticle, final Context context, DialogueDatabase openDb, SQLiteDatabase openWritable) {
        if(objArticle == null) {
            // Null input gives a non-null result with no article, whereas any parse or database
            // exception below gives null; callers must handle both.
            return new ArticleLoadResult(null, false);
        }

        try {
            // implicitly create author and tags if needed
            ArrayList<Author> authorList = new ArrayList<>();
            // "&amp;" becomes "&" before unescaping, so a double-escaped entity such as
            // "&amp;eacute;" ends as "é".
            Author primaryAuthor = Author.findOrCreate(HtmlEscape.unescapeHtml(objArticle.getString("author").replace("&amp;", "&")), HtmlEscape.unescapeHtml(objArticle.getString("author-sort")), context, openDb, openWritable);
            if (primaryAuthor != null) {
                authorList.add(primaryAuthor);
            }

            // Empty tag ids are skipped; each non-empty id finds or creates a Tag through the
            // caller's open database handles.
            JSONArray tagIds = objArticle.getJSONArray("tags");
            ArrayList<Tag> tagList = new ArrayList<>();
            for (int i = 0; i < tagIds.length(); i++) {
                String tagId = tagIds.getString(i);
                if (!tagId.equals("")) {
                    Tag tag = Tag.findOrCreate(tagId, context, openDb, openWritable);

                    if (tag != null) {
                        tagList.add(tag);
                    }
                }
            }

            Log.d("Dialogue", "[Fetcher] Checking for issue...");
            MajorMinorNumber number;
            int volume = objArticle.getInt("volume");
            // The issue number may carry a minor part, so it is parsed into major and minor
            // numbers before the Issue is found or created.
            number = MajorMinorNumber.createFromObject(objArticle.get("issue-number"));
            Issue issue = Issue.findOrCreate(
                    volume, number.majorNumber,
                    number.minorNumber, objArticle.getInt("year"),
                    context, openDb, openWritable);

            if (issue != null) {
                // Optional issue fields are only overwritten when present, so an article without
                // them leaves the stored values intact before updateDatabaseInfo writes the row.
                if(objArticle.has("issue-id"))
                    issue.serverId = objArticle.getInt("issue-id");
                if(objArticle.has("issue-url"))
                    issue.pdfURL = objArticle.getString("issue-url");
                if(objArticle.has("issue-cover-image"))
                    issue.coverImageURL = objArticle.getString("issue-cover-image");

                issue.updateDatabaseInfo(context, openDb, openWritable);
            }

            // The language code from the server is stored as its native display name, e.g. "de-DE"
            // becomes a Language named "Deutsch".
            Language language = Language.findOrCreate(getLanguageDisplayName(objArticle.getString("language")), context, openDb, openWritable);
            Section section = Section.findOrCreate(objArticle.getString("section"), context, openDb, openWritable);
            // Each getString and getInt on a required key throws when the key is missing, which
            // ends in the catch below returning null.
            String articleId = objArticle.getString("id");

            String objTitle = objArticle.getString("title");
            Log.d("Dialogue", "[Fetcher] Grabbing article data...");
            Document document = Jsoup.parse(objTitle);
            // Jsoup strips any markup from the title. A literal "&nbsp;" left in the text becomes
            // U+202F, a narrow no-break space.
            String title = HtmlEscape.unescapeHtml(document.text().replace("&nbsp;", "\u202f"));
            String archiveTitle;
            String urlPath = objArticle.getString("url");
            String pubDate = objArticle.getString("date");
            String pages = objArticle.getString("pages");
            String hash = objArticle.getString("text-hash");

            Article article = new Article(articleId, title);
            article.authors = authorList;
            article.tags = tagList;
            article.language = language;
            article.urlPath = urlPath;
            Log.d("Dialogue", urlPath);

            article.datePublished = pubDate;
            article.pages = pages;

            article.section = section;
            // issue.rowId links the article to the issue found or created above.
            article.issueId = issue.rowId;
            article.serverHash = hash;
            article.layoutVersion = objArticle.getInt("layout-version");
            article.preview = objArticle.getString("preview");

            article.portraitHeader = objArticle.getString("header-image-portrait");
            // archive-title is optional and defaults to an empty string when absent.
            archiveTitle = objArticle.has("archive-title") ? objArticle.getString("archive-title") : "";
            article.archiveTitle = archiveTitle;
            if(article.archiveTitle == null) {
                article.archiveTitle = "";
            }
            if(article.portraitHeader == null) {
                try {
                    article.portraitHeader = "";
                }
                catch (Exception exc) {
                    article.portraitHeader ="";
                }
            } else {
                try {
                    // Header paths arrive URL-encoded and are decoded as UTF-8; a decoding failure
                    // leaves an empty string, which buildArticleHtml treats as no header.
                    article.portraitHeader = URLDecoder.decode(article.portraitHeader, "UTF-8");
                }
                catch (Exception exc) {
                    article.portraitHeader ="";
                }
            }

            article.landscapeHeader = objArticle.getString("header-image-landscape");
            if(article.landscapeHeader==null) {
                try {
                    article.landscapeHeader = "";
                } catch (Exception exc) {
                    article.landscapeHeader = "";
                }
            } else {
                try {
                    article.landscapeHeader = URLDecoder.decode(article.landscapeHeader, "UTF-8");
                }
                catch (Exception exc) {
                    article.landscapeHeader ="";
                }
            }

            article.previewImageURL = objArticle.getString("preview-image") ;
            if(article.previewImageURL == null) {
                try {
                    article.previewImageURL = "";
                }
                catch (Exception exc) {
                    article.previewImageURL = "";
                }
            }
            else {
                try {
                    // The preview image URL is decoded the same way, with an empty string on
                    // failure.
                    article.previewImageURL = URLDecoder.decode(article.previewImageURL, "UTF-8");
                }
                catch (Exception exc) {
                    article.previewImageURL = "";
                }
            }

            // The boolean from findOrCreate is passed as the result's second argument;
            // parseCurrentIssue keeps only results whose changed flag is set.
            boolean dbSuccess = article.findOrCreate(context, openDb, openWritable);

            return new ArticleLoadResult(article, dbSuccess);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static CurrentIssue parseCurrentIssue(JSONObject root, Context context) {
        if(root == null) {
            return null;
        }

        // One writable database is opened here and its handles are shared by parseIssue and every
        // parseArticle call, so all writes fall under one savepoint.
        DialogueDatabase db = new DialogueDatabase(context);
        SQLiteDatabase openDb = db.getWritableDatabase();
        try {
            // The savepoint groups every insert and update from this parse, so a failure part-way
            // leaves none of them applied.
            openDb.execSQL("SAVEPOINT 'ParseCurrentIssue'");
            Issue issue = null;
            if(root.has("issue")) {
                // The issue entry is optional; when it is missing the CurrentIssue is returned
                // with a null issue.
                issue = parseIssue(root.getJSONObject("issue"), context, db, openDb);
            }

            ArrayList<Article> articles = new ArrayList<>();
            JSONArray objArticles = root.getJSONArray("articles");
            for (int i = 0; i < objArticles.length(); i++) {
                JSONObject objArticle = objArticles.getJSONObject(i);
                ArticleLoadResult loadResult = DialogueUtils.parseArticle(objArticle, context, db, openDb);

                // Articles that fail to parse (null result) or whose result is not marked changed
                // are left out of the returned list.
                if(loadResult != null && loadResult.changed) {
                    articles.add(loadResult.article);
                }
            }

            CurrentIssue currentIssue = new CurrentIssue();
            currentIssue.issue = issue;
            currentIssue.articles = articles;

            // Releasing the savepoint commits the grouped writes before both database handles are
            // closed.
            openDb.execSQL("RELEASE SAVEPOINT 'ParseCurrentIssue'");
            db.close();
            openDb.close();
            return currentIssue;
        }
        catch (Exception exc) {
            // On any exception the transaction is rolled back, the handles are closed and the
            // method returns null.
            openDb.execSQL("ROLLBACK TRANSACTION");
            db.close();
            openDb.close();
        }

        return null;
    }

    public static Issue parseIssue(JSONObject objIssue, final Context context, DialogueDatabase openDatabase, SQLiteDatabase openDb) {
        boolean createDb = false;
        if(objIssue == null) {
            return null;
        }

        // When the caller supplies no database handles, this method opens its own and closes them
        // on both the success and the failure path; handles supplied by the caller are left open.
        if(openDatabase == null || openDb == null) {
            openDatabase = new DialogueDatabase(context);
            openDb = openDatabase.getWritableDatabase();
            createDb = true;
        }

        try {
            // issue-id, volume, url, cover-image, issue-number and year are all required; a
            // missing one throws and returns null.
            int serverId = objIssue.getInt("issue-id");
            int volume = objIssue.getInt("volume");
            String pdfURL = objIssue.getString("url");
            String coverImageURL = objIssue.getString("cover-image");
            MajorMinorNumber issueNumber = MajorMinorNumber.createFromObject(objIssue.get("issue-number"));

            Issue issue = Issue.findOrCreate(volume, issueNumber.majorNumber, issueNumber.minorNumber, objIssue.getInt("year"), context, openDatabase, openDb);
            if(issue != null) {
                // Server id, cover image and PDF URL are always overwritten from this object,
                // unlike parseArticle, which only sets the ones present.
                issue.serverId = serverId;
                issue.coverImageURL = coverImageURL;
                issue.pdfURL = pdfURL;

                issue.updateDatabaseInfo(context, openDatabase, openDb);
            }

            if(createDb) {
                openDatabase.close();
                openDb.close();
            }

            return issue;
        } catch (Exception e) {
            if(createDb) {
                openDatabase.close();
                openDb.close();
            }

            return null;
        }
    }


    public static String getSavedArticleText(Context context, Article article) {
        if(context == null) {
            context = CustomApplication.getContext();
        }

        if(article == null) {
            return "";
        }

        // The saved text lives in the articles directory under the article's savedName; a null
        // article or an unreadable file both give an empty string.
        return readFileText(context, AppPaths.getArticlesDirectory(context) + "/" + article.savedName);
    }
}
