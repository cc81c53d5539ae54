/*
 * Shows article search results in ArticleItemHolder rows with a title, the first author and
 * download and delete controls. The adapter keeps no copy of the list: addResult and clearResults
 * change the caller's list directly. Download state comes from the shared ArticleDownloadManager
 * singleton through DialogueUtils.updateDownloadState, both when a row is bound and again when it
 * is attached to the window. Taps go to the SearchResultListener; apart from marking a row as
 * starting, the adapter starts no download itself.
 */
package com.fenverel.dialogue.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.R;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.listeners.SearchResultListener;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.SearchResult;
import com.fenverel.dialogue.views.ArticleItemHolder;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<ArticleItemHolder> {
    private final List<SearchResult> results;
    private Context context;

    private final SearchResultListener resultListener;
    private ArticleDownloadManager downloadManager;

    public SearchResultsAdapter(List<SearchResult> results, SearchResultListener listener, Context context) {
        this.results = results;
        resultListener = listener;
        this.context = context;
        downloadManager = ArticleDownloadManager.getInstance();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    /**
     * Neither addResult nor clearResults notifies the RecyclerView, so changing the shown rows
     * needs a separate notify call.
     */
    public void addResult(SearchResult result) {
        results.add(result);
    }

    public void clearResults() {
        results.clear();
    }

    @Override
    public void onBindViewHolder(final ArticleItemHolder holder, int position) {
        // Each bind stores the result and its article on the holder, so the click handlers below
        // act on whichever item the holder shows when tapped.
        holder.searchResult = results.get(position);
        holder.article = holder.searchResult.article;

        holder.title.setText(holder.article.title);
        holder.author.setVisibility(View.VISIBLE);
        holder.downloadButton.setVisibility(View.VISIBLE);
        holder.author.setText(holder.article.firstAuthorName());

        holder.selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    resultListener.onResultSelected(holder.searchResult);
                }
            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only when the file is on disk and the row also shows
                // DOWNLOAD_COMPLETE. In any other case the row is marked as starting and a
                // download is requested, for example when the file exists but the row still shows
                // a download in progress.
                if (holder.article.isDownloaded(context) && holder.getDownloadState() == ArticleDownloadViewState.DOWNLOAD_COMPLETE) {
                    resultListener.onResultDeleteRequested(holder.searchResult);
                } else {
                    holder.setDownloadState(ArticleDownloadViewState.STARTING_DOWNLOAD);
                    resultListener.onResultDownloadRequested(holder.searchResult);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    resultListener.onResultDeleteRequested(holder.searchResult);
                }
            }
        });

        // Called after the texts and listeners are set, so the row ends up showing the manager's
        // current state for this article.
        DialogueUtils.updateDownloadState(holder, downloadManager, context);
    }

    @Override
    public ArticleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_result, parent, false);

        return new ArticleItemHolder(rowView);
    }

    @Override
    public void onViewAttachedToWindow(ArticleItemHolder holder) {
        // The article check skips holders that have not been bound yet.
        if (holder != null && holder.article != null) {
            DialogueUtils.updateDownloadState(holder, downloadManager, context);
        }
    }
}
