package com.fenverel.dialogue.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson target for an issue together with its list of articles.
 */
public class CurrentIssue {

    @SerializedName("issue")
    public Issue issue;

    @SerializedName("articles")
    public ArrayList<Article> articles;

}
