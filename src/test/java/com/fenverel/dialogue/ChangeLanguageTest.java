/*
 * Tests the change-language menu item from the current issue tab and the recent issues tab,
 * against the stub server. setUp builds MainActivity, takes the push token and waits until the
 * current issue shows its three rows and the server holds the token as English. Each test picks a
 * language by its label in the latest alert dialog. It then checks the stored preference, the
 * language registered for the token, the rows shown and the language sent with the /api/issues
 * request. Requests are compared by identity to tell whether a new one was made.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.server.StubServer;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The change-language item of the current issue and recent issues tabs. */
@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageTest {

    /**
     * After switching to Spanish the current issue shows a header and a single article, against
     * three rows in English; AppDriver.rows joins each row's texts with " |".
     */
    private static final List<String> SPANISH_ROWS = Arrays.asList("Current Issue |",
            "Leer el G\u00e9nesis hoy | Palabras antiguas, preguntas nuevas. |");

    private StubServer server;
    private MainActivity activity;
    private RecyclerView currentIssue;
    /**
     * The server's tokens map holds this token's registered language code.
     */
    private String token;

    @Before
    public void startApp() throws Exception {
        server = AppDriver.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        currentIssue = activity.getTabProvider().getFragment(0).getView().findViewById(R.id.current_issue_recyclerview);
        token = FirebaseInstanceId.getInstance().getToken();
        // Waiting for both the rows and the English registration means later changes can't be
        // mixed up with the initial load.
        assertTrue(AppDriver.idleUntil(() -> currentIssue.getChildCount() == 3 && "en".equals(server.tokens().get(token))));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void spanishOnTheCurrentIssueTabIsStoredRegisteredAndReloadsTheIssueTabs() {
        // The request map that filled the grid in English; a different map object later shows that
        // a new request was made.
        Map<String, String> englishIssues = showRecentIssues();
        activity.findViewById(R.id.tab_current_issue).performClick();
        // Idles the main looper so the tab switch is complete before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_item_change_lang);
        choose("Espa\u00f1ol");
        assertEquals("Espa\u00f1ol", storedLanguage());
        assertTrue(AppDriver.idleUntil(() -> "es".equals(server.tokens().get(token))
                && SPANISH_ROWS.equals(AppDriver.rows(currentIssue))));

        activity.findViewById(R.id.tab_issue_library).performClick();
        // Reference inequality, not equals: any new /api/issues request replaces the stored map,
        // even with the same parameters.
        assertTrue(AppDriver.idleUntil(() -> server.lastRequest("/api/issues") != englishIssues));
        assertEquals("es", server.lastRequest("/api/issues").get("language"));
    }

    @Test
    public void choosingTheCurrentLanguageChangesNothing() {
        Map<String, String> issuesRequest = showRecentIssues();
        Map<String, String> registration = server.lastRequest("/api/push-register");

        shadowOf(activity).clickMenuItem(R.id.menu_item_change_lang);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertTrue(items.containsAll(Arrays.asList("English", "Espa\u00f1ol", "Fran\u00e7ais", "Portugu\u00eas")));
        // The dialog opens with the current language already checked.
        assertEquals(items.indexOf("English"), dialog.getListView().getCheckedItemPosition());
        choose("English");
        // Waits a second of looper time so any delayed reload or registration would already have
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("English", storedLanguage());
        // The same dialog is still the latest, so no new dialog followed the choice.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The same map objects mean no new issues request and no new push registration were sent.
        assertSame(issuesRequest, server.lastRequest("/api/issues"));
        assertSame(registration, server.lastRequest("/api/push-register"));
    }

    @Test
    public void spanishOnTheRecentIssuesTabReloadsItAndMarksTheCurrentIssue() {
        showRecentIssues();
        shadowOf(activity).clickMenuItem(R.id.menu_item_change_lang);
        choose("Espa\u00f1ol");
        assertEquals("Espa\u00f1ol", storedLanguage());
        assertTrue(AppDriver.idleUntil(() -> "es".equals(server.lastRequest("/api/issues").get("language"))
                && "es".equals(server.tokens().get(token))));

        activity.findViewById(R.id.tab_current_issue).performClick();
        // The current issue tab must show the Spanish rows when the user returns to it.
        assertTrue(AppDriver.idleUntil(() -> SPANISH_ROWS.equals(AppDriver.rows(currentIssue))));
    }

    /** Opens the recent issues tab, waits for its grid and returns the request that filled it. */
    private Map<String, String> showRecentIssues() {
        activity.findViewById(R.id.tab_issue_library).performClick();
        assertTrue(AppDriver.idleUntil(() -> {
            // The fragment's view can still be null before the tab has been created, so it is
            // checked before the lookup.
            View tab = activity.getTabProvider().getFragment(1).getView();
            return tab != null && ((RecyclerView) tab.findViewById(R.id.recent_issues_recyclerview)).getChildCount() == 2;
        }));
        return server.lastRequest("/api/issues");
    }

    private String storedLanguage() {
        return DialogueUtils.getPreferences(activity).getString(AppPaths.getLanguagePreferenceKey(), null);
    }

    private static void choose(String language) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the item at the label's position in the dialog's items.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(language));
    }
}
