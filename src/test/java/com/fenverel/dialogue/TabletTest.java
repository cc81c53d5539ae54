/*
 * Runs MainActivity with the "large" resource qualifier. There the archive tab (2) is a
 * TabletMainFragment and the search tab (3) a SearchHostFragment, each holding its list and an
 * article pane as child fragments. Tests open an article from an archive row, from an intent
 * carrying an article-uuid, and from a search result. Each time the pane's WebView must load the
 * server's article URL with ?no-header and no separate activity may start. Toggling full screen
 * from the pane's bottom toolbar must hide the list and its separator and set FLAG_FULLSCREEN; a
 * second toggle must undo this.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.server.StubServer;
import com.fenverel.dialogue.views.ArticleItemHolder;
import com.fenverel.dialogue.views.ArticleViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** On a large screen the archive and search tabs show the article in a pane beside their list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletTest {

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The server starts before the activity, and the controller is kept so that push can send new
     * intents to the same activity.
     */
    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks up a child fragment of a tab fragment by view id; the callers expect it to be present
     * and use its view straight away.
     */
    private Fragment child(int tab, int id) {
        return activity.getTabProvider().getFragment(tab).getChildFragmentManager().findFragmentById(id);
    }

    private void push(String uuid) {
        // newIntent delivers the intent to the running MainActivity, as a second launch would,
        // instead of creating a new one.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("article-uuid", uuid));
        // The wait result is ignored; urlShownIn then waits for the pane's URL.
        AppDriver.idleUntil(() -> activity.getTabProvider().getFragment(2).isAdded());
    }

    /** Selects the archive tab and waits until the synced list shows the article with that uuid. */
    private ArticleViewHolder syncArchiveAndFind(String uuid) {
        activity.findViewById(R.id.tab_archive).performClick();
        // On a large screen the archive tab must be the two-pane TabletMainFragment, not the phone
        // list.
        assertTrue(activity.getTabProvider().getFragment(2) instanceof TabletMainFragment);
        ArticleViewHolder[] found = new ArticleViewHolder[1];
        // Scans the visible rows for an ArticleViewHolder bound to that uuid; other holder types
        // and rows with no article yet are skipped, and the match goes out through the one-element
        // array.
        AppDriver.idleUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.article_list_fragment).findViewById(R.id.list);
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof ArticleViewHolder && ((ArticleViewHolder) holder).article != null
                        && uuid.equals(((ArticleViewHolder) holder).article.Uuid)) {
                    found[0] = (ArticleViewHolder) holder;
                    return true;
                }
            }
            return false;
        });
        // The wait's own result is ignored, so this check reports a failure together with the
        // uuid.
        assertNotNull("article " + uuid + " listed", found[0]);
        return found[0];
    }

    /**
     * Looks up the pane again on each call and waits until its WebView has loaded any URL before
     * returning the last one.
     */
    private String urlShownIn(int tab) {
        WebView web = child(tab, R.id.article_web_view_large_dpi).getView().findViewById(R.id.articleWebView);
        AppDriver.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private boolean fullScreen() {
        // FLAG_FULLSCREEN is a single bit of the window flags, so it is tested with a mask.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private void toggleFullScreen(int tab) {
        Toolbar bottom = child(tab, R.id.article_web_view_large_dpi).getView().findViewById(R.id.toolbar_bottom);
        // performIdentifierAction returns true only if the menu has the item and runs its action,
        // so a missing toggle fails here.
        assertTrue(bottom.getMenu().performIdentifierAction(R.id.action_toggle_full_screen, 0));
        // A condition that is already true lets queued UI work run once before the visibility
        // checks.
        AppDriver.idleUntil(() -> true);
    }

    @Test
    public void archiveArticleOpensInThePaneAndFullScreenHidesTheList() {
        ArticleViewHolder row = syncArchiveAndFind("5003");
        // The click goes to the row's surfaceView, which is the part that opens the article.
        row.surfaceView.performClick();

        // The pane shows the base URL, the uuid, the article slug and ?no-header; no activity
        // started at 489 shows it opened in the pane.
        assertEquals(server.baseUrl() + "/5003/letters-from-the-coast?no-header", urlShownIn(2));
        assertNull(shadowOf(activity).getNextStartedActivity());

        View list = activity.findViewById(R.id.article_list_fragment);
        View separator = activity.findViewById(R.id.article_list_frag_separator);
        toggleFullScreen(2);
        // The list fragment must be hidden, and its container view gone as well.
        assertTrue(child(2, R.id.article_list_fragment).isHidden());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, separator.getVisibility());
        assertTrue(fullScreen());
        assertFalse(activity.getSupportActionBar().isShowing());

        toggleFullScreen(2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, separator.getVisibility());
        assertFalse(fullScreen());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void pushOfStoredArticleShowsItInTheArchivePane() {
        // The uuid 321 is pushed without syncing the archive first; the archive pane must still
        // show its server URL and tab 2 must be selected.
        push("321");
        assertEquals(server.baseUrl() + "/321/god-so-loves-the-city?no-header", urlShownIn(2));
        assertEquals(2, activity.getCurrentTab());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushOfNewArticleSyncsAndShowsItInTheArchivePane() {
        // 5003 comes from the server, so the push has to sync before the pane can show the
        // article.
        push("5003");
        assertEquals(server.baseUrl() + "/5003/letters-from-the-coast?no-header", urlShownIn(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchResultOpensInThePaneAndFullScreenHidesTheList() {
        // The archive sync runs first, as the setup of TextSearchTest also does before searching.
        syncArchiveAndFind("5003");
        activity.findViewById(R.id.tab_search).performClick();
        assertTrue(activity.getTabProvider().getFragment(3) instanceof SearchHostFragment);
        AppDriver.idleUntil(() -> true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.full_text_search).getActionView();
        // Passing true submits the query, as pressing enter would.
        search.setQuery("lighthouse", true);

        RecyclerView results = activity.findViewById(R.id.article_search_fragment_large_dpi).findViewById(R.id.list);
        // "lighthouse" has to match exactly one article, which then opens in the search pane of
        // tab 3.
        assertTrue(AppDriver.idleUntil(() -> results.getChildCount() == 1));
        ArticleItemHolder row = (ArticleItemHolder) results.getChildViewHolder(results.getChildAt(0));
        // selectView is the part of a search row that opens the article.
        row.selectView.performClick();

        assertEquals(server.baseUrl() + "/5003/letters-from-the-coast?no-header", urlShownIn(3));
        assertNull(shadowOf(activity).getNextStartedActivity());

        View list = activity.findViewById(R.id.article_search_fragment_large_dpi);
        View separator = activity.findViewById(R.id.search_frag_separator);
        toggleFullScreen(3);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, separator.getVisibility());
        assertTrue(fullScreen());

        toggleFullScreen(3);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, separator.getVisibility());
        assertFalse(fullScreen());
    }
}
