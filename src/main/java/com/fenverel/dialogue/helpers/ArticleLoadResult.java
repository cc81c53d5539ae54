/*
 * Pairs an article parsed by DialogueUtils.parseArticle with a flag saying whether it changed.
 */
package com.fenverel.dialogue.helpers;

import com.fenverel.dialogue.models.Article;

public class ArticleLoadResult {
    public Article article;
    public boolean changed;

    public ArticleLoadResult(Article article, boolean changed) {
        this.article = article;
        this.changed = changed;
    }
}
