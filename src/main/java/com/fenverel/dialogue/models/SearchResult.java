/*
 * Bundles an article with a Uuid string and a surrounding-text string; its string form is the Uuid
 * alone.
 */
package com.fenverel.dialogue.models;

public class SearchResult {
    public Article article;
    public String Uuid;
    public String surroundingText;

    public SearchResult(Article article, String Uuid, String surroundingText){
        this.article = article;
        this.Uuid = Uuid;
        this.surroundingText = surroundingText;
    }

    public String toString() {
        return Uuid;
    }
}
