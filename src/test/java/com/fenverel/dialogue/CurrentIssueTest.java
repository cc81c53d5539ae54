/*
 * Tests for the current issue tab, run against the stub server. setUp builds MainActivity, finds
 * the tab's list and refresh layout, and waits for three rows before any test runs. pullDown
 * drives a real drag gesture on the refresh layout, which pull-to-refresh and the failed-load test
 * both use; the page-menu test also switches to the recent issues tab.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenverel.dialogue.adapters.CurrentIssueAdapter;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.CurrentIssue;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The current issue tab: its rows, opening an article, pull to refresh, Facebook and a failed load. */
@RunWith(RobolectricTestRunner.class)
public class CurrentIssueTest {

    /**
     * A header row and two article rows, each row's texts joined with " |" by AppDriver.rows.
     */
    private static final List<String> ENGLISH_ROWS = Arrays.asList("Current Issue |",
            "Reading Genesis Today | Old words, new questions. |",
            "Is Technology Neutral? | Readers debate screens in school. |");

    private StubServer server;
    private MainActivity activity;
    private RecyclerView list;
    private SwipeRefreshLayout refresh;

    @Before
    public void startApp() throws Exception {
        server = AppDriver.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = activity.getTabProvider().getFragment(0).getView();
        list = tab.findViewById(R.id.current_issue_recyclerview);
        refresh = tab.findViewById(R.id.swipe_refresh_layout);
        // Every test starts with the issue fully loaded.
        assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 3));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listsTheCurrentIssueAndOpensATappedArticle() {
        assertEquals(ENGLISH_ROWS, AppDriver.rows(list));

        // Child 2 is the second article row; tapping it starts ArticleWebView with that Article in
        // the "article" extra.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("Is Technology Neutral?", ((Article) started.getParcelableExtra("article")).title);
    }

    @Test
    public void pullToRefreshLoadsTheIssueAgain() {
        // Keeps the adapter's issue object so a reload can be told apart from the same data.
        CurrentIssue shown = ((CurrentIssueAdapter) list.getAdapter()).issue;
        pullDown(refresh);

        assertTrue(AppDriver.idleUntil(() -> ((CurrentIssueAdapter) list.getAdapter()).issue, () -> !refresh.isRefreshing()));
        // A new CurrentIssue object shows the issue was loaded again; the rows stay the same
        // because the server returns the same content.
        assertNotSame(shown, ((CurrentIssueAdapter) list.getAdapter()).issue);
        assertEquals(ENGLISH_ROWS, AppDriver.rows(list));
    }

    @Test
    public void facebookItemOnBothIssueTabsOpensThePage() {
        // The menu item must start ACTION_VIEW on the URI from the string resource, from either
        // tab.
        Uri page = Uri.parse(activity.getString(R.string.facebook_page));
        shadowOf(activity).clickMenuItem(R.id.facebook);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(page, started.getData());

        activity.findViewById(R.id.tab_issue_library).performClick();
        // Idles the main looper so the tab switch, and the menu it brings, is in place before the
        // second click.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.facebook);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(page, started.getData());
    }

    @Test
    public void stoppedServerShowsTheErrorAndStopsTheSpinner() {
        // Stopped before the pull, so the refresh request fails.
        server.stop();
        pullDown(refresh);

        assertTrue(AppDriver.idleUntil(() -> !refresh.isRefreshing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.current_issue_download_error), shadowOf(dialog).getMessage().toString());
        // A failed refresh leaves the previously loaded rows in place.
        assertEquals(ENGLISH_ROWS, AppDriver.rows(list));
    }

    /**
     * Drags a finger down the list far enough for the refresh spinner to start, then ends the
     * spinner's move-in animation. That end is reported from a draw pass, which the host never
     * runs, so it is called here as the draw pass would.
     */
    static void pullDown(SwipeRefreshLayout view) {
        long t = SystemClock.uptimeMillis();
        // Drags down the horizontal centre of the view.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Sixteen moves from y=40 to y=640 in steps of 40, each stamped 40 ms per step after t,
        // ending 600 px below the first move.
        for (int y = 40; y <= 640; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at t+700 at the last position, y=640.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 640, 0));
        assertTrue(view.isRefreshing());
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "mCircleView"), "onAnimationEnd");
    }
}
