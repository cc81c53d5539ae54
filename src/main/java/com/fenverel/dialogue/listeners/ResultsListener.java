/*
 * Receives a loaded list of search results, a load failure, or a text message.
 */
package com.fenverel.dialogue.listeners;

import com.fenverel.dialogue.models.SearchResult;

import java.util.ArrayList;

public interface ResultsListener {
    void onResultsLoaded(ArrayList<SearchResult> results);
    void onResultsError(Exception e);

    void onResultsMessage(String message);
}
