/*
 * Tests the settings tab of MainActivity against a StubServer. Setup waits until the current issue
 * list holds more than one item and no dialog is showing, so start-up loading has finished before
 * any test taps. The row helpers scroll SettingsFragment to a preference key, find the visible row
 * whose text starts with that preference's title, and click it, then drain the main looper so its
 * dialog or started activity is ready. The tests cover the language picker and its effect on the
 * push token and on other tabs' requests, cache clearing, the markdown pages in LicensesActivity,
 * and the version row.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenverel.dialogue.models.Language;
import com.fenverel.dialogue.server.StubServer;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.feras.mdv.MarkdownView;

/**
 * Every test builds its own server and MainActivity, and tearDown stops the server, so tests share
 * no state through them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        server = AppDriver.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The current issue list belongs to the first tab; an adapter with more than one item
        // shows that the start-up fetch has been answered.
        RecyclerView list = activity.findViewById(R.id.current_issue_recyclerview);
        assertTrue(AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1
                && noDialogShowing()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Also true when no dialog was ever shown.
     */
    private static boolean noDialogShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) return false;
        }
        return true;
    }

    /**
     * The settings fragment is added only after the tab click has been processed, so the wait
     * checks the fragment, its list and at least one row before the list is returned.
     */
    private RecyclerView openSettings() {
        activity.findViewById(R.id.tab_settings).performClick();
        assertTrue(AppDriver.idleUntil(() -> settings() != null && settings().getListView() != null
                && settings().getListView().getChildCount() > 0));
        return settings().getListView();
    }

    /**
     * Returns null until the fragment tagged "4" has been added; openSettings waits for that.
     */
    private SettingsFragment settings() {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("4");
    }

    /** Scrolls the preference into view and returns the index of its row among the list's children. */
    private int rowIndex(RecyclerView list, String key) {
        // A RecyclerView has children only for rows on screen, so the preference must be scrolled
        // into view, and the looper idled to lay it out, before rows are read.
        settings().scrollToPreference(key);
        shadowOf(Looper.getMainLooper()).idle();
        String title = settings().findPreference(key).getTitle().toString();
        List<String> rows = AppDriver.rows(list);
        // Prefix match: "Language | English |" starts with the title "Language". If one title is a
        // prefix of another, the earlier row wins.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(title)) return i;
        }
        throw new AssertionError("No row " + title + " in " + rows);
    }

    private String row(RecyclerView list, String key) {
        int index = rowIndex(list, key);
        // The rows are read again, with no idle in between, so the index from rowIndex still
        // points at the same child.
        return AppDriver.rows(list).get(index);
    }

    private void tapRow(RecyclerView list, String key) {
        // The index from AppDriver.rows is used as a child index, which relies on rows listing the
        // list's children in order.
        list.getChildAt(rowIndex(list, key)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the last request to apiPath carried the given language and no dialog is open, so
     * the tab's load has been answered.
     */
    private void showTabAndWait(int tabId, String apiPath, String language) {
        activity.findViewById(tabId).performClick();
        assertTrue(AppDriver.idleUntil(() -> language.equals(server.lastRequest(apiPath).get("language"))
                && noDialogShowing()));
    }

    @Test
    public void languageListComesFromDatabaseAndChangeReregistersTokenAndFlagsTabs() {
        // Both tabs load once in English first, so the language change has to make them reload
        // rather than just load late.
        showTabAndWait(R.id.tab_issue_library, "/api/issues", "en");
        showTabAndWait(R.id.tab_archive, "/api/index", "en");
        String token = FirebaseInstanceId.getInstance().getToken();
        // The push token must first be registered with the server under "en"; the change later has
        // to register it again under "es".
        assertTrue(AppDriver.idleUntil(() -> "en".equals(server.tokens().get(token))));

        RecyclerView list = openSettings();
        assertEquals("Language | English |", row(list, "language_preference"));
        tapRow(list, "language_preference");
        // The latest dialog is the language picker that the tap on the language row opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) offered.add(choices.getAdapter().getItem(i).toString());
        List<String> stored = new ArrayList<>();
        for (Language language : Language.load(activity)) stored.add(language.name);
        // The offered names must equal Language.load in the same order, which shows the choices
        // come from the database.
        assertEquals(stored, offered);
        assertTrue(offered.contains("Español"));

        int es = offered.indexOf("Español");
        // The item view comes from the dialog's own adapter at index es and is passed with
        // position and id both es, as a real tap would.
        choices.performItemClick(choices.getAdapter().getView(es, null, choices), es, es);
        // Picking Spanish must register the token again, now with "es"; the dialog closes and the
        // row summary shows the new name.
        assertTrue(AppDriver.idleUntil(() -> "es".equals(server.tokens().get(token))));
        assertFalse(dialog.isShowing());
        assertEquals("Language | Español |", row(list, "language_preference"));

        // Each flagged tab reloads in the new language on its next resume.
        showTabAndWait(R.id.tab_current_issue, "/api/current-issue", "es");
        // The library and archive tabs loaded in English earlier, so "es" here shows they reload
        // after the change.
        showTabAndWait(R.id.tab_issue_library, "/api/issues", "es");
        showTabAndWait(R.id.tab_archive, "/api/index", "es");
    }

    @Test
    public void clearCacheAsksAndKeepsOnlyLib() throws IOException {
        File cache = activity.getCacheDir();
        File lib = new File(cache, "lib/keep.so");
        File pdf = new File(cache, "sample.pdf");
        File nested = new File(cache, "images/a/b.png");
        for (File f : new File[] {lib, pdf, nested}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[] {1, 2, 3});
        }
        RecyclerView list = openSettings();

        tapRow(list, "cache-clear-preference");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_check_message), shadowOf(dialog).getMessage().toString());
        // Cancelling must close the dialog and leave all three files in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(lib.isFile() && pdf.isFile() && nested.isFile());

        tapRow(list, "cache-clear-preference");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, only the lib folder may remain: the root file and the whole images
        // tree, folders included, are removed.
        assertEquals(Arrays.asList("lib"), Arrays.asList(cache.list()));
        assertTrue(lib.isFile());
    }

    @Test
    public void aboutGuidelinesAndLicencesOpenRenderedMarkdown() {
        RecyclerView list = openSettings();
        // keys and cases run in parallel: keys[k] goes with cases[k], which holds the page title
        // string id and the raw markdown resource id.
        String[] keys = {"about-dialogue", "submission-guidelines", "open-source-libraries"};
        int[][] cases = {{R.string.about, R.raw.about}, {R.string.submission_guidelines, R.raw.submission_guidelines},
                {R.string.open_source_libraries, R.raw.open_source_libs}};
        for (int k = 0; k < keys.length; k++) {
            int[] c = cases[k];
            tapRow(list, keys[k]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(LicensesActivity.class.getName(), started.getComponent().getClassName());
            // The raw resource id travels as the "resource" extra; 0 is the default when the extra
            // is missing.
            assertEquals(c[1], started.getIntExtra("resource", 0));

            // Each page is built from the captured intent, because the tap only records the start.
            LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class, started).setup().get();
            String title = activity.getString(c[0]);
            assertEquals(title, licences.getSupportActionBar().getTitle());
            MarkdownView view = licences.findViewById(R.id.markdownView);
            // The last HTML loaded must begin with the title as an h1, contain a list item and
            // contain no raw "# ", which shows the markdown was rendered.
            String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.startsWith("<h1>" + title + "</h1>"));
            assertTrue(html, html.contains("<li>") && !html.contains("# "));
        }
    }

    @Test
    public void versionShowsLabelAndBuild() {
        // The row shows the app name, a line break, then the version, build number and mode, in
        // the row format of AppDriver.rows.
        assertEquals("Dialogue\n1.2.7 (Build 20) (Mode: Release) |", row(openSettings(), "version"));
    }
}
