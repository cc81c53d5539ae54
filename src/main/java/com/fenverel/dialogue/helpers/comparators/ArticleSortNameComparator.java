/*
 * Orders articles by first author sort name, ignoring case; when sort names tie, orders by title
 * lowercased with straight and opening curly double quotes removed.
 */
package com.fenverel.dialogue.helpers.comparators;

import com.fenverel.dialogue.models.Article;

import java.util.Comparator;

public class ArticleSortNameComparator implements Comparator<Article> {
    public int compare(Article a, Article b) {

        int authorComparison = a.firstAuthorSortName().toLowerCase().compareTo(b.firstAuthorSortName().toLowerCase());

        if (authorComparison == 0) {
            // If same author, compare titles
            return a.title.replace("\"", "").replace("“", "").toLowerCase().compareTo(b.title.replace("\"", "").replace("“", "").toLowerCase());
        }

        return authorComparison;
    }
}
