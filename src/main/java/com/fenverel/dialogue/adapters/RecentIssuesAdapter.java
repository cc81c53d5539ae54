/*
 * Binds a RecentIssues model to a RecyclerView of issue cards, where each row loads its cover
 * image with Ion and shows the issue title. The view holder sends taps back to the
 * IssueClickListener given at construction, along with the selected Issue and the title text the
 * row currently shows.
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
import com.fenverel.dialogue.listeners.IssueClickListener;
import com.fenverel.dialogue.models.RecentIssues;
import com.koushikdutta.ion.Ion;

public class RecentIssuesAdapter extends RecyclerView.Adapter<RecentIssuesAdapter.IssueViewHolder> {
    private Context context;

    /**
     * Public and may be null, in which case getItemCount reports zero; binding and clicks read it
     * again on every call rather than keeping a copy.
     */
    public RecentIssues issues;

    private final IssueClickListener issueListener;

    @Override
    public int getItemCount() {
        if (issues != null) {
            return issues.recentIssues.size();
        } else {
            return 0;
        }
    }

    public RecentIssuesAdapter(Context context, RecentIssues issues, IssueClickListener listener) {
        this.context = context;
        this.issues = issues;
        issueListener = listener;
    }

    @Override
    public void onBindViewHolder(final IssueViewHolder holder, int position) {
        // The stored cover path is joined to the base URL as it is, with no separator added
        // between them.
        String coverUrl = AppPaths.getBaseUrl() +  issues.recentIssues.get(position).coverImageURL;

        Ion.with(context).load(coverUrl).intoImageView(holder.cover);
        holder.title.setText(issues.recentIssues.get(position).getTitle());
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recent_issues_item, parent, false);

        return new IssueViewHolder(rowView);
    }

    public class IssueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView cover;
        public TextView title;

        public IssueViewHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.issue_cover);
            title = (TextView) view.findViewById(R.id.issue_title);

            // The holder is its own click listener, so each row reports the position it shows at
            // tap time rather than the position it was created for.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or before
            // layout has caught up, and the check below skips that case.
            int position = getAdapterPosition();

            if (issueListener != null && position != RecyclerView.NO_POSITION) {
                issueListener.onIssueSelected(issues.recentIssues.get(position), title.getText().toString());
            }
        }
    }
}
