package com.fenverel.dialogue.listeners;

public interface SearchListener {
    void onSearchStarted();

    void onSearchCompleted();

    void onSearchCancelled();
    void onSearchError(Exception e);

    /**
     * n is the item count starting at index start.
     */
    void onRangeChanged(int start, int n);
    void onQueryChanged(String status);
}
