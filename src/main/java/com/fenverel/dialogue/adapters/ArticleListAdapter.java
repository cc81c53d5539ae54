/*
 * Backs a sectioned, fast-scrolling list of articles, grouped under the upper-case first letter of
 * either the first author's sort key or the title. Articles pass through three lists: allArticles
 * holds everything in sort order, filteredArticles keeps those of the chosen section, and
 * displayedArticles keeps those that also match the search text. Sorting or changing the section
 * copies allArticles down into the other two, while the search filter only replaces
 * displayedArticles. After any of these, rebuildSectionLetters regroups displayedArticles into
 * letters and counts, and the adapter reads those to lay out headers and rows.
 */
package com.fenverel.dialogue.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.fenverel.dialogue.R;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.comparators.ArticleAuthorNameComparator;
import com.fenverel.dialogue.helpers.comparators.ArticleSortNameComparator;
import com.fenverel.dialogue.helpers.comparators.ArticleTitleComparator;
import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.Section;
import com.fenverel.dialogue.models.SortMethod;
import com.fenverel.dialogue.views.ArticleViewHolder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ArticleListAdapter extends SectionedRecyclerViewAdapter<ArticleViewHolder> implements Filterable, FastScrollRecyclerView.SectionedAdapter {
    /**
     * This is the list passed to the constructor, not a copy, so addArticle, sortArticles and
     * clearArticles change the caller's list in place.
     */
    private final List<Article> allArticles;
    private List<Article> filteredArticles;
    // Replaced by the filter's results in publishResults
    private List<Article> displayedArticles;
    /**
     * Holds the letter for each adapter position, for the fast scroller's bubble;
     * rebuildSectionLetters adds one entry for a letter's header and one for each article under
     * it.
     */
    private List<String> positionSections;
    /**
     * This is the caller's list, so addSection and clearSections change it in place.
     */
    private final List<String> allSections;
    private List<String> filteredSections;
    private ArticleFilter articleFilter;
    /**
     * Holds the number of displayed articles under each letter; it stays null until
     * rebuildSectionLetters first runs.
     */
    private HashMap<String, Integer> sectionCounts;
    private final ArticleActionListener listener;
    private final Context context;
    private SortMethod sortMethod;
    /**
     * Holds the last section name given to filterBySection; an empty string means no section
     * filter, and sortArticles reapplies it after sorting.
     */
    private String sectionFilter;
    private final ArticleDownloadManager downloadManager;
    /**
     * Holds the distinct non-empty letters in the order they first appear in displayedArticles;
     * index i is section i of the adapter.
     */
    private ArrayList<String> sectionLetters;

    public ArticleListAdapter(List<Article> allArticles, List<String> allSections, ArticleActionListener listener, Context context) {
        this.allArticles = allArticles;
        this.filteredArticles = new ArrayList<>(allArticles);
        this.displayedArticles = new ArrayList<>(filteredArticles);
        this.positionSections = new ArrayList<>();

        this.allSections = allSections;
        this.filteredSections = new ArrayList<>(allSections);
        this.listener = listener;
        this.context = context;
        this.sortMethod = SortMethod.AUTHOR;
        this.sectionFilter = "";
        this.sectionLetters = new ArrayList<>();
        this.downloadManager = ArticleDownloadManager.getInstance();
    }

    /**
     * Takes the letter from the same key the current sort uses, so the grouping follows the sort.
     * For author sorting this is the first author's sort name, except in locales whose language
     * code contains pt, which use the plain first-author name. A key such as Zebra wrapped in
     * straight or curly double quotes gives Z. An empty key gives an empty string, which
     * rebuildSectionLetters leaves out of every section.
     */
    private String getSectionLetter(Article article) {
        String firstLetter = "";
        String sortKey;
        if (sortMethod == SortMethod.AUTHOR) {
            if (!Locale.getDefault().getLanguage().contains("pt")) {
                sortKey = article.firstAuthorSortName();
            } else { // Portuguese locales
                sortKey = article.firstAuthorName();
            }

        } else { // SortMethod.TITLE
            sortKey = article.title;
        }

        if (!sortKey.equals("")) {
            firstLetter = sortKey.substring(0, 1);
            // Skip a leading quotation mark
            if ((firstLetter.equals("\"") || firstLetter.equals("\u201c")) && sortKey.length() > 1) {
                firstLetter = sortKey.substring(1, 2);
            }

        }

        return firstLetter.toUpperCase();
    }

    /**
     * Appends to all three lists whatever section or search is in effect. It neither rebuilds
     * letters nor notifies, so the article appears under a header only after sortArticles, a
     * filter, or rebuildSectionLetters followed by a notify.
     */
    public void addArticle(Article article) {
        allArticles.add(article);
        filteredArticles.add(article);
        displayedArticles.add(article);
    }

    public void addSection(String section) {
        // Duplicates are judged against filteredSections, so a name already there is added to
        // neither list.
        if (!filteredSections.contains(section)) {
            allSections.add(section);
            filteredSections.add(section);
        }
    }

    public void sortArticles(SortMethod sortMethod) {
        // The method is stored before sorting because getSectionLetter reads it when the letters
        // are rebuilt.
        this.sortMethod = sortMethod;
        switch (sortMethod) {
            case AUTHOR: {
                if (!Locale.getDefault().getLanguage().contains("pt")) {
                    Collections.sort(allArticles, new ArticleSortNameComparator());
                } else { // Portuguese locales
                    Collections.sort(allArticles, new ArticleAuthorNameComparator());
                }

                break;
            }
            case TITLE: {
                Collections.sort(allArticles, new ArticleTitleComparator());
                break;
            }
        }

        // Reapplying the section filter copies the new order into filteredArticles and
        // displayedArticles; this also drops any search results, so the whole section list shows
        // again.
        applySectionFilter(sectionFilter);
        rebuildSectionLetters();
        notifyDataSetChanged();
    }

    /**
     * Leaves sectionLetters and sectionCounts as they were; they change on the next
     * rebuildSectionLetters.
     */
    public void clearArticles() {
        allArticles.clear();
        filteredArticles.clear();
        displayedArticles.clear();
        positionSections.clear();
    }

    public void clearSections() {
        allSections.clear();
        filteredSections.clear();
        positionSections.clear();
    }

    @Override
    public void onBindFooterViewHolder(ArticleViewHolder holder, final int section) {
    }

    public void bindSectionHeader(ArticleViewHolder holder, final int position) {
        // The position here is a section index, so it picks the letter at that index in
        // sectionLetters.
        holder.titleView.setText(sectionLetters.get(position));
    }

    @Override
    public void onBindHeaderViewHolder(ArticleViewHolder holder, int section, boolean expanded) {
        // Takes care of setting the section letters
        bindSectionHeader(holder, section);
    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, int section, int relativePosition, int absolutePosition) {
        // Holders marked compact are not bound here; only full rows get an article.
        if (absolutePosition >= 0 && !holder.compact) {
            // absolutePosition also counts the headers of sections 0 through section, so
            // subtracting section + 1 gives the article index. With two A articles at rows 1 and
            // 2, the B header sits at row 3 and its first article at row 4, and 4 - (1 + 1) = 2.
            final Article article = displayedArticles.get(absolutePosition - (section + 1));
            holder.article = article;
            String title = article.title;

            // Display archive title if it exists
            String archiveTitle = article.archiveTitle;
            if (archiveTitle != null && !archiveTitle.equals("")) {
                title = holder.article.archiveTitle;
            }
            holder.titleView.setText(title);
            holder.authorView.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(View.VISIBLE);

            holder.authorView.setText(holder.article.firstAuthorName());

            // Listeners are set on every bind because holders are recycled. Each one reads
            // holder.article when tapped, so it acts on the article bound last.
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
                    // An article that is on disk and whose row already shows a complete download
                    // is deleted. Any other case, including an article on disk whose row shows
                    // another state, marks the row as starting and asks the listener to download.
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

    public void applySectionFilter(String sectionName) {
        // This is filterBySection with the letter rebuild and the notify both turned on.
        filterBySection(sectionName, true);
    }

    public void filterBySection(String sectionName, boolean notifyChanged) {
        // An empty name restores every article and section. Any other name keeps, in allArticles
        // order, just the articles whose section has exactly that name, and leaves
        // filteredSections unchanged. Either way displayedArticles becomes a fresh copy of
        // filteredArticles, so search results are dropped. Passing false skips the rebuild and the
        // notify and leaves them to the caller.
        this.sectionFilter = sectionName;

        if (sectionName.equals("")) {
            filteredArticles = new ArrayList<>(allArticles);
            displayedArticles = new ArrayList<>(filteredArticles);
            filteredSections = new ArrayList<>(allSections);
        } else {
            ArrayList<Article> results = new ArrayList<>();

            // Keep articles whose section name matches
            for (int i = 0; i < allArticles.size(); i++) {
                Article article = allArticles.get(i);

                Section section = article.section;
                // Articles without a section never match a named filter.
                if (section != null && section.name.equals(sectionName)) {
                    results.add(article);
                }
            }

            filteredArticles = results;
            displayedArticles = new ArrayList<>(filteredArticles);
        }

        if (notifyChanged) {
            rebuildSectionLetters();
            notifyDataSetChanged();
        }
    }

    /**
     * Walks displayedArticles once, so the letters keep their display order. The first article
     * under a letter adds two entries to positionSections, one for the header row and one for
     * itself, and each later article adds one. For example, A, A, B, B, B gives A, A, A, B, B, B,
     * B, which matches header A, two rows, header B and three rows. Articles with an empty letter
     * are counted nowhere.
     */
    public void rebuildSectionLetters() {
        // Rebuild section letters
        ArrayList<String> sectionLetters = new ArrayList<>();
        sectionCounts = new HashMap<>();
        positionSections.clear();
        for (int i = 0; i < displayedArticles.size(); i++) {
            Article currArticle = displayedArticles.get(i);
            String sectionLetter = getSectionLetter(currArticle);
            if (!sectionLetter.equals("")) {
                if (!sectionLetters.contains(sectionLetter)) {
                    sectionLetters.add(sectionLetter);
                }

                if (!sectionCounts.containsKey(sectionLetter)) {
                    sectionCounts.put(sectionLetter, 1);
                    positionSections.add(sectionLetter);
                } else {
                    Integer prevCount = sectionCounts.get(sectionLetter);
                    sectionCounts.put(sectionLetter, ++prevCount);
                }
                positionSections.add(sectionLetter);
            }
        }
        this.sectionLetters = sectionLetters;
    }

    @Override
    public String getSectionName(int position) {
        // Positions past the list get an empty name instead of an index error.
        return position >= positionSections.size() ? "" : positionSections.get(position);
    }

    @Override
    public int getSectionCount() {
        return sectionLetters.size();
    }

    @Override
    public int getItemCount(int sectionIndex) {
        String sectionLetter = sectionLetters.get(sectionIndex);
        // After a rebuild the map holds every letter in sectionLetters. For any letter it lacks,
        // the loop counts the displayed articles with that letter.
        if (sectionCounts.containsKey(sectionLetter)) {
            return sectionCounts.get(sectionLetter);
        } else {
            int size = 0;
            for (int i = 0; i < displayedArticles.size(); i++) {
                Article article = displayedArticles.get(i);
                if (getSectionLetter(article).equals(sectionLetter)) {
                    size++;
                }
            }
            return size;
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused afterwards.
        if (articleFilter == null) {
            articleFilter = new ArticleFilter();
        }
        return articleFilter;
    }

    private class ArticleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread and only reads filteredArticles, handing its list
            // to publishResults. A null or empty constraint returns a copy of the whole
            // section-filtered list.
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                constraint = constraint.toString().trim();
                ArrayList<Article> results = new ArrayList<>();
                ArrayList<String> filterKeywords = DialogueUtils.splitQuotedWords((String) constraint);

                // Match keywords against the article title (or archive title)
                // and its first author
                for (int i = 0; i < filteredArticles.size(); i++) {
                    Article article = filteredArticles.get(i);
                    String articleResult = article.title;

                    // Use archive title if it exists
                    String archiveTitle = article.archiveTitle;
                    if (archiveTitle != null && !archiveTitle.equals("")) {
                        articleResult = article.archiveTitle;
                    }

                    // For example, the title Moon Letters by Ann Smith gives moon letters ann
                    // smith. That keeps the article for the keywords moon and smith, but not for
                    // moon and jones.
                    articleResult += " " + article.firstAuthorName();

                    // Turn to lowercase for fuzzy search
                    articleResult = articleResult.toLowerCase();

                    // Search terms are ANDed together
                    boolean containsSearchTerms = true;

                    // Loops through each search keyword, checking for matches
                    for (String keyword : filterKeywords) {
                        keyword = keyword.toLowerCase().trim();

                        // Skip empty keywords
                        if (keyword.equals("")) {
                            continue;
                        }

                        // If every keyword is empty, nothing is checked, so the flag stays true
                        // and the article is kept.
                        containsSearchTerms &= articleResult.contains(keyword);

                        if (!containsSearchTerms) {
                            break;
                        }
                    }

                    // Add article to search results if it contains search terms
                    if (containsSearchTerms) {
                        results.add(article);
                    }
                }

                filterResults.count = results.size();
                filterResults.values = results;
            } else {
                filterResults.count = filteredArticles.size();
                filterResults.values = new ArrayList<>(filteredArticles);
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only displayedArticles is replaced, and filteredArticles is left as it was, so an
            // empty search brings back the full section view.
            displayedArticles = (ArrayList<Article>) results.values;
            rebuildSectionLetters();
            notifyDataSetChanged();
        }
    }
}
