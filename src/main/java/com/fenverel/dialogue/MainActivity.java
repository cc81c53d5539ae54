/*
 * Hosts the app's five bottom-bar tabs, whose fragments come from a FragmentCache indexed 0 to 4,
 * and routes the article actions that come from them. The tab listener sets currentTab, swaps
 * fragments through showTab and retitles the action bar. onOpenArticle uses currentTab to choose
 * between an article pane inside the archive or search tab and a separate ArticleWebView.
 * refreshFragments tells the archive, current issue and recent issues tabs to reload. It runs from
 * onPause unless markSkipRefresh was called first. Intents with an "article-uuid" extra reach
 * onNewIntent and open that article.
 */
package com.fenverel.dialogue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenverel.dialogue.listeners.ArticleActionListener;
import com.fenverel.dialogue.listeners.SearchResultListener;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.AssetInstaller;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.FirebaseInstanceIDService;
import com.fenverel.dialogue.helpers.FragmentCache;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.models.SearchResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import java.util.List;

public class MainActivity extends AppCompatActivity
        implements
        SearchResultListener,
        ArticleActionListener {
    private BottomBar bottomBar;
    private FragmentCache tabProvider;
    /**
     * The fragment now visible in the container. showTab hides it before showing the next one.
     */
    private Fragment currentFragment;
    private FirebaseInstanceIDService fcmService;
    /**
     * Set by markSkipRefresh and cleared at the end of every onPause, so it suppresses exactly one
     * refresh.
     */
    private boolean suppressRefresh;
    /**
     * Index of the selected tab: 0 current issue, 1 recent issues, 2 archive, 3 search, 4
     * settings. It matches the FragmentCache indices and the fragment tags used by showTab.
     */
    private int currentTab;

    /**
     * Fragments are tagged with their tab index as a string. A tag not yet in the manager means
     * the fragment is added to the container under that tag. Otherwise tr.show is used, and
     * newTab.onResume() runs after the transaction.
     */
    private void showTab(Fragment newTab, int id) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        String tag = Integer.toString(id);
        // On the first call nothing is shown yet, so there is nothing to hide.
        if (currentFragment != null) {
            tr.hide(currentFragment);
        }
        Fragment existing = fm.findFragmentByTag(tag);
        boolean add = true;
        if (existing != null) {
            tr.show(newTab);
            add = false;
        } else {
            tr.add(R.id.container, newTab, tag);
        }
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitNow applies the transaction at once, so the fragment is attached or shown before
        // currentFragment changes and before onResume is called.
        tr.commitNow();
        currentFragment = newTab;
        if (!add) {
            // Showing an already added fragment runs none of its lifecycle callbacks, so onResume
            // is called directly to let it update.
            newTab.onResume();
        }
    }

    /**
     * Opens the article with the given uuid inside the archive tab. If another tab is showing, it
     * selects tab 2 after 300 ms and calls itself again. currentTab is set to 2 just before that
     * second call, so the recursion stops after one extra step, in the else branch.
     */
    private void openArticleByUuid(final String uuid) {
        // The tabs are told to reload on both the first and the delayed call.
        refreshFragments();
        if (currentTab != 2) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomBar.selectTabAtPosition(2);
                    currentTab = 2;
                    openArticleByUuid(uuid);
                }
            }, 300);
        } else {
            List<Issue> result = Issue.loadAllIssueInfo(CustomApplication.getContext(), uuid);
            // Both checks are needed, because a matching issue may have no articles. If nothing is
            // found, the archive list keeps the uuid as pendingArticleUuid and is asked to refresh.
            if (result.size() != 0 && result.get(0).nonFilteredArticles.size() > 0) {
                onOpenArticle(result.get(0).nonFilteredArticles.get(0));
            } else {
                // When tab 2 is a TabletMainFragment, the list is its child with id
                // article_list_fragment. Otherwise the tab itself may be the ArchiveFragment.
                Fragment tab = tabProvider.getFragment(2);
                ArchiveFragment archiveFragment = null;
                if (tab != null && tab instanceof TabletMainFragment) {
                    Fragment childFragment = tab.getChildFragmentManager().findFragmentById(R.id.article_list_fragment);
                    if (childFragment instanceof ArchiveFragment) {
                        archiveFragment = (ArchiveFragment) childFragment;
                    }
                } else if (tab instanceof ArchiveFragment) {
                    archiveFragment = (ArchiveFragment) tab;
                }

                if (archiveFragment != null) {
                    Log.d("Dialogue", "Forcing refresh...");
                    archiveFragment.pendingArticleUuid = uuid;
                    archiveFragment.requestRefresh();
                    // onResume is invoked directly right after the request is set, so the refresh
                    // runs without waiting for a lifecycle change.
                    archiveFragment.onResume();
                }
            }
        }
    }

    /**
     * Runs on every onResume. It does nothing until Firebase has a token, then creates the service
     * once and reuses it for later registrations.
     */
    private void registerPushToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            Log.d("[Dialogue]", "Firebase token is available");
            if (fcmService == null) {
                fcmService = new FirebaseInstanceIDService();
            }
            Log.d("[Dialogue]", "Sending registration");
            fcmService.registerToken(token, this);
        }
    }

    /**
     * The body runs only until the flag under getInitialLanguageSetKey is stored. The flag is
     * written even when the abbreviation matches none of the four languages. For example, "de"
     * stores no language preference but still sets the flag, so later launches skip this.
     */
    private void initDefaultLanguage() {
        SharedPreferences preferences = DialogueUtils.getPreferences(CustomApplication.getContext());
        boolean initialized = preferences.getBoolean(AppPaths.getInitialLanguageSetKey(), false);
        if (!initialized) {
            // The abbreviation is a string resource, so it follows the resource set that the
            // system picks for the device locale.
            String defaultAbbr = getString(R.string.current_language_abbr);
            if (defaultAbbr.equals("en")) {
                DialogueUtils.getPreferences(CustomApplication.getContext()).edit().putString(AppPaths.getLanguagePreferenceKey(), "English").commit();
            } else if (defaultAbbr.equals("es")) {
                DialogueUtils.getPreferences(CustomApplication.getContext()).edit().putString(AppPaths.getLanguagePreferenceKey(), "Español").commit();
            } else if (defaultAbbr.equals("fr")) {
                DialogueUtils.getPreferences(CustomApplication.getContext()).edit().putString(AppPaths.getLanguagePreferenceKey(), "Français").commit();
            } else if (defaultAbbr.equals("pt")) {
                DialogueUtils.getPreferences(CustomApplication.getContext()).edit().putString(AppPaths.getLanguagePreferenceKey(), "Português").commit();
            }
            preferences.edit().putBoolean(AppPaths.getInitialLanguageSetKey(), true).commit();
        }
    }

    @Override
    public void onDownloadArticle(Article article) {
        ArticleDownloadManager.getInstance().downloadArticle(article, this);
    }

    /**
     * Puts the article into the ViewArticleFragment pane with id article_web_view_large_dpi. That
     * pane lives in the archive tab when tab 2 is a TabletMainFragment, or in the search tab when
     * tab 3 is a SearchHostFragment. Any other tab, host type or missing pane sets failure. For
     * example, on tab 0 the article always opens in a new ArticleWebView.
     */
    @Override
    public void onOpenArticle(Article article) {
        boolean failure = false;
        if (currentTab == 2) {
            Fragment tab = tabProvider.getFragment(2);
            if (tab != null && tab instanceof TabletMainFragment) {
                TabletMainFragment tabletFragment = (TabletMainFragment) tab;
                Fragment childFragment = tabletFragment.getChildFragmentManager().findFragmentById(R.id.article_web_view_large_dpi);
                if (childFragment instanceof ViewArticleFragment) {
                    ViewArticleFragment articleFragment = (ViewArticleFragment) childFragment;
                    articleFragment.setArticle(article);
                } else {
                    failure = true;
                }
            } else {
                failure = true;
            }
        } else if (currentTab == 3) {
            Fragment tab = tabProvider.getFragment(3);
            if (tab != null && tab instanceof SearchHostFragment) {
                SearchHostFragment searchHost = (SearchHostFragment) tab;
                Fragment childFragment = searchHost.getChildFragmentManager().findFragmentById(R.id.article_web_view_large_dpi);
                if (childFragment instanceof ViewArticleFragment) {
                    ViewArticleFragment articleFragment = (ViewArticleFragment) childFragment;
                    articleFragment.setArticle(article);
                } else {
                    failure = true;
                }
            } else {
                failure = true;
            }
        } else {
            failure = true;
        }

        if (failure) {
            // no article pane on screen: open the article in its own activity
            markSkipRefresh();
            Intent intent = new Intent(MainActivity.this, ArticleWebView.class);
            intent.putExtra("article", article);
            startActivity(intent);
        }
    }

    /**
     * The TabletMainFragment branch also requires the fragment to be added, because
     * getChildFragmentManager throws for a fragment that is not attached. Any other exception in
     * the lookup is logged and skipped.
     */
    public void refreshFragments() {
        Fragment tab = tabProvider.getFragment(2);
        ArchiveFragment archiveFragment = null;
        if (tab != null && tab instanceof TabletMainFragment && tab.isAdded()) {
            try {
                Fragment childFragment = tab.getChildFragmentManager().findFragmentById(R.id.article_list_fragment);
                if (childFragment instanceof ArchiveFragment) {
                    archiveFragment = (ArchiveFragment) childFragment;
                }
            } catch (Exception e) {
                Log.d("[Dialogue]", e.getMessage());
            }
        } else if (tab instanceof ArchiveFragment) {
            archiveFragment = (ArchiveFragment) tab;
        }
        if (archiveFragment != null) {
            Log.d("Dialogue", "Forcing refresh...");
            archiveFragment.requestRefresh();
        }

        // Tabs 0 and 1 are only flagged through their own methods. Each check skips a tab that is
        // not created yet or is of another type.
        Fragment staleTab = tabProvider.getFragment(0);
        if (staleTab != null && staleTab instanceof CurrentIssueFragment) {
            ((CurrentIssueFragment) staleTab).markStale();
        }

        staleTab = tabProvider.getFragment(1);
        if (staleTab != null && staleTab instanceof RecentIssuesFragment) {
            ((RecentIssuesFragment) staleTab).markForRefresh();
        }
    }

    @Override
    public void onDeleteArticle(Article article) {
        ArticleDownloadManager.getInstance().deleteArticle(article, this);
    }

    /**
     * The three search result callbacks pass result.article to the matching article handler, so
     * search and list actions share one path.
     */
    @Override
    public void onResultSelected(SearchResult result) {
        onOpenArticle(result.article);
    }

    @Override
    public void onResultDeleteRequested(SearchResult result) {
        onDeleteArticle(result.article);
    }

    @Override
    public void onResultDownloadRequested(SearchResult result) {
        onDownloadArticle(result.article);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // currentTab starts at 0, matching the tab that the tab listener reports first.
        currentTab = 0;
        initDefaultLanguage();

        // initialize app
        DialogueUtils.applyStatusBarColor(getWindow(), CustomApplication.getContext());
        AssetInstaller.installAssets(this);

        // The launch extras are only logged here. Opening an article by uuid happens only in
        // onNewIntent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d("Dialogue", extras.toString());
            String uuid = extras.getString("articule-uuid", "cow");
            Log.d("PUSH", uuid);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The cache must exist before the tab listener is registered, because the listener reads
        // it for every tab.
        tabProvider = new FragmentCache(this);
        CustomApplication.getContext();
        bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        // The archive branch sets its own toolbar background, calls onResume on the fragment and returns
        // early. Unknown tab ids return before the action bar is touched.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // The action bar is used without a null check, so this relies on the toolbar
                // having been found and installed above.
                ActionBar actionBar = getSupportActionBar();
                if (tabId == R.id.tab_current_issue) {
                    currentTab = 0;
                    Fragment tab = tabProvider.getFragment(0);
                    showTab(tab, 0);
                    actionBar.setTitle(getString(R.string.current_issue));
                } else if (tabId == R.id.tab_issue_library) {
                    currentTab = 1;
                    Fragment tab = tabProvider.getFragment(1);
                    showTab(tab, 1);
                    actionBar.setTitle(getString(R.string.recent_issues));
                } else if (tabId == R.id.tab_archive) {
                    currentTab = 2;
                    Fragment tab = tabProvider.getFragment(2);
                    showTab(tab, 2);
                    actionBar.setTitle(getString(R.string.archive));
                    // The archive branch returns before the shared lines at the end, so it resets
                    // the icon and menu itself.
                    actionBar.setIcon(android.R.color.transparent);
                    actionBar.invalidateOptionsMenu();

                    if (tab != null) {
                        if (tab instanceof ArchiveFragment) {
                            ((ArchiveFragment) tab).onResume();
                        } else if (tab instanceof TabletMainFragment) {
                            ((TabletMainFragment) tab).onResume();
                        }
                    }
                    return;
                } else if (tabId == R.id.tab_search) {
                    currentTab = 3;
                    Fragment tab = tabProvider.getFragment(3);
                    showTab(tab, 3);
                    actionBar.setTitle(R.string.toolbar_title_full_text_search);
                } else if (tabId == R.id.tab_settings) {
                    currentTab = 4;
                    Fragment tab = tabProvider.getFragment(4);
                    showTab(tab, 4);
                    actionBar.setTitle(R.string.toolbar_title_preferences);
                } else {
                    return;
                }
                actionBar.setIcon(android.R.color.transparent);
                actionBar.invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Intents without extras, or without the "article-uuid" key, change nothing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("article-uuid")) {
                String uuid = extras.getString("article-uuid");
                openArticleByUuid(uuid);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tabs reload on each pause except the one right after markSkipRefresh. The flag is
        // cleared either way.
        if (!suppressRefresh) {
            refreshFragments();
        }
        suppressRefresh = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerPushToken();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public FragmentCache getTabProvider() {
        return tabProvider;
    }

    public void markSkipRefresh() {
        suppressRefresh = true;
    }

    /**
     * Hides the action bar and sets the window's fullscreen flag. exitFullscreen undoes both
     * steps.
     */
    public void enterFullscreen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullscreen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
