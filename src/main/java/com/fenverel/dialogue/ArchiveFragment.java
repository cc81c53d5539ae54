/*
 * Shows the archive of issues and articles in one list, backed by either an issue adapter
 * (chronological) or an article adapter (sorted by title or author), swapped by the sort dialog. A
 * fetch runs through ArticleFetcher, started from onResume after a short delay or by
 * swipe-to-refresh, and reports back through the fetch listener methods, which swap the progress
 * dialog for each stage. Success, error and offline paths all end in onFetchFinished, which
 * rebuilds both adapters from Issue.loadAllIssueInfo and may open a pending article. Download
 * callbacks from the shared ArticleDownloadManager update the matching visible row; the fragment
 * registers in onCreate and unregisters on detach or destroy.
 */
package com.fenverel.dialogue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenverel.dialogue.adapters.ArticleListAdapter;
import com.fenverel.dialogue.adapters.IssueAdapter;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.ArticleFetcher;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.FirebaseInstanceIDService;
import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.listeners.ArticleDownloadListener;
import com.fenverel.dialogue.listeners.ArticleFetchListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.models.Section;
import com.fenverel.dialogue.models.SortMethod;
import com.fenverel.dialogue.views.ArticleViewHolder;
import com.fenverel.dialogue.views.LineDividerDecoration;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class ArchiveFragment extends Fragment implements ArticleFetchListener, ArticleDownloadListener {
	/**
	 * Read from the "column-count" argument; 1 or less gives a single-column list, more gives a
	 * grid with that many columns.
	 */
	private int columnCount = 1;
	private ArticleListAdapter articleAdapter;
	private IssueAdapter issueAdapter;
	private ArrayList<Issue> issues;
    private String filterText;
    /**
     * Decides which adapter is on screen: REVERSE_CHRONOLOGICAL means issueAdapter, TITLE or
     * AUTHOR means articleAdapter. Filter and search calls follow it.
     */
    private SortMethod sortMethod;
	private MaterialDialog progressDialog;
	private ArticleFetcher articleFetcher;
	private RecyclerView recyclerView;
	private ArticleActionListener interactionListener;
	private ArticleDownloadManager downloadManager;
	/**
	 * Together with refreshRequested, decides whether onResume starts a fetch: the first resume
	 * always does, later ones only after requestRefresh.
	 */
	private boolean contactedServer;
	/**
	 * While true, onDownloadError shows no dialog and returns false.
	 */
	private boolean paused;
	private boolean refreshRequested;
	private FirebaseInstanceIDService instanceIdService;
	private View rootView;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Set from outside the fragment; onFetchFinished opens the first article of the matching issue
	 * and then clears it.
	 */
	public String pendingArticleUuid = null;

    /**
     * Positions follow the sort dialog's items: 0 chronological, 1 title, 2 author; any other
     * position changes nothing. The adapter is swapped only when switching between issue and
     * article modes, e.g. TITLE to AUTHOR keeps articleAdapter and just re-sorts. The current
     * section filter is re-applied after each swap.
     */
    private void applySort(int choiceNumber) {
	    switch(choiceNumber) {
		    case 0: // chronological...
			    if(sortMethod != SortMethod.REVERSE_CHRONOLOGICAL) {
				    recyclerView.swapAdapter(issueAdapter, true);
				    issueAdapter.filterBySection(filterText);
			    }
			    sortMethod = SortMethod.REVERSE_CHRONOLOGICAL;
			    break;
		    case 1: //alphabetically by title...
			    if(sortMethod == SortMethod.REVERSE_CHRONOLOGICAL)
				    recyclerView.swapAdapter(articleAdapter, true);
			    articleAdapter.filterBySection(filterText, false);
			    articleAdapter.sortArticles(SortMethod.TITLE);
			    sortMethod = SortMethod.TITLE;
			    break;
		    case 2: //alphabetically by author...
			    if(sortMethod == SortMethod.REVERSE_CHRONOLOGICAL)
				    recyclerView.swapAdapter(articleAdapter, true);
			    articleAdapter.filterBySection(filterText, false);
			    articleAdapter.sortArticles(SortMethod.AUTHOR);
			    sortMethod = SortMethod.AUTHOR;
			    break;
	    }
    }

	/**
	 * Stores the section so a later sort change can re-apply it, then filters whichever adapter is
	 * showing. An empty string clears the filter.
	 */
	private void applyFilter(String newFilterText) {
        filterText = newFilterText;
        if(sortMethod == SortMethod.REVERSE_CHRONOLOGICAL)
            issueAdapter.filterBySection(filterText);
        else
            articleAdapter.applySectionFilter(filterText);
    }

	/**
	 * A null or empty message falls back to the generic list error. onFetchFinished then
	 * rebuilds the lists from Issue.loadAllIssueInfo, so the screen still shows whatever that
	 * returns.
	 */
	private void showError(String error) {
		if(error == null || error.equals(""))
			error = CustomApplication.getContext().getString(R.string.article_list_error);
		DialogueUtils.showErrorDialog(getContext(), error);
		onFetchFinished();
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * When offline, no fetch is started. The error dialog appears only while the fragment still
	 * has a context, and onFetchFinished rebuilds the lists and stops the refresh spinner.
	 */
	private void loadArticles() {
		if(articleFetcher == null)
			articleFetcher = new ArticleFetcher(this);
		if(DialogueUtils.isNetworkAvailable(CustomApplication.getContext()))
			articleFetcher.fetch(CustomApplication.getContext());
		else {
			if(progressDialog != null)
				progressDialog.dismiss();
			if(getContext() != null)
				DialogueUtils.showErrorDialog(getContext(), CustomApplication.getContext().getString(R.string.error_offline));
			onFetchFinished();
		}
	}

	/**
	 * Returns null when the article's row is not on screen or is not an ArticleViewHolder, so
	 * callers must check. The saved name is copied onto the row's own article so the row reflects
	 * the downloaded file.
	 */
	private ArticleViewHolder updateArticleState(Article theArticle, ArticleDownloadViewState newState) {
		ArticleViewHolder holder = null;
		RecyclerView.ViewHolder result = DialogueUtils.findViewHolderForArticle(recyclerView, theArticle);
		if(result != null && result instanceof ArticleViewHolder) {
			holder = (ArticleViewHolder)result;
			holder.setDownloadState(newState);
			holder.article.savedName = theArticle.savedName;
		}
		return holder;
	}

	public ArchiveFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity receives open, download and delete requests; any other host fails here
		// when attached.
		if (context instanceof ArticleActionListener)
			interactionListener = (ArticleActionListener)context;
		else
			throw new RuntimeException(context.toString()
					+ " must implement IArticleListInteraction");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		paused = false;
		refreshRequested = false;
		contactedServer = false;

        if (getArguments() != null)
            columnCount = getArguments().getInt("column-count");
	    // Both adapters are created empty; onFetchFinished fills them after each fetch.
	    articleAdapter = new ArticleListAdapter(new ArrayList<Article>(), new ArrayList<String>(), interactionListener, getContext());
	    issueAdapter = new IssueAdapter(interactionListener, getContext());
	    sortMethod = SortMethod.REVERSE_CHRONOLOGICAL;
	    filterText = "";
	    downloadManager = ArticleDownloadManager.getInstance();
	    // The download manager is a shared instance, so this fragment must unregister itself when
	    // it goes away.
	    downloadManager.addListener(this);

	    setHasOptionsMenu(true);
	}

	// This method hides menu items to the sides of the search field when the search is expanded.
	private void setMenuItemsVisible(Menu menu, MenuItem exception, boolean visible) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item != exception) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		FragmentActivity activity = getActivity();
		// Only MainActivity's tab 2 builds this menu; on other tabs it returns early.
		if(activity instanceof MainActivity) {
			if(((MainActivity) activity).getCurrentTab() != 2)
				return;
		}
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		final MenuItem searchItem = menu.findItem(R.id.search);
		SearchView searchView = (SearchView)searchItem.getActionView();
		if (searchView != null) {
		searchView.setQueryHint(getString(R.string.article_search_text));
		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {

				// When the expanding begins (but before the UI finishes expanding) hide
				// all menu items other than the search item.
				setMenuItemsVisible(menu, searchItem, false);

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				// When the collapsing is done (and after the UI finishes collapsing)
				// show all menu items.
				setMenuItemsVisible(menu, null, true);

				// Force redraw.
				getActivity().invalidateOptionsMenu();

				return true;
			}
		});
			// Each keystroke filters whichever adapter sortMethod says is showing. Submit returns
			// false, so the SearchView handles it in its default way.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					if(sortMethod == SortMethod.REVERSE_CHRONOLOGICAL)
						issueAdapter.getFilter().filter(query);
					else
						articleAdapter.getFilter().filter(query);
					return true;
				}
				@Override
				public boolean onQueryTextSubmit(String query) {
					return false;
				}
			});
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_article_list, container, false);
		// A new fetcher is bound to this fragment each time the view is created.
		articleFetcher = new ArticleFetcher(this);

		swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
		Context context = CustomApplication.getContext();
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadArticles();
			}
		});
		swipeRefresh.setColorSchemeColors(DialogueUtils.getColorCompat(CustomApplication.getContext(), R.color.colorAccent));

		recyclerView = (RecyclerView)rootView.findViewById(R.id.list);
		// Only values above 1 switch to a grid.
		if (columnCount <= 1)
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		else
			recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));

		// The issue adapter is shown first, matching the REVERSE_CHRONOLOGICAL default set in
		// onCreate.
		recyclerView.setAdapter(issueAdapter);
		recyclerView.addItemDecoration(new LineDividerDecoration(CustomApplication.getContext()));
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering happens in both onDestroy and onDetach, whichever runs first.
		downloadManager.removeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		interactionListener = null;
		downloadManager.removeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context theContext = this.getContext();
		switch (item.getItemId()) {
		// The chosen list position goes straight to applySort.
		case R.id.action_sort:
			new MaterialDialog.Builder(theContext)
					.title(R.string.sort)
					.icon(DialogueUtils.getDrawableCompat(theContext, R.drawable.sort))
					.items(R.array.sort_articles_array)
					.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
							applySort(position);
						}
					})
					.negativeText(R.string.cancel)
					.show();
			return true;
		// Dialog items are the section names from Section.loadSections; a selection filters by
		// that name and the negative button clears the filter.
		case R.id.action_filter:
			List<Section> sections = Section.loadSections(theContext);
			ArrayList<String> sectionNames = new ArrayList<>();
			for(Section s : sections) {
				sectionNames.add(s.name);
			}
			new MaterialDialog.Builder(theContext)
					.title(R.string.filter_articles)
					.icon(DialogueUtils.getDrawableCompat(theContext, R.drawable.filter_outline))
					.items(sectionNames)
					.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
							applyFilter(text.toString());
						}
					})
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							applyFilter("");
						}
					})
					.negativeText(R.string.clear_filters)
					.show();
			return true;
		}
		// True is returned for every item, including ones not handled above.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	    paused = true;
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// recyclerView is null until onCreateView and downloadManager until onCreate, and this
		// hint can arrive before either is set.
		if(visible && downloadManager != null && recyclerView != null) {
			DialogueUtils.refreshVisibleDownloadStates(recyclerView, downloadManager, getContext());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	    paused = false;
		if (getActivity() != null) {
			// The dialog blocks the screen and cannot be cancelled; it is dismissed by
			// onFetchFinished or showError.
			if(!contactedServer || refreshRequested) {
				Log.d("Dialogue", "[ALF] About to contact server...");
				progressDialog = new MaterialDialog.Builder(getActivity())
						.content(R.string.contacting_server)
						.progress(true, 0)
						.autoDismiss(false)
						.cancelable(false)
						.show();
				if(refreshRequested || !contactedServer) {
					refreshRequested = false;
					Handler handler = new Handler();

					//Load after a short delay, while the loading dialog is showing.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadArticles();
						}
					}, 250);
				}
				// Set at once, before the fetch finishes, so resuming again during the delay does
				// not start a second fetch.
				contactedServer = true;
			}
		}
	}

	@Override
	public void onDataDownloading() {
		Log.d("DIALOGUE", "Downloading server data callback");
		// Only the "contacting server" dialog is replaced; the text is checked in both title and
		// body, and any other dialog is left unchanged.
		if(progressDialog != null && progressDialog.isIndeterminateProgress()) {
			String title = progressDialog.getTitleView().getText().toString();
			String body = progressDialog.getContentView().getText().toString();
			if(title.equals(getString(R.string.contacting_server)) ||
					body.equals(getString(R.string.contacting_server))) {
				progressDialog.dismiss();
				progressDialog = new MaterialDialog.Builder(getContext())
						.content(R.string.downloading_article_data)
						.progress(true, 0)
						.autoDismiss(false)
						.cancelable(false)
						.show();
			}
		}
	}

	@Override
	public void onFetchStarted() {
		Log.d("DIALOGUE", "Started to contact server");
	}

	@Override
	public void onItemsProcessed(int size, int totalArticles) {
		Log.d("Dialogue", "item updating: " + size + " / " + totalArticles);
		// The first call replaces an indeterminate dialog with a determinate bar; later calls only
		// move it. E.g. size 30, totalArticles 120 shows 30 of 120.
		if(progressDialog != null && progressDialog.isIndeterminateProgress()) {
			progressDialog.dismiss();
			progressDialog = new MaterialDialog.Builder(getContext())
					.content(R.string.updating_article_data)
					.progress(false, totalArticles)
					.autoDismiss(false)
					.cancelable(false)
					.show();
		}
		if(progressDialog != null) {
			progressDialog.setMaxProgress(totalArticles);
			progressDialog.setProgress(size);
		}
	}

	@Override
	public void onFetchError(Exception error) {
		showError(error.getLocalizedMessage());
	}

	@Override
	public void onFetchFinished() {
		if(instanceIdService == null)
			instanceIdService = new FirebaseInstanceIDService();
		instanceIdService.registerToken(FirebaseInstanceId.getInstance().getToken(), getContext());

		// Both adapters are cleared first so a repeated fetch does not add duplicates.
		issueAdapter.clearIssues();
		articleAdapter.clearArticles();
		articleAdapter.clearSections();
		issues = Issue.loadAllIssueInfo(CustomApplication.getContext());
		for(int i = 0; i<issues.size(); i++) {
			Issue issue = issues.get(i);
			issueAdapter.addIssue(issue);
			for(int j = 0; j<issue.nonFilteredArticles.size(); j++) {
				Article article = issue.nonFilteredArticles.get(j);
				articleAdapter.addArticle(article);
					// Each article's header names its issue: the volume string, then volume, issue
					// number and year, e.g. volume 4 and issue string "2" give "... 4, No. 2
					// (...)".
					article.sectionHeader = CustomApplication.getContext().getString(R.string.volume) + " "
							+ issue.volume + ", No. " + issue.getIssueNumberString()
							+ " (" + issue.year + ")";
					articleAdapter.addSection(article.sectionHeader);
			}
		}

		//recyclerView may still be null here; look it up again from the root view.
		if(recyclerView == null && rootView != null) {
			recyclerView = (RecyclerView)rootView.findViewById(R.id.list);
		}
		// Issue mode only needs a refresh notify; in article mode, or with no list yet, the
		// articles are re-sorted by the current method instead.
		if(recyclerView != null && (recyclerView.getAdapter() != articleAdapter))
			recyclerView.getAdapter().notifyDataSetChanged();
		else {
			articleAdapter.sortArticles(sortMethod);
		}
		if(swipeRefresh != null)
			swipeRefresh.setRefreshing(false);

		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// After the reload, the first article of the pending issue is opened through
		// onOpenArticle. If the issue has no articles, a toast shows the list error. The id is
		// cleared whether or not it was used, so it acts at most once.
		if(pendingArticleUuid != null && !pendingArticleUuid.equals("")) {
			if(interactionListener != null) {
				Log.d("Dialogue", "ID after refresh = " + pendingArticleUuid);
				// The issues are looked up again with the uuid as a key, and only the first
				// matching issue's first article is opened.
				List<Issue> articleIssues = Issue.loadAllIssueInfo(CustomApplication.getContext(), pendingArticleUuid);
				if(articleIssues.size() != 0 && articleIssues.get(0).nonFilteredArticles.size() > 0) {
					Log.d("Dialogue", "Got the article data to load");
					Article article = articleIssues.get(0).nonFilteredArticles.get(0);
					interactionListener.onOpenArticle(article);
				} else {
					Toast.makeText(getActivity(), CustomApplication.getContext().getString(R.string.article_list_error), Toast.LENGTH_LONG).show();
				}
			}
		}
		pendingArticleUuid = null;
	}

	@Override
	public void onDownloadSuccess(Article result) {
		updateArticleState(result, ArticleDownloadViewState.DOWNLOAD_COMPLETE);
	}

	@Override
	public void onDownloadProgress(Article result, int progress) {
		ArticleViewHolder holder = updateArticleState(result, ArticleDownloadViewState.DOWNLOADING_IMAGES);
		if(holder != null) {
			holder.updateProgress(progress);
		}
	}

	@Override
	public boolean onDownloadError(Article result, String error) {
		// The message shown: offline text when there is no network, otherwise the given error, or
		// a generic download error if it is null or empty.
		if (!paused) {
			if (!DialogueUtils.isNetworkAvailable(CustomApplication.getContext()))
				error = this.getString(R.string.error_offline);
			else if (error == null || error.equals(""))
				error = this.getString(R.string.download_error);
			DialogueUtils.showErrorDialog(this.getContext(), error);
		}
		// The row goes back to not downloaded even when no dialog is shown.
		onDownloadFailed(result);
		// True tells the caller the error was shown to the user.
		return !paused;
	}

	@Override
	public void onDownloadFailed(Article result) {
		updateArticleState(result, ArticleDownloadViewState.NOT_DOWNLOADED);
	}

	@Override
	public void onArticleDeleted(Article result) {
		updateArticleState(result, ArticleDownloadViewState.NOT_DOWNLOADED);
	}

	@Override
	public void onFetchErrorMessage(String message) {
		showError(message);
	}

	public void requestRefresh() {
		// Takes effect on the next onResume, which clears the flag and fetches again.
		this.refreshRequested = true;
	}
}
