/*
 * Wrapper that Gson fills from a JSON object's "issues" array of Issue entries.
 */
package com.fenverel.dialogue.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecentIssues {

    @SerializedName("issues")
    public ArrayList<Issue> recentIssues;

}
