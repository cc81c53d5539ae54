package com.fenverel.dialogue.listeners;

import com.fenverel.dialogue.models.Article;

/**
 * User actions on a single article: open, delete or share.
 */
public interface ArticleActionListener {
    void onOpenArticle(Article article);
    void onDeleteArticle(Article article);
    void onShareArticle(Article article);
}
