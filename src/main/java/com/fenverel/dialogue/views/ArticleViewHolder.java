/*
 * Holds the views of one article row in a sectioned list and switches them between the stages of a
 * download. A compact row has only a title. A full row is a SwipeLayout with author, download and
 * delete buttons and a progress bar. setDownloadState sets the button icon, the progress bar's
 * visibility and whether swiping is allowed for each stage, and updateProgress then moves the bar.
 */
package com.fenverel.dialogue.views;

import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import com.fenverel.dialogue.R;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.daimajia.swipe.SwipeLayout;

public class ArticleViewHolder extends SectionedViewHolder {

    public final SwipeLayout swipeLayout;
    public final View surfaceView;
    public final TextView authorView;
    public final TextView titleView;
    public final ImageButton downloadButton;
    public final ImageButton deleteButton;
    /**
     * Not final because only full rows assign it, so in compact rows it stays null.
     */
    public ProgressBar progressBar;
    public Article article;
    public boolean compact;
    private ArticleDownloadViewState downloadState;

    /**
     * In full mode the root view itself must be the SwipeLayout, since it is cast directly and not
     * looked up by ID.
     */
    public ArticleViewHolder(View v, boolean compact) {
        super(v);

        this.compact = compact;

        titleView = (TextView) v.findViewById(R.id.title);

        if (compact ==  false) {
            swipeLayout = (SwipeLayout) v;
            surfaceView = v.findViewById(R.id.surfaceView);
            authorView = (TextView) v.findViewById(R.id.author);

            downloadButton = (ImageButton) v.findViewById(R.id.article_download_button);
            deleteButton = (ImageButton) v.findViewById(R.id.article_delete_button);

            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        } else {
            swipeLayout = null;
            surfaceView = null;
            authorView = null;
            downloadButton = null;
            deleteButton = null;
        }
    }

    public ArticleDownloadViewState getDownloadState() {
        return downloadState;
    }

    /**
     * Zero or a negative value makes the bar indeterminate. A positive value, e.g. 40, turns it
     * determinate at 40, animated on API 24 and later, where the animated setProgress overload
     * exists.
     */
    public void updateProgress(int progress) {
        if (progress > 0) {
            progressBar.setIndeterminate(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
        } else {
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * In compact rows nothing changes and the stored state stays null. In full rows the state is
     * recorded only after the views have been updated.
     */
    public void setDownloadState(ArticleDownloadViewState downloadState) {

        if (!compact) {
            // Download button
            switch (downloadState) {
                case NOT_DOWNLOADED:
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setEnabled(true);
                    downloadButton.setImageDrawable(DialogueUtils.getDrawableCompat(swipeLayout.getContext(), R.drawable.cloud_download_gray));
                    progressBar.setVisibility(View.GONE);
                    progressBar.setIndeterminate(true);
                    // Closes any open swipe before disabling it, so the row does not stay revealed
                    // once swiping is off.
                    swipeLayout.close(true);
                    swipeLayout.setSwipeEnabled(false);
                    break;
                case STARTING_DOWNLOAD:
                    downloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    swipeLayout.setSwipeEnabled(false);
                    break;
                // Leaves the indeterminate flag untouched, so updateProgress decides whether the
                // bar shows a value.
                case DOWNLOADING_IMAGES:
                    downloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    swipeLayout.setSwipeEnabled(false);
                    break;
                case DOWNLOAD_COMPLETE:
                // Both states share this setup, and NEEDS_UPDATE then replaces the cloud_check
                // icon with cloud_sync. Swiping is enabled only in these two states.
                case NEEDS_UPDATE:
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setImageDrawable(DialogueUtils.getDrawableCompat(swipeLayout.getContext(), R.drawable.cloud_check));
                    swipeLayout.setSwipeEnabled(true);
                    if (downloadState == ArticleDownloadViewState.NEEDS_UPDATE) {
                        downloadButton.setImageDrawable(DialogueUtils.getDrawableCompat(swipeLayout.getContext(), R.drawable.cloud_sync));
                        downloadButton.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }

            this.downloadState = downloadState;
        }
    }

    @Override
    public String toString() {
        return super.toString() + " '" + titleView.getText() + "'";
    }
}
