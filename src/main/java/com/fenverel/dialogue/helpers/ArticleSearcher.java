/*
 * Sends a search query to the search API and turns the JSON reply into SearchResult objects that
 * carry local articles and HTML-unescaped previews. search tags each request with searchGroup so
 * cancel can abort it through Ion. Parsing and the article lookup run on a background thread.
 * Delivery to the ResultsListener is gated on searchGroup being non-null, so once cancel has run,
 * replies still in flight are dropped, including the ones already parsed.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.fenverel.dialogue.R;
import com.fenverel.dialogue.listeners.ResultsListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.SearchResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.unbescape.html.HtmlEscape;

public class ArticleSearcher {
	private ResultsListener callback;
	private Context context;
	/**
	 * Ion group tag shared by every request since the last cancel, and also the flag that says
	 * whether results may still be delivered.
	 */
	private Object searchGroup;

	public ArticleSearcher(ResultsListener callback) {
        this.callback = callback;
    }

    /**
     * Cancel any/all running searches
     */
    public void cancel() {
        // Clearing searchGroup is what silences any callback already queued, since each delivery
        // checks it; the next search then creates a fresh group.
        if (this.searchGroup != null) {
            Ion.getDefault(this.context).cancelAll(this.searchGroup);
            this.searchGroup = null;
        }
    }

    /**
     * Stores the context for the later lookup and error strings, and reuses the current group so
     * that several searches in a row can all be cancelled together.
     */
    public void search(final String query, Context context) {
        this.context = context;

        if (this.searchGroup == null)
            this.searchGroup = new Object();

        Builders.Any.U builder = Ion.with(context)
                .load(AppPaths.getSearchApiUrl())
                .setBodyParameter("search-terms", query)
                .setBodyParameter("os", DialogueUtils.getAndroidVersionString())
                .setBodyParameter("sw-ver", DialogueUtils.getAppVersion())
                .setBodyParameter("language", DialogueUtils.getCurrentLanguageCode(context));

        builder.group(this.searchGroup)
                .asString(Charsets.UTF_8)
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(final Exception ex, String result) {
                        if (ex != null) {
                            ArticleSearcher.this.notifyError(ex);
                        } else {
                            // A null result without an exception is reported as the
                            // article_search_error text through onResultsMessage, called directly
                            // rather than posted.
                            if (result == null) {
                                if (ArticleSearcher.this.callback != null) {
                                    callback.onResultsMessage(ArticleSearcher.this.context.getString(R.string.article_search_error));
                                }
                            } else {
                                parseResults(result);
                            }
                        }
                    }
                });
    }

    private void parseResults(final String response) {
        final ArticleSearcher searcher = this;

        // Run on async thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jo;
                try {
                    jo = new JSONObject(response);
                    int status = jo.getInt("status-code");

                    if (status == 200) {
                        // A 200 reply without a "results" key is delivered as
                        // onResultsLoaded(null), not as an empty list, so listeners must handle
                        // null.
                        if (jo.has("results")) {
                            JSONArray joResults = jo.getJSONArray("results");
                            JSONObject joResult;
                            ArrayList<SearchResult> results = new ArrayList<>();
                            String id;
                            String preview;

                            for (int i=0; i<joResults.length(); i++) {
                                joResult = joResults.getJSONObject(i);
                                id = joResult.getString("id");
                                preview = "";

                                // Add the preview from the API result
                                if (joResult.has("preview")) {
                                    // Previews arrive HTML-escaped and are unescaped here; when
                                    // "preview" is missing the result keeps an empty string.
                                    preview = HtmlEscape.unescapeHtml(joResult.getString("preview"));
                                }

                                results.add(new SearchResult(null, id, preview));
                            }

                            // Resolves the ids to local articles on this background thread before
                            // the list is posted to the UI thread.
                            final ArrayList<SearchResult> loadedResults = Article.loadArticlesForSearchResults(results, searcher.context);

                            DialogueUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(searcher.searchGroup != null && searcher.callback != null) {
                                        searcher.callback.onResultsLoaded(loadedResults);
                                    }
                                }
                            });
                        } else {
                            DialogueUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(searcher.searchGroup != null && searcher.callback != null) {
                                        searcher.callback.onResultsLoaded(null);
                                    }
                                }
                            });
                        }
                    } else {
                        // optString yields an empty string when the reply has no "error" key, so
                        // onResultsMessage always receives a non-null text.
                        final String error = jo.optString("error");
                        DialogueUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(searcher.searchGroup != null && searcher.callback != null) {
                                    searcher.callback.onResultsMessage(error);
                                }
                            }
                        });
                    }
                } catch (final JSONException e) {
                    DialogueUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(searcher.searchGroup != null && searcher.callback != null) {
                                searcher.callback.onResultsError(e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from the Ion callback itself rather than posted; it follows the same searchGroup
     * gate, so a cancelled search reports no error.
     */
    private void notifyError(Exception error) {
        if (this.searchGroup != null && this.callback != null) {
            this.callback.onResultsError(error);
        }
    }
}
