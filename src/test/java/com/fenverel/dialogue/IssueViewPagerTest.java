/*
 * Tests for the PDF issue viewer, run against the stub server and the app's cache directory. A PDF
 * already in the cache is shown at once in the basic pager with no dialog. Otherwise the viewer
 * downloads it under a determinate progress dialog, stores it in the cache and shows it in the
 * other pager. The tests also cover cancelling, being offline, a failed download, a missing url
 * and recreation from saved state. setUp reads sample.pdf from the test resources so tests can
 * prefill the cache and compare downloaded bytes.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import es.voghdev.pdfviewpager.library.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class IssueViewPagerTest {

    /**
     * Passed as the "title" extra, and expected as the action bar title.
     */
    private static final String TITLE = "Vol. 12, No. 3 (2018)";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String url;
    private byte[] pdf;

    @Before
    public void setUp() throws IOException {
        server = AppDriver.startServer();
        url = server.baseUrl() + "/pdf/sample.pdf";
        // The same sample.pdf bytes that a successful download must leave in the cache.
        try (InputStream in = StubServer.class.getResourceAsStream("/content/pdf/sample.pdf")) {
            pdf = in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent the archive's issue header starts. */
    private Intent intent(String pdfUrl) {
        // Carries the PDF URL in "url" and the title in "title".
        return new Intent(app, IssueViewPager.class).putExtra("url", pdfUrl).putExtra("title", TITLE);
    }

    private File cached(String pdfUrl) {
        // The cache file is named by FileUtil.extractFileNameFromURL, so sample.pdf lives directly
        // in the cache directory.
        return new File(app.getCacheDir(), FileUtil.extractFileNameFromURL(pdfUrl));
    }

    private static ProgressBar progressBar(View view) {
        // Depth-first search for the first ProgressBar in the tree, or null if there is none.
        if (view instanceof ProgressBar) return (ProgressBar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar found = progressBar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void cachedPdfIsShownAtOnce() throws IOException {
        // Writing the file before the activity starts makes it take the cached path without any
        // download.
        Files.write(cached(url).toPath(), pdf);
        IssueViewPager activity = Robolectric.buildActivity(IssueViewPager.class, intent(url)).setup().get();

        ViewPager pages = activity.findViewById(R.id.pdf_view_pager_basic);
        assertEquals(View.VISIBLE, pages.getVisibility());
        // With a cached file the basic pager is shown and the download pager is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_view_pager).getVisibility());
        // sample.pdf has two pages; the first is drawn with its text, so not all of it is white.
        assertEquals(2, pages.getAdapter().getCount());
        // Idles so the first page's image has been set before its pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap first = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        // One int per pixel, width times height; getPixels reads whole rows with the width as the
        // stride.
        int[] pixels = new int[first.getWidth() * first.getHeight()];
        first.getPixels(pixels, 0, first.getWidth(), 0, 0, first.getWidth(), first.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel != Color.WHITE));
        // The cached path opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(TITLE, activity.getSupportActionBar().getTitle());
    }

    @Test
    public void uncachedPdfIsDownloadedWithProgressThenShown() throws IOException {
        IssueViewPager activity = Robolectric.buildActivity(IssueViewPager.class, intent(url)).setup().get();
        // The first dialog shown is the download progress, and it shows a count rather than an
        // indeterminate spinner.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.downloading_issue_pdf), shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.isIndeterminateProgress());
        ProgressBar bar = progressBar(dialog.getWindow().getDecorView());

        ViewPager pages = activity.findViewById(R.id.pdf_view_pager);
        assertTrue(AppDriver.idleUntil(() -> pages.getAdapter() != null));
        // Max and progress both equal the file's byte count, so the bar counts bytes and ends
        // full.
        assertEquals(pdf.length, bar.getMax());
        assertEquals(pdf.length, bar.getProgress());
        assertFalse(dialog.isShowing());
        assertArrayEquals(pdf, Files.readAllBytes(cached(url).toPath()));
        // A successful download keeps the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancellingTheDownloadClosesTheScreen() throws IOException {
        // A server that has not answered yet, so the dialog is cancelled while the download runs.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String slowUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/pdf/sample.pdf";
            IssueViewPager activity = Robolectric.buildActivity(IssueViewPager.class, intent(slowUrl)).setup().get();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Cancelling the progress dialog must make the activity finish.
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void offlineShowsErrorAndClosingItClosesTheScreen() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the viewer treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        IssueViewPager activity = Robolectric.buildActivity(IssueViewPager.class, intent(url)).setup().get();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_offline), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Only the positive button of the offline dialog closes the screen, and no cache file is
        // written.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(cached(url).exists());
    }

    @Test
    public void failedDownloadShowsErrorAndCloses() {
        String missing = server.baseUrl() + "/pdf/missing.pdf";
        IssueViewPager activity = Robolectric.buildActivity(IssueViewPager.class, intent(missing)).setup().get();
        assertTrue(AppDriver.idleUntil(activity::isFinishing));
        // Exactly two dialogs: the progress dialog, then the error dialog, which stays showing
        // while the activity finishes.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.download_issue_error), shadowOf(error).getMessage().toString());
        // A failed download leaves no file in the cache.
        assertFalse(cached(missing).exists());
    }

    @Test
    public void withoutUrlTheScreenClosesAtOnce() {
        // No "url" extra is given, so the activity finishes during setup without showing any
        // dialog.
        Intent noUrl = new Intent(app, IssueViewPager.class).putExtra("title", TITLE);
        IssueViewPager activity = Robolectric.buildActivity(IssueViewPager.class, noUrl).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void urlAndTitleSurviveRecreation() throws IOException {
        Files.write(cached(url).toPath(), pdf);
        ActivityController<IssueViewPager> first = Robolectric.buildActivity(IssueViewPager.class, intent(url)).setup();
        Bundle saved = new Bundle();
        // Captures what the first activity saves, so the second can be set up from that bundle.
        first.saveInstanceState(saved);

        // The recreated screen gets no extras: the saved state alone must bring url and title back.
        IssueViewPager again = Robolectric.buildActivity(IssueViewPager.class,
                new Intent(app, IssueViewPager.class)).setup(saved).get();
        assertFalse(again.isFinishing());
        // mUrl is read directly to check the URL came back from the bundle.
        assertEquals(url, again.mUrl);
        assertEquals(TITLE, again.getSupportActionBar().getTitle());
        // The basic pager has an adapter because the restored URL points to the cached file.
        assertNotNull(((ViewPager) again.findViewById(R.id.pdf_view_pager_basic)).getAdapter());
    }
}
