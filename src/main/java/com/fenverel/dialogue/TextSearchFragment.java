/*
 * Runs full-text article searches from a SearchView in the options menu and lists the results,
 * while reflecting article download events in the visible result rows. A submitted query shows a
 * cancelable progress dialog and starts ArticleSearcher. The searcher reports back through
 * onResultsLoaded, onResultsError or onResultsMessage, and each of these closes that dialog. From
 * onCreate() to onDestroy() the fragment listens to the shared ArticleDownloadManager and updates
 * the matching row's download state and progress. The paused flag decides whether a download error
 * gets a dialog from here.
 */
package com.fenverel.dialogue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.adapters.SearchResultsAdapter;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.ArticleSearcher;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.listeners.ArticleDownloadListener;
import com.fenverel.dialogue.listeners.ResultsListener;
import com.fenverel.dialogue.listeners.SearchResultListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.SearchResult;
import com.fenverel.dialogue.views.ArticleItemHolder;
import com.fenverel.dialogue.views.ArticleViewHolder;
import com.fenverel.dialogue.views.LineDividerDecoration;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class TextSearchFragment extends Fragment implements ResultsListener, ArticleDownloadListener {

    /**
     * Created with this fragment as its ResultsListener; its cancel() runs when the user cancels
     * the progress dialog.
     */
    private ArticleSearcher searchManager;
    private ArticleDownloadManager downloader;
    /**
     * Non-null while a search is running; onQueryTextSubmit ignores new queries until a result, an
     * error or a user cancel clears it.
     */
    private MaterialDialog searchDialog;
    /**
     * Stays null if the layout's list view is not a RecyclerView, and until onCreateView() runs;
     * setUserVisibleHint checks for that.
     */
    RecyclerView recyclerView;
    private SearchResultListener articleListener;
    /**
     * This is true between onPause() and onResume() and false otherwise, starting false. onDownloadError uses
     * it to decide whether to show its own dialog.
     */
    private boolean paused;
    
    public TextSearchFragment() {
    }

    private void dismissSearchDialog() {
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
    }

    /**
     * With no network the offline text is shown instead of message; otherwise a titled dialog
     * shows message with an OK button. The search dialog is closed in both cases, which ends the
     * one-search-at-a-time block.
     */
    private void showErrorDialog(String message) {
        Context c = getContext();
        if (!DialogueUtils.isNetworkAvailable(c)) {
            DialogueUtils.showErrorDialog(c, getString(com.fenverel.dialogue.R.string.error_offline));
        } else {
            new MaterialDialog.Builder(c)
                    .title(getString(com.fenverel.dialogue.R.string.general_error))
                    .content(message)
                    .positiveText(getString(com.fenverel.dialogue.R.string.ok))
                    .show();
        }
        dismissSearchDialog();
    }

    /**
     * The host context must implement SearchResultListener, which is handed to the results
     * adapter; any other host makes attaching throw.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchResultListener) {
            articleListener = (SearchResultListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IArticleListInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt("column-count");
        }
        paused = false;
        searchManager = new ArticleSearcher(this);
        // Kept for setUserVisibleHint, which resyncs visible rows with this shared manager.
        downloader = ArticleDownloadManager.getInstance();
        setHasOptionsMenu(true);
        // This registration is paired with the removal in onDestroy(). The manager is a shared instance
        // and would otherwise keep calling this fragment.
        ArticleDownloadManager.getInstance().addListener(this);
    }

    /**
     * The view must be attached to a window, since its window token tells the input manager which
     * keyboard to hide.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * With a MainActivity host the search menu is built only while tab 3 is current; otherwise the
     * menu is left as it is. Any other host always gets it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            if (((MainActivity) activity).getCurrentTab() != 3) {
                return;
            }
        }
        // Clearing first replaces whatever items other fragments put in the shared menu.
        menu.clear();
        inflater.inflate(com.fenverel.dialogue.R.menu.menu_text_search, menu);
        final Context c = getContext();
        MenuItem item = menu.findItem(com.fenverel.dialogue.R.id.full_text_search);

        final SearchView searchView = (SearchView) item.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves typing to the SearchView; searches start only on
                    // submit.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A query submitted while a search dialog is open is dropped, so only one
                    // search runs at a time, yet true is returned either way.
                    if (searchDialog == null) {
                        searchDialog = new MaterialDialog.Builder(getContext())
                               .content(com.fenverel.dialogue.R.string.searching)
                               .progress(true, 0)
                               .autoDismiss(false)
                               .cancelable(true)
                               .cancelListener(new DialogInterface.OnCancelListener() {
                                              @Override
                                              public void onCancel(DialogInterface dialog) {
                                                  // Cancelling stops the searcher and clears the field
                                                  // so the next submit can start a new search.
                                                  searchManager.cancel();
                                                  searchDialog = null;
                                              }
                                          }
                                )
                                .show();
                        // c was taken from getContext() when the menu was built, not at submit
                        // time.
                        searchManager.search(query, c);
                    }
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false keeps the SearchView's default close behaviour of clearing
                    // and collapsing the field.
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(com.fenverel.dialogue.R.layout.fragment_text_search, container, false);

        // Set the adapter
        View mainView = view.findViewById(com.fenverel.dialogue.R.id.list);
        if (mainView instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) mainView;
            recyclerView.addItemDecoration(new LineDividerDecoration(getContext()));
            LinearLayoutManager llm = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(llm);
            // starts with an empty results list
            recyclerView.setAdapter(new SearchResultsAdapter(new ArrayList<SearchResult>(), articleListener, context));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ArticleDownloadManager.getInstance().removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        articleListener = null;
    }

    /**
     * Replaces the adapter's rows with results in their order; a null list just empties the list.
     * Then the search dialog closes, and hiding the keyboard is posted to run 100 ms later.
     */
    @Override
    public void onResultsLoaded(ArrayList<SearchResult> results) {
        SearchResultsAdapter adapter = (SearchResultsAdapter)recyclerView.getAdapter();
        adapter.clearResults();
        if (results != null) {
            for (int i=0; i<results.size(); i++) {
                adapter.addResult(results.get(i));
            }
        }
        adapter.notifyDataSetChanged();
        dismissSearchDialog();
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(getContext(), getView());
                }
            },
        100    
        );
    }

    @Override
    public void onResultsError(Exception error) {
        showErrorDialog(error.getLocalizedMessage());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResultsMessage(String msg) {
        showErrorDialog(msg);
    }

    /**
     * Finds the holder bound to article through DialogueUtils.findViewHolderForArticle. When there
     * is none, it returns null and nothing changes. Otherwise it sets the row's download state,
     * copies the article's savedName into the row's search result and returns the holder.
     */
    private ArticleViewHolder updateArticleState(Article article, ArticleDownloadViewState state) {
        RecyclerView.ViewHolder holder = DialogueUtils.findViewHolderForArticle(recyclerView, article);
        if (holder == null || !(holder instanceof ArticleViewHolder)) {
            return null;
        }
        ArticleItemHolder itemHolder = (ArticleItemHolder)holder;
        itemHolder.setDownloadState(state);
        itemHolder.searchResult.article.savedName = article.savedName;
        return itemHolder;
    }

    @Override
    public void onDownloadProgress(Article article, int progress) {
        // Each progress event also sets the row to DOWNLOADING_IMAGES before the progress number
        // is updated.
        ArticleViewHolder avh = updateArticleState(article, ArticleDownloadViewState.DOWNLOADING_IMAGES);
        if (avh != null) {
            avh.updateProgress(progress);
        }
    }

    @Override
    public void onDownloadFailed(Article article) {
        updateArticleState(article, ArticleDownloadViewState.NOT_DOWNLOADED);
    }

    @Override
    public void onArticleDeleted(Article article) {
        updateArticleState(article, ArticleDownloadViewState.NOT_DOWNLOADED);
    }

    @Override
    public void onDownloadSuccess(Article article) {
        updateArticleState(article, ArticleDownloadViewState.DOWNLOAD_COMPLETE);
    }

    @Override
    public boolean onDownloadError(Article article, String error) {
        // A dialog appears only while paused is false, and the return value is true exactly when
        // one was shown. Offline replaces any error text. A null or empty error becomes the
        // generic download error.
        if (!paused) {
            Context c = getContext();
            if (!DialogueUtils.isNetworkAvailable(c)) {
                error = getString(com.fenverel.dialogue.R.string.error_offline);
            } else if (error == null || error.equals("")) {
                error = getString(com.fenverel.dialogue.R.string.download_error);
            }
            DialogueUtils.showErrorDialog(c, error);
        }
        // The row goes back to NOT_DOWNLOADED whether or not a dialog was shown.
        onDownloadFailed(article);
        return !paused;
    }


    @Override
    public void onPause () {
        super.onPause ();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * On becoming visible, rows on screen are resynced with the download manager so states that
     * changed meanwhile appear. Before onCreate() or onCreateView() has run, downloader or
     * recyclerView is null and nothing happens.
     */
    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && downloader != null && recyclerView != null) {
            DialogueUtils.refreshVisibleDownloadStates(recyclerView, downloader, getContext());
        }
    }

}
