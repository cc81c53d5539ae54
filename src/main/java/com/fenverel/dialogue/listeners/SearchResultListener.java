package com.fenverel.dialogue.listeners;

import com.fenverel.dialogue.models.SearchResult;

/**
 * Select a search result, delete it, or request its download.
 */
public interface SearchResultListener {
    void onResultSelected(SearchResult result);
    void onResultDeleteRequested(SearchResult result);
    void onResultDownloadRequested(SearchResult result);
}
