/*
 * Tests drive the archive tab through the ArchiveScreen rule, tap the buttons on the row of
 * article 5004 and run the main looper until that row reaches DOWNLOAD_COMPLETE or NOT_DOWNLOADED.
 * A recorder registered on the ArticleDownloadManager singleton logs the row's state at each
 * download report into seen, and it is removed after each test. The first test then checks the
 * saved HTML, its image files and the database columns. The second repeats download and delete in
 * title sort after a search, once with the download button and once with the swiped delete button.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.listeners.ArticleDownloadListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.ArticleDownloadViewState;
import com.fenverel.dialogue.views.ArticleViewHolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Downloading and deleting an article with images from the archive tab's rows. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveDownloadTest {
    private static final ArticleDownloadViewState COMPLETE = ArticleDownloadViewState.DOWNLOAD_COMPLETE;

    /**
     * Before each test the rule starts the stub server and MainActivity; afterwards it destroys
     * the activity and stops the server. screen.server, screen.activity and screen.row come from
     * it.
     */
    @Rule
    public final ArchiveScreen screen = new ArchiveScreen();

    /** Row states of article 5004, and "progress/bar max", as each download report reaches the row. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Errors and failures are logged as plain text without reading the row, so they still appear
     * in seen, which the first test uses as its assertion message.
     */
    private final ArticleDownloadListener recorder = new ArticleDownloadListener() {
        // Adds nothing when 5004 is not bound to any row on screen, since row returns null then.
        private void note(String extra) {
            ArticleViewHolder h = screen.row("5004");
            if (h != null) seen.add(h.getDownloadState() + extra);
        }
        @Override public void onDownloadSuccess(Article a) { note(""); }
        // Logs the state, the reported progress and the bar's max, for example "DOWNLOADING_IMAGES
        // 500/1000".
        @Override public void onDownloadProgress(Article a, int p) { note(" " + p + "/" + screen.row("5004").progressBar.getMax()); }
        @Override public boolean onDownloadError(Article a, String e) { seen.add("error " + e); return false; }
        @Override public void onDownloadFailed(Article a) { seen.add("failed"); }
        @Override public void onArticleDeleted(Article a) { note(""); }
    };

    /**
     * The manager is one instance shared by every test in the process, so the recorder is removed
     * or later tests would still feed it.
     */
    @After
    public void removeRecorder() {
        ArticleDownloadManager.getInstance().removeListener(recorder);
    }

    @Test
    public void downloadWritesHtmlAndImagesThenTheButtonDeletesIt() throws Exception {
        screen.open();
        ArticleDownloadManager.getInstance().addListener(recorder); // after the tab's, to see the row it updated
        // On a row that is not downloaded the tap starts a download; the state is read before the
        // looper has run any background result.
        screen.row("5004").downloadButton.performClick();
        assertEquals(ArticleDownloadViewState.STARTING_DOWNLOAD, screen.row("5004").getDownloadState());
        // idleUntil advances the looper in 50 ms steps for up to about 20 s while the download
        // runs.
        assertTrue(AppDriver.idleUntil(() -> screen.row("5004").getDownloadState() == COMPLETE));
        // The first logged state must be DOWNLOADING_IMAGES and a completion must appear later;
        // seen is the message, so a failure prints the whole sequence.
        assertTrue(seen.toString(), seen.get(0).startsWith("DOWNLOADING_IMAGES") && seen.contains("DOWNLOAD_COMPLETE"));
        for (String e : seen) { // progress comes in tenths of a percent, on bars of max 1000
            // Splitting on a space or a slash turns "DOWNLOADING_IMAGES 500/1000" into
            // [DOWNLOADING_IMAGES, 500, 1000]; element 1 is the progress, which must not pass
            // 1000.
            if (e.contains("/")) assertTrue(e, e.endsWith("/1000") && Integer.parseInt(e.split("[ /]")[1]) <= 1000);
        }
        assertEquals("5004", screen.server.lastRequest("/api/article").get("id"));

        // Saved articles are files named by Uuid under files/articles, with their images in the
        // graphics folder beside them.
        File articles = new File(screen.activity.getFilesDir(), "articles");
        String html = new String(Files.readAllBytes(new File(articles, "5004").toPath()), "UTF-8");
        // Image sources must point at local files named graphics/5004- plus 64 hex digits and
        // .png, and no remote /images/ path may remain in the HTML.
        Matcher img = Pattern.compile("src=\"(graphics/5004-[0-9a-f]{64}\\.png)\"").matcher(html);
        assertTrue(html, img.find() && !html.contains("/images/"));
        // group(1) is read only after find() succeeded in the assertion just above, so the matched
        // path is set.
        assertTrue(new File(articles, img.group(1)).length() > 0);
        assertEquals(3, new File(articles, "graphics").list().length); // the body image and both headers
        assertEquals("5004", screen.db("SELECT SavedPath FROM Articles WHERE Uuid = '5004'"));
        assertEquals("0", screen.db("SELECT DownloadNeedsUpdate FROM Articles WHERE Uuid = '5004'"));

        // A tap on a row whose download is complete deletes the article instead of downloading it
        // again.
        screen.row("5004").downloadButton.performClick();
        // rows() waits until the list has no pending layout, so the rebound row shows the state
        // after deletion.
        screen.rows();
        assertEquals(ArticleDownloadViewState.NOT_DOWNLOADED, screen.row("5004").getDownloadState());
        assertFalse(new File(articles, "5004").exists());
        assertEquals("", screen.db("SELECT SavedPath FROM Articles WHERE Uuid = '5004'"));
    }

    @Test
    public void inTitleSortTheButtonAndTheSwipedDeleteButtonDeleteADownloadedArticle() {
        screen.open();
        screen.choose(R.id.action_sort, "By title");
        screen.search("reading genesis");
        File saved = new File(screen.activity.getFilesDir(), "articles/5004");
        // The first pass deletes with the download button, the second by swiping the row open and
        // tapping its delete button.
        for (boolean swipe : new boolean[] {false, true}) {
            screen.row("5004").downloadButton.performClick();
            assertTrue(AppDriver.idleUntil(() -> screen.row("5004").getDownloadState() == COMPLETE));
            assertTrue(saved.exists());
            // The holder is kept so its article can still be passed to getDownloadStatus after the
            // row is rebound.
            ArticleViewHolder h = screen.row("5004");
            if (swipe) {
                swipeLeft(h.swipeLayout);
                h.deleteButton.performClick();
            } else {
                h.downloadButton.performClick();
            }
            screen.rows();
            assertEquals(ArticleDownloadViewState.NOT_DOWNLOADED, screen.row("5004").getDownloadState());
            assertNull(ArticleDownloadManager.getInstance().getDownloadStatus(h.article));
            assertFalse(saved.exists());
        }
    }

    /**
     * Drags from 10 px inside the right edge 200 px to the left, at mid-height, in four touch
     * events.
     */
    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f, x = row.getWidth() - 10;
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x - 40},
                {MotionEvent.ACTION_MOVE, x - 200}, {MotionEvent.ACTION_UP, x - 200}}) {
            // Arguments are evaluated left to right, so each event gets the old t as down time and
            // t plus 20 as event time: 20, 40, 60 and 80 ms after the start. The action code is
            // stored as a float and cast back to int.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, (int) step[0], step[1], y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the opening slide
    }
}
