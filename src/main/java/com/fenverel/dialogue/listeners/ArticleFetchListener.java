/*
 * Receives article fetch events: data downloading, start, finish, per-item progress, and errors
 * given as an exception or as a message.
 */
package com.fenverel.dialogue.listeners;

public interface ArticleFetchListener {
    void onDataDownloading();

    void onFetchStarted();

    void onFetchFinished();
    void onFetchError(Exception e);

    /**
     * processed of total items are done.
     */
    void onItemsProcessed(int processed, int total);
    void onFetchErrorMessage(String message);
}
