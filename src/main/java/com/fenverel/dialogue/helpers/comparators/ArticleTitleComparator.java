/*
 * Orders articles by title, ignoring case and straight or opening curly double quotes, so a
 * leading quote does not affect position.
 */
package com.fenverel.dialogue.helpers.comparators;

import com.fenverel.dialogue.models.Article;

import java.util.Comparator;

public class ArticleTitleComparator implements Comparator<Article> {
    public int compare(Article a, Article b) {
        return a.title.replace("\"", "").replace("“", "").toLowerCase().compareTo(b.title.replace("\"", "").replace("“", "").toLowerCase());
    }
}
