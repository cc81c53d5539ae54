/*
 * Callbacks from ArticleDownloadManager. onDownloadError returns true once the listener has shown
 * the error, and later listeners then receive onDownloadFailed.
 */
package com.fenverel.dialogue.listeners;

import com.fenverel.dialogue.models.Article;

public interface ArticleDownloadListener {
    void onDownloadSuccess(Article article);

    boolean onDownloadError(Article article, String error);

    void onDownloadFailed(Article article);

    void onDownloadProgress(Article article, int progress);

    void onArticleDeleted(Article article);
}
