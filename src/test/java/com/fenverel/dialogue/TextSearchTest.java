/*
 * Tests full-text search in tab 3 of MainActivity against a StubServer. Setup syncs the archive
 * until the database holds the five articles 5001 to 5005 and the sync dialog has closed, then
 * takes the toolbar's SearchView and the TextSearchFragment list. submit enters a query and checks
 * that a new "searching" dialog appears at once; rowsAfter waits for that dialog to close and the
 * layout to settle before reading rows. Tests cover the result rows and the search-terms
 * parameter, keyboard hiding, opening a result, download and delete, errors from a stopped server
 * and a 503 reply, and a cancelled search.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.models.DialogueDatabase;
import com.fenverel.dialogue.server.StubServer;
import com.fenverel.dialogue.views.ArticleItemHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Tab 3: full-text search against the server stand-in, after the archive has synced. */
@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    /**
     * One test replaces server with a newly started one, so stopServer always stops the current
     * one.
     */
    private StubServer server;
    private MainActivity activity;
    private RecyclerView list;
    private SearchView searchView;

    @Before
    public void openSearchTabAfterSync() throws Exception {
        server = AppDriver.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_archive).performClick();
        // Both conditions are needed: the count shows the sync has been stored, and a dismissed
        // latest dialog shows that the sync's dialog has closed.
        assertTrue("archive synced", AppDriver.idleUntil(() -> localArticles() == 5
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));

        activity.findViewById(R.id.tab_search).performClick();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(AppDriver.idleUntil(() -> toolbar.getMenu().findItem(R.id.full_text_search) != null));
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.full_text_search).getActionView();
        // "3" is the tag of the search tab's fragment; its list is cached so the helpers can read
        // results.
        TextSearchFragment fragment = (TextSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("3");
        list = fragment.getView().findViewById(R.id.list);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Counts only the five synced uuids, so other articles in the database do not change the
     * result. try-with-resources closes the cursor and finally closes the database.
     */
    private int localArticles() {
        DialogueDatabase db = new DialogueDatabase(activity);
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM Articles WHERE Uuid IN ('5001','5002','5003','5004','5005')", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    /** Submits a query through the menu's SearchView; returns the "searching" dialog it showed. */
    private Dialog submit(String query) {
        // The dialog seen before the submit is kept so that assertNotSame can prove the submit
        // opened a new one synchronously.
        Dialog before = ShadowDialog.getLatestDialog();
        searchView.setQuery(query, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame("a dialog shows on submit", before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.searching), shadowOf((AlertDialog) dialog).getMessage().toString());
        return dialog;
    }

    private List<String> rowsAfter(Dialog searching) {
        // A closed searching dialog means the reply has been handled; waiting for no pending
        // layout then makes the rows show the new adapter data.
        assertTrue("search finished", AppDriver.idleUntil(() -> !searching.isShowing()));
        AppDriver.idleUntil(() -> !list.isLayoutRequested());
        return AppDriver.rows(list);
    }

    /**
     * Returns null if that adapter position is not laid out.
     */
    private ArticleItemHolder row(int position) {
        return (ArticleItemHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void searchListsLocalResultsReplacesThemAndHidesKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that hiding it after the search can be seen.
        imm.showSoftInput(searchView, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        List<String> rows = rowsAfter(submit("lighthouse"));
        assertEquals("lighthouse", server.lastRequest("/api/search").get("search-terms"));
        // One row, title then author: only uuid 5003 matches "lighthouse".
        assertEquals(List.of("Letters from the Coast | Tom Hale |"), rows);
        assertTrue("keyboard hidden", AppDriver.idleUntil(() -> !shadowOf(imm).isSoftInputVisible()));

        // A second search must replace the first results; the order of the two hits is not fixed,
        // so each is checked with contains.
        rows = rowsAfter(submit("readers"));
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.contains("Reading Genesis Today | Ana Ruiz |"));
        assertTrue(rows.toString(), rows.contains("Is Technology Neutral? | Grace Obi |"));
    }

    @Test
    public void tappingResultOpensArticle() {
        rowsAfter(submit("lighthouse"));
        row(0).selectView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("5003", ((Article) started.getParcelableExtra("article")).Uuid);
    }

    @Test
    public void downloadButtonDownloadsThenOpenAndDownloadButtonsDelete() {
        rowsAfter(submit("lighthouse"));
        // The download goes to files/articles/5003; whether that file exists is the sign of
        // download and delete.
        File file = new File(activity.getFilesDir(), "articles/5003");
        // Two rounds also show that a row whose download was deleted can be downloaded again.
        for (int round = 0; round < 2; round++) {
            row(0).downloadButton.performClick();
            // The state changes on click, before any idling, so it is read straight away.
            assertEquals(ArticleDownloadViewState.STARTING_DOWNLOAD, row(0).getDownloadState());
            assertTrue("downloaded", AppDriver.idleUntil(() -> file.isFile()
                    && row(0).getDownloadState() == ArticleDownloadViewState.DOWNLOAD_COMPLETE));

            // onResultDeleteRequested deletes: first through the delete button, then the download button of a complete row
            (round == 0 ? row(0).deleteButton : row(0).downloadButton).performClick();
            // Deleting is checked with no idle, so the file must be gone and the row reset by the
            // time the click returns.
            assertFalse(file.exists());
            assertEquals(ArticleDownloadViewState.NOT_DOWNLOADED, row(0).getDownloadState());
        }
    }

    @Test
    public void serverStoppedShowsErrorThenNewSearchWorks() throws Exception {
        // Stopping first makes the search request fail; a new showing dialog then has to replace
        // the searching one.
        server.stop();
        Dialog searching = submit("lighthouse");
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != searching
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(activity.getString(R.string.general_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(searching.isShowing());

        // The new server is stored in the field so that stopServer stops it, and the same query
        // must now succeed.
        server = AppDriver.startServer();
        assertEquals(List.of("Letters from the Coast | Tom Hale |"), rowsAfter(submit("lighthouse")));
    }

    @Test
    public void serverErrorReplyShowsErrorThenNewSearchWorks() {
        // Every reply now fails with status 503; the error dialog shows the status in its message.
        server.failWith(503);
        Dialog searching = submit("lighthouse");
        assertTrue("error shown", AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != searching
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Server error 503", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(searching.isShowing());

        // failWith(0) goes back to normal replies, and "lighthouse" must again give its one row.
        server.failWith(0);
        assertEquals(1, rowsAfter(submit("lighthouse")).size());
    }

    @Test
    public void cancelledSearchLetsANewSearchStart() {
        // Cancelling the searching dialog must drop that search's results.
        submit("lighthouse").cancel();
        int[] ticks = {0};
        // The condition becomes true only on its twenty-first check, so the app idles several
        // times and a late reply would have time to arrive and fill the list.
        AppDriver.idleUntil(() -> ++ticks[0] > 20);
        assertEquals("a cancelled search shows no rows", List.of(), AppDriver.rows(list));

        assertEquals(2, rowsAfter(submit("readers")).size());
    }
}
