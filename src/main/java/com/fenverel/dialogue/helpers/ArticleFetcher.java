/*
 * Pulls new, changed and deleted articles plus issue and language data from the index API and
 * applies them to the local database. fetch must run first, because it stores the context that the
 * later database work uses. It picks a "since" timestamp from the stored last-pulled date or the
 * update flags and posts the request through Ion. The response goes to processResponse, which
 * parses and stores it on a background thread. Progress, completion and errors go to the
 * ArticleFetchListener, mostly posted to the UI thread through DialogueUtils.runOnUiThread.
 */
package com.fenverel.dialogue.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.fenverel.dialogue.R;
import com.fenverel.dialogue.listeners.ArticleFetchListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.DialogueDatabase;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.models.Language;
import com.fenverel.dialogue.models.MajorMinorNumber;
import com.fenverel.dialogue.models.SearchResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFetcher {
    private ArticleFetchListener callback;
    private Context context;

    public ArticleFetcher(ArticleFetchListener callback) {
        this.callback = callback;
    }

    /**
     * Posts onFetchError to the UI thread; fetch uses it when the Ion request finishes with an
     * exception. Nothing is sent when no listener was given.
     */
    private void notifyError(Exception error) {
        if (this.callback != null) {
            ArticleFetcher fetcher = this;
            DialogueUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetcher.callback.onFetchError(error);
                }
            });
        }
    }

    private void processResponse(final String response) {
        if (this.callback != null) {
            final ArticleFetcher fetcher = this;

            DialogueUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Placeholder progress of 0 out of 100, posted before the real total is known;
                    // later calls replace it with real counts.
                    fetcher.callback.onItemsProcessed(0, 100);
                }
            });
        }

        // Run on async thread
        final ArticleFetcher fetcher = this;

        // The JSON parsing, file deletion and database writes run on AsyncTask's shared background
        // executor, so every listener call from inside this block is posted back to the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                DialogueDatabase db = null;
                SQLiteDatabase database = null;

                JSONObject object;

                try {
                    object = new JSONObject(response);
                    int status = object.getInt("status-code");

                    if (status == 200) {
                        JSONArray joArticles = object.getJSONArray("articles");
                        JSONObject joArticle;

                        // totalCount is the sum of the sizes of all four arrays, for example 3
                        // articles, 2 deleted, 1 language and no issue-data gives 6. The sections
                        // below are handled in the order deleted, issues, languages, articles, so
                        // the last onItemsProcessed reports 6 of 6.
                        int itemCount = object.has("deleted-articles") ?
                                joArticles.length() + object.getJSONArray("deleted-articles").length() :
                                joArticles.length();

                        itemCount += object.has("languages") ? object.getJSONArray("languages").length() : 0;
                        itemCount += object.has("issue-data") ? object.getJSONArray("issue-data").length() : 0;

                        final int totalCount = itemCount;

                        // Shared running position across all four sections; it is only advanced
                        // when a listener exists, because it feeds nothing else.
                        int count = 0;

                        if (object.has("deleted-articles")) {
                            JSONArray joDeleted = object.getJSONArray("deleted-articles");

                            // Build an array of search results
                            ArrayList<SearchResult> results = new ArrayList<>();

                            for (int i=0; i<joDeleted.length(); i++) {
                                JSONObject joItem = joDeleted.getJSONObject(i);
                                String id = joItem.getString("id");
                                // Each deleted id is wrapped in a SearchResult with no article and
                                // an empty preview, so the same lookup the searcher uses can
                                // resolve ids to local articles.
                                results.add(new SearchResult(null, id, ""));

                                if (fetcher.callback != null) {
                                    count++;
                                    final int processedCount = count;

                                    DialogueUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetcher.callback.onItemsProcessed(processedCount, totalCount);
                                        }
                                    });
                                }
                            }

                            // Load articles for those search results
                            ArrayList<SearchResult> loadedResults = Article.loadArticlesForSearchResults(results, fetcher.context);

                            // Remove the deleted articles from disk and database
                            for (int i=0; i<loadedResults.size(); i++) {
                                SearchResult sr = loadedResults.get(i);

                                // A null article means the lookup found no local copy for that id,
                                // so there is nothing to delete. Files on disk are removed before
                                // the database row, and only when isDownloaded reports them
                                // present.
                                if (sr.article != null) {
                                    if (sr.article.isDownloaded(fetcher.context)) sr.article.deleteFromDisk(fetcher.context);
                                    Article.deleteFromDb(sr.article.Uuid, fetcher.context);
                                }
                            }
                        }

                        // The connection is opened only after the deletions, which go through
                        // Article helpers that take just the context. db and database are then
                        // passed into every findOrCreate and update call so all writes share this
                        // one connection.
                        db = new DialogueDatabase(fetcher.context);
                        database = db.getWritableDatabase();

                        if (object.has("issue-data")) {
                            // Groups all issue writes under one savepoint, and the RELEASE below
                            // commits them as a unit; the language and article sections repeat the
                            // same pattern.
                            database.execSQL("SAVEPOINT 'IssueFetch'");

                            JSONArray joIssues = object.getJSONArray("issue-data");
                            JSONObject joIssue;

                            for (int i=0; i<joIssues.length(); i++) {
                                joIssue = joIssues.getJSONObject(i);

                                int volume = joIssue.getInt("volume");
                                int year = joIssue.getInt("year");

                                // "issue-number" is read as a raw JSON value and split by
                                // MajorMinorNumber into the major and minor parts that identify an
                                // issue together with volume and year.
                                MajorMinorNumber issueNumber = MajorMinorNumber.createFromObject(joIssue.get("issue-number"));

                                Issue iss = Issue.findOrCreate(volume, issueNumber.majorNumber, issueNumber.minorNumber, year, fetcher.context, db, database);

                                // When findOrCreate yields null the server fields are not applied,
                                // but the item is still counted toward progress.
                                if (iss != null) {
                                    iss.serverId = joIssue.getLong("issue-id");
                                    iss.language = joIssue.getString("language");
                                    iss.coverImageURL = joIssue.getString("cover-image");
                                    iss.pdfURL = joIssue.getString("url");

                                    iss.updateDatabaseInfo(fetcher.context, db, database);
                                }

                                if (fetcher.callback != null) {
                                    count++;
                                    final int processedCount = count;

                                    DialogueUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetcher.callback.onItemsProcessed(processedCount, totalCount);
                                        }
                                    });
                                }
                            }

                            database.execSQL("RELEASE SAVEPOINT 'IssueFetch'");
                        }

                        if (object.has("languages")) {
                            database.execSQL("SAVEPOINT 'LanguageFetch'");

                            JSONArray joLangs = object.getJSONArray("languages");
                            JSONObject joLang;

                            for (int i=0; i<joLangs.length(); i++) {
                                joLang = joLangs.getJSONObject(i);
                                String name = joLang.getString("Name");
                                // The name is trimmed so that a copy differing only in surrounding
                                // spaces matches an existing language instead of creating another.
                                Language.findOrCreate(name.trim(), fetcher.context, db, database);

                                if (fetcher.callback != null) {
                                    count++;
                                    final int processedCount = count;

                                    DialogueUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetcher.callback.onItemsProcessed(processedCount, totalCount);
                                        }
                                    });
                                }
                            }

                            database.execSQL("RELEASE SAVEPOINT 'LanguageFetch'");
                        }

                        database.execSQL("SAVEPOINT 'ArticleFetch'");
                        // changed stays true only while every parsed article reports changed, for
                        // example results true, false, true leave it false. A null result leaves
                        // it as it is, and an empty articles array keeps it true.
                        boolean changed = true;

                        for (int i=0; i<joArticles.length(); i++) {
                            joArticle = joArticles.getJSONObject(i);

                            Log.d("Dialogue", "[Fetcher] Top of loop");
                            ArticleLoadResult loadResult = DialogueUtils.parseArticle(joArticle, fetcher.context, db, database);
                            if (loadResult != null) changed = (changed && loadResult.changed);
                            Log.d("Dialogue", "[Fetcher] Bottom of loop");

                            if (fetcher.callback != null) {
                                Log.d("Dialogue", "[Fetcher] Sending delegate message...");
                                count++;
                                final int processedCount = count;

                                DialogueUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetcher.callback.onItemsProcessed(processedCount, totalCount);
                                    }
                                });
                            }
                        }

                        database.execSQL("RELEASE SAVEPOINT 'ArticleFetch'");

                        // Close DB objects
                        database.close();
                        // Both handles are closed before updateLastPulledDate, which opens its own
                        // connection.
                        db.close();

                        // Only when changed is true is the last-pulled date moved to now and both
                        // update flags cleared; otherwise the next fetch asks for the same range
                        // again.
                        if (changed) {
                            fetcher.updateLastPulledDate(DialogueUtils.getCurrentLanguageCode(fetcher.context), fetcher.context);
                            SharedPreferences prefs = DialogueUtils.getPreferences(fetcher.context);
                            // Clearing both flags makes the next fetch use the stored last-pulled
                            // date as "since" instead of the fixed starting point.
                            prefs.edit().putBoolean(AppPaths.getUpdateTo11Flag(), false).apply();
                            prefs.edit().putBoolean(AppPaths.getUpdateTo111Flag(), false).apply();
                        }

                        // onFetchFinished is the final signal after all processing, sent even
                        // when nothing changed.
                        DialogueUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fetcher.callback != null) {
                                    fetcher.callback.onFetchFinished();
                                }
                            }
                        });
                    } else {
                        // For a non-200 status, the server's "error" text goes to onFetchErrorMessage,
                        // or an empty string if that key is absent.
                        DialogueUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (fetcher.callback != null) {
                                        fetcher.callback.onFetchErrorMessage(object.getString("error"));
                                    }
                                }
                                catch (JSONException jex2) {
                                    if (fetcher.callback != null) {
                                        fetcher.callback.onFetchErrorMessage("");
                                    }
                                }
                            }
                        });
                    }
                }
                catch (JSONException jex) {
                    // A malformed or incomplete response skips the remaining sections; any open
                    // database handles are closed before the error is posted.
                    if (db != null) db.close();
                    if (database != null) database.close();

                    DialogueUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fetcher.callback != null) {
                                fetcher.callback.onFetchError(jex);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the DatePulled stored for the given language code, reading only the first matching
     * row.
     */
    private String getLastPulledDate(String lang, Context context) {
        DialogueDatabase db = new DialogueDatabase(context);
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor c = database.rawQuery("SELECT DatePulled FROM DataLastPulled WHERE Language = ?", new String[] { lang });

        // Fixed fallback used when the language has no DataLastPulled row yet, so a first fetch
        // asks for everything after that point.
        String lastPulledDate = "2016-11-19 01:01:01";

        if (c.moveToNext()) {
            lastPulledDate = c.getString(0);
        }

        c.close();
        database.close();
        db.close();

        return lastPulledDate;
    }

    private void updateLastPulledDate(String lang, Context context) {
        // The language key is trimmed before both the lookup and the insert, so stored keys never
        // carry surrounding spaces.
        lang = lang.trim();

        // Locale.US keeps the digits ASCII whatever the device locale is, and the UTC zone makes
        // the stored value independent of the device time zone.
        SimpleDateFormat format = new SimpleDateFormat(AppPaths.getDateTimeFormat(), Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentUTC = format.format(new Date());

        DialogueDatabase db = new DialogueDatabase(context);
        SQLiteDatabase database = db.getWritableDatabase();

        Cursor c = database.rawQuery("SELECT DateLastPulledID FROM DataLastPulled WHERE Language = ?", new String[] { lang } );

        // One row per language: an existing row has its DatePulled overwritten by id, otherwise a
        // new row is inserted.
        if (c.moveToNext()) {
            long id = c.getLong(0);
            ContentValues values = new ContentValues();
            values.put("DatePulled", currentUTC);
            database.update("DataLastPulled", values, "DateLastPulledID = ?", new String[] { String.valueOf(id) } );
        } else {
            ContentValues values = new ContentValues();
            values.put("Language", lang);
            values.put("DatePulled", currentUTC);
            database.insert("DataLastPulled", null, values);
        }

        c.close();
        database.close();
        db.close();
    }

    /**
     * Stores the context that processResponse uses later, then starts the request.
     * onFetchStarted is posted at the start, before any network work.
     */
    public void fetch(Context context) {
        this.context = context;

        if (this.callback != null) {
            final ArticleFetcher fetcher = this;

            DialogueUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetcher.callback.onFetchStarted();
                }
            });
        }

        SharedPreferences prefs = DialogueUtils.getPreferences(context);
        String lang = DialogueUtils.getCurrentLanguageCode(this.context);
        String lastPulledDate = getLastPulledDate(lang, this.context);
        // Both flags default to true when absent, so a fresh install or a version without them
        // sends the fixed starting point until a fetch with changes clears them.
        boolean update1_1 = prefs.getBoolean(AppPaths.getUpdateTo11Flag(), true);
        boolean update1_1_1 = prefs.getBoolean(AppPaths.getUpdateTo111Flag(), true);
        String since = (update1_1 || update1_1_1) ? "2016-11-19 10:02:00" : lastPulledDate; // We're treating 11/19/2016 as "zero point" for pulling data.

        // The progress callback can fire many times while downloading, and each call posts
        // onDataDownloading again. The timeout is 15000 ms.
        Builders.Any.U builder = Ion.with(context)
                .load(AppPaths.getIndexApiUrl())
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        if (callback != null) {
                            DialogueUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDataDownloading();
                                }
                            });
                        }
                    }
                })
                .setTimeout(15000)
                .setBodyParameter("since", since)
                .setBodyParameter("show-deleted", "*")
                .setBodyParameter("show-issue-data", "*")
                .setBodyParameter("include-preview", "*")
                .setBodyParameter("language", lang)
                .setBodyParameter("os", DialogueUtils.getAndroidVersionString())
                .setBodyParameter("sw-ver", DialogueUtils.getAppVersion());

        builder.asString(Charsets.UTF_8)
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception ex, String result) {
                        // Network or transport failures go through notifyError, which posts
                        // onFetchError; a non-null result is handed to processResponse, which
                        // leaves this callback thread at once.
                        if (ex != null) {
                            notifyError(ex);
                        } else {
                            // A null result without an exception is reported as the
                            // article_list_error text through onFetchErrorMessage, called directly
                            // rather than posted.
                            if (result == null) {
                                if (callback != null) {
                                    callback.onFetchErrorMessage(ArticleFetcher.this.context.getString(R.string.article_list_error));
                                }
                            } else {
                                processResponse(result);
                            }
                        }
                    }
                });
    }
}
