package com.fenverel.dialogue.views;

import android.view.View;
import android.widget.TextView;

import com.fenverel.dialogue.models.SearchResult;

/**
 * Row holder for a search result. It is a full (non-compact) ArticleViewHolder, so the row needs
 * the swipe layout. The extra view fields are the parent's views under the names the search
 * adapter uses.
 */
public class ArticleItemHolder extends ArticleViewHolder {

    public SearchResult searchResult;
    public final TextView title;
    public final TextView author;
    public final View selectView;

    public ArticleItemHolder(View v) {
        super(v, false);

        title = titleView;
        author = authorView;
        selectView = surfaceView;
    }
}
