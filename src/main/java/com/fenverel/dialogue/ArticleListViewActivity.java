/*
 * Shows the article list for one issue, taken from saved state or the launching intent. onStart
 * shows a loading dialog and runs one load per activity instance, and swipe-to-refresh runs it
 * again. Each load posts the issue id to the index API, parses the reply on a background thread
 * and applies it to the adapter on the UI thread. The activity acts as its own article listener,
 * opening articles in ArticleWebView and ignoring download and delete.
 */
package com.fenverel.dialogue;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenverel.dialogue.adapters.CurrentIssueAdapter;
import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.CurrentIssue;
import com.fenverel.dialogue.models.Issue;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class ArticleListViewActivity extends AppCompatActivity implements ArticleActionListener {
	/**
	 * Kept across recreation by the generated StateSaver, so a restored activity uses it instead
	 * of reading the intent again.
	 */
	@State public Issue mIssue;

	private RecyclerView recyclerView;
	private ArticleActionListener interactionListener;
	private Toolbar toolbar;
	private SwipeRefreshLayout swipeRefresh;
	private MaterialDialog loadingDialog;
	private boolean loadStarted;
	private CurrentIssue currentIssue;
	private CurrentIssueAdapter adapter;

	private void dismissLoadingDialog() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Saved state takes priority over the intent's "issue" extra; with neither, an error is shown
	 * and no request is made.
	 */
	private void loadIssueArticles() {
		Intent originalIntent = getIntent();

		//The Intent has issue data
		if(mIssue == null)
			mIssue = originalIntent.getParcelableExtra("issue");
		if (mIssue == null) {
			DialogueUtils.showErrorDialog(CustomApplication.getContext(), CustomApplication.getContext().getString(R.string.article_list_error));
			dismissLoadingDialog();
			return;
		}
		// The "title" extra is used whenever the intent has any extras; the issue's own title is
		// used only when it has none.
		String issueTitle = originalIntent.getExtras() != null ? originalIntent.getExtras().getString("title") : mIssue.getTitle();

		Ion.with(this)
				.load(AppPaths.getIndexApiUrl())
				.setBodyParameter("layout-version", "2")
				.setBodyParameter("include-preview", "*")
				.setBodyParameter("language", DialogueUtils.getCurrentLanguageCode(this))
				.setBodyParameter("os", DialogueUtils.getAndroidVersionString())
				.setBodyParameter("sw-ver", DialogueUtils.getAppVersion())
				.setBodyParameter("issue-id", mIssue.getIssueID())
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, final JsonObject result) {
						// A failed request leaves the list as it was; the message depends on
						// whether the network is reachable.
						if (e != null || result == null) {
							dismissLoadingDialog();
							swipeRefresh.setRefreshing(false);
							DialogueUtils.showErrorDialog(CustomApplication.getContext(),
									DialogueUtils.isNetworkAvailable(CustomApplication.getContext()) ?
											CustomApplication.getContext().getString(R.string.article_list_error) :
											CustomApplication.getContext().getString(R.string.error_offline_screen));
						} else {
							AsyncTask.execute(new Runnable() {
								@Override
								public void run() {
									CurrentIssue parsed = null;
									try {
										JSONObject issueData = new JSONObject(result.toString());
										parsed = DialogueUtils.parseCurrentIssue(issueData, CustomApplication.getContext());
									} catch (Exception e) {
										//Keep the current data if parsing fails
									}
									// Parsing runs off the UI thread; a failure leaves loaded
									// null, so the list keeps its old data and an error is shown.
									final CurrentIssue loaded = parsed;
									DialogueUtils.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											toolbar.setTitle(issueTitle);
											// The list's data changes only here, on the UI thread, together with the notify.
											if (loaded != null)
												adapter.issue = loaded;
											else
												DialogueUtils.showErrorDialog(CustomApplication.getContext(), CustomApplication.getContext().getString(R.string.article_list_error));
											adapter.notifyDataSetChanged();
											dismissLoadingDialog();
											if(swipeRefresh != null) {
												swipeRefresh.setRefreshing(false);
											}
										}
									});
								}
							});
						}
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StateSaver.restoreInstanceState(this, savedInstanceState);
		DialogueUtils.applyStatusBarColor(getWindow(), CustomApplication.getContext());
		setContentView(R.layout.fragment_current_issue);
		recyclerView = (RecyclerView)findViewById(R.id.current_issue_recyclerview);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		interactionListener = this;
		// The adapter is built before any data arrives; loadIssueArticles later sets its issue and
		// notifies it.
		adapter = new CurrentIssueAdapter(this, currentIssue, this, false);
		recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));

		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		swipeRefresh.setColorSchemeColors(DialogueUtils.getColorCompat(CustomApplication.getContext(), R.color.colorAccent));
		loadStarted = false;
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle("");
		}
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadIssueArticles();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		StateSaver.saveInstanceState(this, outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// loadStarted stops later onStart calls, e.g. returning from an opened article, from
		// loading again; refresh is left to swipe-to-refresh.
		if (!loadStarted) {
			loadingDialog = new MaterialDialog.Builder(this)
					.content(R.string.loading)
					.progress(true, 0)
					.autoDismiss(false)
					.cancelable(false)
					.show();
			loadIssueArticles();
			loadStarted = true;
		}
	}

	@Override
	public void onOpenArticle(Article article) {
		// The article is passed as an extra to the web view screen.
		Intent i = new Intent(this, ArticleWebView.class);
		i.putExtra("article", article);
		this.startActivity(i);
	}

	@Override
	public void onDownloadArticle(Article listItem) {
		// No-op
	}

	@Override
	public void onDeleteArticle(Article listItem) {
		// No-op
	}
}
