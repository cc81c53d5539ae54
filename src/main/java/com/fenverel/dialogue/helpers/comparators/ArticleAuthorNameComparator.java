/*
 * Orders articles by first author display name, ignoring case; when names tie, orders by title
 * lowercased with straight and opening curly double quotes removed.
 */
package com.fenverel.dialogue.helpers.comparators;

import com.fenverel.dialogue.models.Article;

import java.util.Comparator;

public class ArticleAuthorNameComparator implements Comparator<Article> {
    public int compare(Article a, Article b) {

        int authorComparison = a.firstAuthorName().toLowerCase().compareTo(b.firstAuthorName().toLowerCase());

        if (authorComparison == 0) {
            // If same author, compare titles
            return a.title.replace("\"", "").replace("“", "").toLowerCase().compareTo(b.title.replace("\"", "").replace("“", "").toLowerCase());
        }

        return authorComparison;
    }
}
