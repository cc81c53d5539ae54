/*
 * Drives MainActivity against a StubServer that each test starts and stops. Setup opens the issue
 * library tab, which is tab fragment 1, and waits until its grid shows two issues. A test taps a
 * grid row, captures the intent MainActivity starts and builds ArticleListViewActivity from it, so
 * the list screen gets exactly the extras a real tap would pass. The tests cover the issue and
 * article rows, the issue-id the list fetch sends, a tap into ArticleWebView, keeping the issue
 * across recreate, and the error dialog when the server is stopped.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenverel.dialogue.adapters.CurrentIssueAdapter;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.Issue;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** The recent issues tab and the article list of a tapped issue. */
@RunWith(RobolectricTestRunner.class)
public class RecentIssuesTest {

    /**
     * Expected article rows of issue 102, in the "text | text |" form that AppDriver.rows returns,
     * in display order; both the first load and the reload after recreate must match.
     */
    private static final List<String> ISSUE_102_ROWS = Arrays.asList(
            "A Teacher\u2019s Journey | Thirty years of classrooms on three continents. |",
            "Letters from the Coast | A student writes home. |");

    /**
     * Each test gets fresh values from openRecentIssuesTab; grid is the recent issues RecyclerView
     * inside tab fragment 1.
     */
    private StubServer server;
    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void openRecentIssuesTab() throws Exception {
        // The server starts before MainActivity so that the activity's first requests reach it.
        server = AppDriver.startServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_issue_library).performClick();
        // The tab fragment creates its view after the click has been processed, so findViewById on
        // its view is only safe once it is non-null.
        assertTrue(AppDriver.idleUntil(() -> main.getTabProvider().getFragment(1).getView() != null));
        grid = main.getTabProvider().getFragment(1).getView().findViewById(R.id.recent_issues_recyclerview);
        // Waiting for both rows means the issues request has been answered and bound, so the tests
        // can tap rows 0 and 1 without any further wait.
        assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 2));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void gridShowsIssuesFrom2017OnAndATapOpensTheIssue() {
        // Newest first: row 0 is the 2018 issue and row 1 the 2017 issue, which is why tapIssue(1)
        // yields server id 102.
        assertEquals(Arrays.asList("Volume 30, No. 2 (2018) |", "Volume 29, No. 1 (2017) |"), AppDriver.rows(grid));

        Intent started = tapIssue(1);
        assertEquals(ArticleListViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Volume 29, No. 1 (2017)", started.getStringExtra("title"));
        assertEquals(102, ((Issue) started.getParcelableExtra("issue")).serverId);
    }

    @Test
    public void articleListShowsTheIssuesArticlesOpensOneAndKeepsTheIssueOnRecreate() {
        // The list activity is built from the captured intent because Robolectric records started
        // activities but does not launch them.
        ActivityController<ArticleListViewActivity> controller =
                Robolectric.buildActivity(ArticleListViewActivity.class, tapIssue(1)).setup();
        RecyclerView list = awaitArticles(controller.get());
        assertEquals(ISSUE_102_ROWS, AppDriver.rows(list));
        // The list fetch must send the issue's server id, here 102, as the issue-id parameter of
        // /api/index.
        assertEquals("102", server.lastRequest("/api/index").get("issue-id"));
        assertEquals("Volume 29, No. 1 (2017)", ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle());

        // Row 1 is "Letters from the Coast", whose article has uuid 5003.
        list.getChildAt(1).performClick();
        Intent article = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ArticleWebView.class.getName(), article.getComponent().getClassName());
        assertEquals("5003", ((Article) article.getParcelableExtra("article")).Uuid);

        // recreate destroys and rebuilds the activity, so mIssue must be restored and the article
        // list loaded again with the same two rows.
        controller.recreate();
        assertEquals(102, controller.get().mIssue.serverId);
        assertEquals(ISSUE_102_ROWS, AppDriver.rows(awaitArticles(controller.get())));
    }

    @Test
    public void articleListShowsItsErrorWhenTheServerIsStopped() {
        // The intent is taken while the server still runs, so that only the article list request
        // hits the stopped server.
        Intent open = tapIssue(0);
        server.stop();
        ArticleListViewActivity activity = Robolectric.buildActivity(ArticleListViewActivity.class, open).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);

        String error = activity.getString(R.string.article_list_error);
        // Only the error dialog may be left: the loading dialog must be gone and the swipe refresh
        // spinner stopped.
        assertTrue(AppDriver.idleUntil(() -> showing(error)));
        assertFalse(showing(activity.getString(R.string.loading)));
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Matches only dialogs that are still showing; String.valueOf turns a null message into
     * "null", so a dialog without a message never matches.
     */
    private static boolean showing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the next activity MainActivity recorded as started, or null if the click started
     * none.
     */
    private Intent tapIssue(int row) {
        grid.getChildAt(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The wait is given both the adapter's issue and the two-row check, so the rows are read only
     * after the issue has been bound to the adapter.
     */
    private static RecyclerView awaitArticles(ArticleListViewActivity activity) {
        RecyclerView list = activity.findViewById(R.id.current_issue_recyclerview);
        assertTrue(AppDriver.idleUntil(() -> ((CurrentIssueAdapter) list.getAdapter()).issue, () -> list.getChildCount() == 2));
        return list;
    }
}
