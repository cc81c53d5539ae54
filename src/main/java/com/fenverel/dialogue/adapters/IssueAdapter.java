/*
 * Backs a sectioned, fast-scrolling list in which each issue is a section: its header shows the
 * volume, number and year and can open the issue's PDF, and its rows are the issue's matching
 * articles. Filtering works on two levels that share state. Issues go from allIssues to
 * filteredIssues (the section filter) to displayedIssues (the search). Each Issue object in turn
 * carries nonFilteredArticles, filteredArticles and articleSearchResults in the same way.
 * filterBySection rebuilds both levels, while the search filter builds new article lists off the
 * UI thread and writes them onto the Issue objects only in publishResults.
 */
package com.fenverel.dialogue.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.fenverel.dialogue.CustomApplication;
import com.fenverel.dialogue.IssueViewPager;
import com.fenverel.dialogue.R;
import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.models.Section;
import com.fenverel.dialogue.views.ArticleViewHolder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IssueAdapter extends SectionedRecyclerViewAdapter<ArticleViewHolder> implements Filterable, FastScrollRecyclerView.SectionedAdapter {
    private ArrayList<Issue> allIssues;
    private ArrayList<Issue> filteredIssues;
    /**
     * Index i here is section i of the adapter, used both for its header and for the rows under
     * it.
     */
    private ArrayList<Issue> displayedIssues;
    private IssueFilter issueFilter;
    private final ArticleActionListener listener;
    private Context context;
    private ArticleDownloadManager downloadManager;

    public IssueAdapter(ArticleActionListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.allIssues = new ArrayList<>();
        this.filteredIssues = new ArrayList<>();
        this.displayedIssues = new ArrayList<>();
        this.downloadManager = ArticleDownloadManager.getInstance();
    }

    public void addIssue(Issue newIssue) {
        // Scans the whole list and ignores an issue whose rowId is already present. Like
        // clearIssues, it does not notify, and filterBySection is what fills each issue's
        // filteredArticles and articleSearchResults from nonFilteredArticles.
        for (int i = 0; i < allIssues.size(); i++) {
            Issue currIssue = allIssues.get(i);
            if (currIssue.rowId == newIssue.rowId) {
                return;
            }
        }

        allIssues.add(newIssue);
        filteredIssues.add(newIssue);
        displayedIssues.add(newIssue);
    }

    public void clearIssues() {
        allIssues = new ArrayList<>();
        filteredIssues = new ArrayList<>();
        displayedIssues = new ArrayList<>();
    }

    @Override
    public void onBindFooterViewHolder(ArticleViewHolder holder, final int section) {
    }

    public void bindIssueHeader(ArticleViewHolder holder, final int position) {
        // The position here is a section index into displayedIssues. For volume 12, issue number
        // string 3 and year 1990, the text is the volume string followed by 12, No. 3 (1990), and
        // the viewer gets the same text as its title.
        final Issue issue = displayedIssues.get(position);
        final String headerText = this.context.getString(R.string.volume) + " "
                + Integer.toString(issue.volume) + ", No. " + issue.getIssueNumberString()
                + " (" + Integer.toString(issue.year) + ")";
        holder.titleView.setText(headerText);

        // Only open the PDF viewer activity on API 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener captures this issue and text, so it is set again on every bind; below
            // API 21 none is set here.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, IssueViewPager.class);
                    // The viewer gets the PDF's full address, the base URL followed by the issue's
                    // pdfURL.
                    intent.putExtra("url", AppPaths.getBaseUrl() + issue.pdfURL);
                    intent.putExtra("title", headerText);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onBindHeaderViewHolder(ArticleViewHolder holder, int section, boolean expanded) {
        bindIssueHeader(holder, section);

    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, int section, int relativePosition, int absolutePosition) {
        // Here section indexes displayedIssues, and relativePosition indexes that
        // issue's articleSearchResults.
        if (absolutePosition >= 0 && !holder.compact) {
            // A section outside displayedIssues gets the error row below instead of an article.
            if (displayedIssues.size() > 0 && section < displayedIssues.size()) {
                Issue parentIssue = displayedIssues.get(section);

                if (parentIssue.articleSearchResults != null && parentIssue.articleSearchResults.size() > 0 && relativePosition < parentIssue.articleSearchResults.size()) {
                    final Article article = displayedIssues.get(section).articleSearchResults.get(relativePosition);
                    holder.article = article;
                    String title = article.title;

                    // Display archive title if it exists
                    String archiveTitle = article.archiveTitle;
                    // The archive title is trimmed before the check, so one made only of spaces
                    // counts as absent.
                    if (archiveTitle != null && !archiveTitle.trim().equals("")) {
                        title = holder.article.archiveTitle;
                    }
                    holder.titleView.setText(title);
                    holder.authorView.setVisibility(View.VISIBLE);
                    holder.downloadButton.setVisibility(View.VISIBLE);

                    holder.authorView.setText(article.firstAuthorName());

                    holder.surfaceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onOpenArticle(holder.article);
                            }
                        }
                    });
                    holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes only when the article is on disk and the row already shows a
                            // complete download; otherwise the row is marked as starting and the
                            // listener is asked to download.
                            if (holder.article.isDownloaded(context)
                                    && holder.getDownloadState() == ArticleDownloadViewState.DOWNLOAD_COMPLETE) {
                                listener.onDeleteArticle(holder.article);
                            } else {
                                holder.setDownloadState(ArticleDownloadViewState.STARTING_DOWNLOAD);

                                listener.onDownloadArticle(holder.article);
                            }

                        }
                    });
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onDeleteArticle(holder.article);
                            }
                        }
                    });
                    DialogueUtils.updateDownloadState(holder, downloadManager, context);
                }
            } else {
                // Shown when there is an error retrieving the required data
                holder.titleView.setText(CustomApplication.getContext().getString(R.string.error_loading_data));
                holder.authorView.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
                // The listeners are cleared so that taps on the error row do nothing with an
                // article bound earlier to this recycled holder.
                holder.surfaceView.setOnClickListener(null);
                holder.downloadButton.setOnClickListener(null);
                holder.deleteButton.setOnClickListener(null);
            }
        }
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Handles both headers and basic rows, using a style property set
        // when the ArticleViewHolder is initialized
        boolean isHeader = viewType == VIEW_TYPE_HEADER;
        int layoutRes = isHeader ? R.layout.article_list_header : R.layout.article_list_swipe;
        View row = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new ArticleViewHolder(row, isHeader);
    }

    // Refreshes the download state of a row when it is attached
    @Override
    public void onViewAttachedToWindow(ArticleViewHolder holder) {
        // Holders never given an article, such as headers, are skipped.
        if (holder != null && holder.article != null) {
            DialogueUtils.updateDownloadState(holder, downloadManager, context);
        }
    }

    public void filterBySection(String sectionName) {
        // An empty name resets every issue, keeps even issues with no articles, and copies
        // nonFilteredArticles into both of each issue's lists. Any other name rebuilds each
        // issue's lists from the articles whose section has exactly that name, and keeps only
        // issues with at least one such article, in allIssues order. Both paths discard earlier
        // search results.
        if (sectionName.equals("")) {
            filteredIssues = new ArrayList<>(allIssues);
            displayedIssues = new ArrayList<>(filteredIssues);
            for (Issue currIssue : filteredIssues) {
                currIssue.filteredArticles = new ArrayList<>(currIssue.nonFilteredArticles);
                currIssue.articleSearchResults = new ArrayList<>(currIssue.filteredArticles);
            }
        } else {
            ArrayList<Issue> results = new ArrayList<>();

            // Keep articles whose section name matches
            for (int i = 0; i < allIssues.size(); i++) {
                Issue issue = allIssues.get(i);
                // Every issue is reset, even one that ends up excluded, so no issue keeps lists
                // from an earlier filter.
                issue.filteredArticles = new ArrayList<>();
                issue.articleSearchResults = new ArrayList<>();
                for (int j = 0; j < issue.nonFilteredArticles.size(); j++) {
                    Article article = issue.nonFilteredArticles.get(j);
                    Section section = article.section;
                    if (section != null && section.name.equals(sectionName)) {
                        issue.filteredArticles.add(article);
                        issue.articleSearchResults.add(article);
                    }
                }

                if (issue.filteredArticles.size() > 0) {
                    results.add(issue);
                }
            }

            filteredIssues = results;
            displayedIssues = new ArrayList<>(filteredIssues);
        }

        notifyDataSetChanged();
    }

    @Override
    public String getSectionName(int position) {

        // Walks the rows in display order, where each issue takes one header row plus one row per
        // search result, and returns that issue's year for the fast scroller. For example, a 1990
        // issue with two results and a 1991 issue with one give 1990 for positions 0 to 2, 1991
        // for positions 3 and 4, and an empty string from 5 on.
        int articlePosition = 0;
        Issue currIssue;
        for (int i = 0; i < displayedIssues.size(); i++) {
            currIssue = displayedIssues.get(i);
            if (articlePosition == position) {
                return Integer.toString(currIssue.year);
            } else {
                articlePosition++;

                // articlePosition advances after each check, so it leaves this loop already
                // pointing at the next issue's header.
                for (int j = 0; j < currIssue.articleSearchResults.size(); j++, articlePosition++) {
                    if (articlePosition == position) {
                        return Integer.toString(currIssue.year);
                    }
                }
            }
        }

        return "";
    }

    @Override
    public int getSectionCount() {
        // There is one section per displayed issue, each with a header from bindIssueHeader.
        return displayedIssues.size();
    }

    @Override
    public int getItemCount(int sectionIndex) {
        // This reads articleSearchResults directly, so every displayed issue needs it set;
        // filterBySection and publishResults both set it.
        return displayedIssues.get(sectionIndex).articleSearchResults.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused afterwards.
        if (issueFilter == null) {
            issueFilter = new IssueFilter();
        }
        return issueFilter;
    }


    private class IssueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the UI thread, so each kept issue's article list is only collected here;
            // publishResults sets articleSearchResults on the shared Issue objects.
            FilterResults filterResults = new FilterResults();
            // A LinkedHashMap keeps the issues in filteredIssues order, so displayedIssues keeps
            // that order after publishResults.
            LinkedHashMap<Issue, ArrayList<Article>> issueResults = new LinkedHashMap<>();
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().trim();
                ArrayList<String> filterKeywords = DialogueUtils.splitQuotedWords((String) constraint);

                // Match each issue by volume, number and year, otherwise by its articles
                for (int i = 0; i < filteredIssues.size(); i++) {
                    Issue issue = filteredIssues.get(i);
                    boolean issueFound = false;
                    // Volume 12, issue number string 3 and year 1990 give 12 3 1990. A keyword
                    // only has to appear inside this text, so 1990 or 99 matches the issue. Any
                    // one keyword is enough here, while the article check below needs all of them.
                    String issueString = Integer.toString(issue.volume)
                            + " " + issue.getIssueNumberString()
                            + " " + Integer.toString(issue.year);

                    for (String keyword : filterKeywords) {
                        // Convert searchable keywords to lowercase
                        keyword = keyword.toLowerCase().trim();

                        // Skip empty keywords
                        if (keyword.equals("")) {
                            continue;
                        }

                        boolean containsSearchTerms = issueString.contains(keyword);

                        if (containsSearchTerms) {
                            issueFound = true;
                            break;
                        }
                    }

                    // The issue itself matches, so keep all of its articles
                    if (issueFound) {
                        // The value is the issue's own filteredArticles list, not a copy, so after
                        // publishing, articleSearchResults and filteredArticles are the same list
                        // object.
                        issueResults.put(issue, issue.filteredArticles);
                    } else {
                        // Otherwise keep only the matching articles
                        ArrayList<Article> articleSearchResults = new ArrayList<>();

                        // An article matches only when its title, or archive title, plus its first
                        // author name contains every non-empty keyword. For example, with the
                        // keywords moon and smith, Moon Letters by Ann Smith matches but Moon
                        // Letters by Ann Jones does not.
                        for (int j = 0; j < issue.filteredArticles.size(); j++) {
                            Article article = issue.filteredArticles.get(j);
                            String articleResult = article.title;

                            // Use archive title if it exists
                            String archiveTitle = article.archiveTitle;
                            if (archiveTitle != null && !archiveTitle.trim().equals("")) {
                                articleResult = article.archiveTitle;
                            }

                            articleResult += " " + article.firstAuthorName();

                            // Turn to lowercase for fuzzy search
                            articleResult = articleResult.toLowerCase();

                            // Search terms are ANDed together
                            boolean containsSearchTerms = true;

                            // Loops through each search keyword, checking for matches
                            for (String keyword : filterKeywords) {
                                keyword = keyword.toLowerCase().trim();

                                if (keyword.equals("")) {
                                    continue;
                                }

                                containsSearchTerms &= articleResult.contains(keyword);

                                if (!containsSearchTerms) {
                                    break;
                                }
                            }

                            if (containsSearchTerms) {
                                articleSearchResults.add(article);
                            }
                        }

                        // Only include issue if it contains matching articles
                        if (articleSearchResults.size() > 0) {
                            issueResults.put(issue, articleSearchResults);
                        }
                    }
                }
            } else {
                // An empty search resets every issue's results to its section-filtered articles.
                // The keys are a copy, so later changes to filteredIssues do not alter
                // displayedIssues.
                for (Issue currIssue : filteredIssues) {
                    issueResults.put(currIssue, currIssue.filteredArticles);
                }
            }
            // count is the number of issues, not articles. Issues missing from the map are not
            // shown and keep whatever articleSearchResults they had, since publishResults writes
            // only to the issues in the map.
            filterResults.count = issueResults.size();
            filterResults.values = issueResults;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread: the article lists and the issue list change together here.
            LinkedHashMap<Issue, ArrayList<Article>> issueResults = (LinkedHashMap<Issue, ArrayList<Article>>) results.values;
            for (Map.Entry<Issue, ArrayList<Article>> entry : issueResults.entrySet()) {
                // Each shown issue's article list is swapped in before displayedIssues changes, so
                // the section counts read after the notify agree with the rows.
                entry.getKey().articleSearchResults = entry.getValue();
            }
            displayedIssues = new ArrayList<>(issueResults.keySet());
            notifyDataSetChanged();
        }
    }
}
