package com.fenverel.dialogue.listeners;

import com.fenverel.dialogue.models.Article;

/**
 * User actions on a single article: download, delete or open.
 */
public interface ArticleActionListener {
    void onDownloadArticle(Article article);
    void onDeleteArticle(Article article);
    void onOpenArticle(Article article);
}
