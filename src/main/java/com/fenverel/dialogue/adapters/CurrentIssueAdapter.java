/*
 * Lists the articles of one issue, each row showing a preview image loaded with Ion, the title and
 * the preview text. An optional header row at position 0 is inflated but never bound. With the
 * header on, every article sits one row lower, so binding and click handling both subtract one
 * from the adapter position. A tap on an article row hands that article to the listener.
 */
package com.fenverel.dialogue.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.R;
import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.models.CurrentIssue;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CurrentIssueAdapter extends RecyclerView.Adapter<CurrentIssueAdapter.CurrentIssueViewHolder> {

    private Context context;
    /**
     * The issue is public and is read on every bind and click; a null issue gives zero rows.
     */
    public CurrentIssue issue;
    private final ArticleActionListener listener;
    private boolean showHeader;

    public CurrentIssueAdapter(Context context, CurrentIssue issue, ArticleActionListener listener, boolean showHeader) {
        this.context = context;
        this.issue = issue;
        this.listener = listener;
        this.showHeader = showHeader;
    }

    @Override
    public int getItemCount() {
        // For example, three articles give three rows, or four with the header.
        return issue == null ? 0 : (showHeader ? issue.articles.size() + 1 : issue.articles.size());
    }

    @Override
    public int getItemViewType(int pos) {
        // View type 0 is the header and 1 is an article row; onCreateViewHolder picks the layout
        // from it.
        return pos == 0 && showHeader ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(CurrentIssueViewHolder holder, int pos) {
        String coverURL;

        if (showHeader) {
            if (pos == 0) {
                return;
            }

            // Skip the header row
            pos--;
            // With the header on, position 2 binds article 1. The base URL and image path are
            // joined before decoding, so percent escapes in either part are decoded and any plus
            // sign becomes a space.
            coverURL = AppPaths.getBaseUrl() + issue.articles.get(pos).previewImageURL;
            try {
                coverURL = URLDecoder.decode(coverURL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            coverURL = AppPaths.getBaseUrl() + issue.articles.get(pos).previewImageURL;
            try {
                coverURL = URLDecoder.decode(coverURL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Ion.with(context).load(coverURL).intoImageView(holder.articlePhoto);
        holder.titleView.setText(issue.articles.get(pos).title);
        holder.descriptionView.setText(issue.articles.get(pos).preview);
    }

    @Override
    public CurrentIssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        boolean isHeader = viewType == 0;

        View v = inflater.inflate(viewType == 0 ? R.layout.fragment_current_issue_header_row : R.layout.fragment_current_issue_basic_row, parent, false);
        CurrentIssueViewHolder vh = new CurrentIssueViewHolder(v);
        vh.isHeaderRow = isHeader;
        return vh;
    }


    public class CurrentIssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView articlePhoto;
        public TextView titleView;
        public TextView descriptionView;
        public boolean isHeaderRow = false;

        public CurrentIssueViewHolder(View v) {
            super(v);

            this.articlePhoto = (ImageView) v.findViewById(R.id.current_issue_article_photo);
            this.titleView = (TextView) v.findViewById(R.id.current_issue_article_title);
            this.descriptionView = (TextView) v.findViewById(R.id.current_issue_article_description);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // Header taps are ignored, and so are taps on a holder that no longer has a position,
            // since getAdapterPosition then returns a negative value.
            if (listener != null && pos >= 0 && !isHeaderRow) {

                if (showHeader) {
                    int articlePos = pos - 1;
                    if (articlePos >= 0 && articlePos < issue.articles.size()) {
                        listener.onOpenArticle(issue.articles.get(articlePos));
                        return;
                    }
                }
                if (pos < issue.articles.size()) {
                    listener.onOpenArticle(issue.articles.get(pos));
                }



            }

        }
    }

}
