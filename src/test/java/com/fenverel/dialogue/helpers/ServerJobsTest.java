package com.fenverel.dialogue.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.fenverel.dialogue.AppDriver;
import com.fenverel.dialogue.listeners.ResultsListener;
import com.fenverel.dialogue.listeners.SearchListener;
import com.fenverel.dialogue.models.DialogueDatabase;
import com.fenverel.dialogue.models.SearchResult;
import com.fenverel.dialogue.server.StubServer;

import io.requery.android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The archive sync, the full-text search request and push registration against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the fetcher's final signal and any error (see GAPS C.3 for what the names mean). */
    private static class SyncListener implements SearchListener {
        boolean finished;
        String error;

        @Override public void onSearchStarted() { }
        @Override public void onSearchCompleted() { }
        @Override public void onSearchCancelled() { finished = true; }
        @Override public void onSearchError(Exception e) { error = String.valueOf(e); }
        @Override public void onRangeChanged(int start, int n) { }
        @Override public void onQueryChanged(String status) { error = status; }
    }

    private void sync() {
        SyncListener listener = new SyncListener();
        new ArticleFetcher(listener).fetch(context);
        assertTrue(AppDriver.idleUntil(() -> listener.finished || listener.error != null));
        assertEquals(null, listener.error);
    }

    private long count(String sql, String... args) {
        SQLiteDatabase db = new DialogueDatabase(context).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void syncWritesTheServersChangesAndAsksSinceTheStoredDate() {
        assertEquals(1, count("SELECT COUNT(*) FROM Articles WHERE Uuid = ?", "17"));
        sync();
        assertEquals("2016-11-19 10:02:00", server.lastRequest("/api/index").get("since"));
        assertEquals(3, count("SELECT COUNT(*) FROM Articles WHERE Uuid IN ('5001', '5002', '5005')"));
        assertEquals(0, count("SELECT COUNT(*) FROM Articles WHERE Uuid = ?", "17"));
        assertEquals(0, count("SELECT COUNT(*) FROM Articles WHERE Uuid = ?", "5006"));
        assertEquals(1, count("SELECT COUNT(*) FROM Issues WHERE ServerIssueID = 103 AND Year = 2018"));
        assertEquals(1, count("SELECT COUNT(*) FROM Authors WHERE Name = ?", "Mark Lee & Sara Kim"));

        SQLiteDatabase db = new DialogueDatabase(context).getReadableDatabase();
        String pulled;
        try (Cursor c = db.rawQuery("SELECT DatePulled FROM DataLastPulled WHERE Language = 'en'", null)) {
            assertTrue(c.moveToFirst());
            pulled = c.getString(0);
        }
        sync();
        assertEquals(pulled, server.lastRequest("/api/index").get("since"));
    }

    @Test
    public void syncReportsTheServersError() {
        server.failWith(500);
        SyncListener listener = new SyncListener();
        new ArticleFetcher(listener).fetch(context);
        assertTrue(AppDriver.idleUntil(() -> listener.error != null));
        assertFalse(listener.finished);
    }

    @Test
    public void searchReturnsTheArticleWhoseTextHasTheWord() {
        sync();
        List<SearchResult> found = new ArrayList<>();
        new ArticleSearcher(new ResultsListener() {
            @Override public void onResultsLoaded(ArrayList<SearchResult> results) { found.addAll(results); }
            @Override public void onResultsError(Exception e) { }
            @Override public void onResultsMessage(String message) { }
        }).search("Lighthouse", context);
        assertTrue(AppDriver.idleUntil(() -> !found.isEmpty()));
        assertEquals(1, found.size());
        assertEquals("5003", found.get(0).Uuid);
        assertNotNull(found.get(0).article);
        assertEquals("Lighthouse", server.lastRequest("/api/search").get("search-terms"));
    }

    @Test
    public void registrationIsKeptByTheServerAndRetriedAfterAnError() throws Exception {
        server.failWith(503);
        new FirebaseInstanceIDService().registerToken("token-1", context);
        assertTrue(AppDriver.idleUntil(() -> !server.lastRequest("/api/push-register").isEmpty()));
        assertTrue(server.tokens().isEmpty());

        server.failWith(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(AppDriver.idleUntil(() -> server.tokens().containsKey("token-1")));
        assertEquals("en", server.tokens().get("token-1"));
    }
}
