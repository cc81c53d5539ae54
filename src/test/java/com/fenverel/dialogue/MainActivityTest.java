/*
 * Tests for the start of MainActivity, run against the stub server. They check that it opens on
 * the current issue, switches among four more tabs with their fragments and titles, and keeps
 * working after a turn to landscape. They also check that it makes no requests when destroyed
 * before the tabs load, and that a first start stores English, installs web assets and registers
 * the push token once. Fragments are found by tags holding their tab index.
 */
package com.fenverel.dialogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The app's start: the first tab with the current issue, the four other tabs, language, assets, push token. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsOnTheCurrentIssueAndSwitchesTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.current_issue_recyclerview);
        // The current issue loads in the background, so the test waits for the header and two
        // article rows.
        assertTrue(AppDriver.idleUntil(() -> list.getChildCount() == 3));
        List<String> rows = AppDriver.rows(list);
        assertTrue(rows.get(1), rows.get(1).startsWith("Reading Genesis Today"));
        assertTrue(rows.get(2), rows.get(2).startsWith("Is Technology Neutral?"));
        assertEquals("Current Issue", activity.getSupportActionBar().getTitle().toString());

        // Parallel arrays: tab i opens the fragment class kinds[i], tagged i+1, with title
        // titles[i].
        int[] tabs = {R.id.tab_issue_library, R.id.tab_archive, R.id.tab_search, R.id.tab_settings};
        Class<?>[] kinds = {RecentIssuesFragment.class, ArchiveFragment.class, TextSearchFragment.class,
                SettingsFragment.class};
        String[] titles = {"Issue Library", "Archive", "Full Text Search", "Settings"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // The condition is always true; the call only lets pending main-thread work run, and
            // its result is ignored.
            AppDriver.idleUntil(() -> true);
            // Each tab's fragment is tagged with its index as a string, with the current issue as
            // "0".
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(i + 1));
            assertTrue(kinds[i].isInstance(shown));
            assertTrue(shown.isVisible());
            assertEquals(i + 1, activity.getCurrentTab());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
        }
        activity.findViewById(R.id.tab_current_issue).performClick();
        AppDriver.idleUntil(() -> true);
        // Switching back shows fragment "0" and only hides "1", so the library fragment stays
        // attached.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("0").isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("1").isHidden());
    }

    @Test
    public void turningThePhoneKeepsTheTabsWorking() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.tab_issue_library).performClick();
        RecyclerView grid = activity.findViewById(R.id.recent_issues_recyclerview);
        assertTrue(AppDriver.idleUntil(() -> grid.getChildCount() == 2));

        // Copies the current configuration and swaps its width and height in dp to describe the
        // turned screen.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        // The old width is read from the resources' configuration because landscape's width has
        // already been overwritten.
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        AppDriver.idleUntil(() -> true);

        // The same instance means the activity handles the change itself rather than being
        // recreated, so the grid view stays and keeps its two items.
        assertSame(activity, controller.get());
        assertTrue(grid.isShown());
        assertEquals(2, grid.getChildCount());
        assertEquals("Issue Library", activity.getSupportActionBar().getTitle().toString());
        activity.findViewById(R.id.tab_current_issue).performClick();
        RecyclerView list = activity.findViewById(R.id.current_issue_recyclerview);
        assertTrue(AppDriver.idleUntil(() -> list.isShown() && list.getChildCount() == 3));
        assertEquals("Current Issue", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void leavingWhileTheTabsWaitToLoadLoadsNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.tab_issue_library).performClick();
        controller.pause().stop().destroy(); // within the 250 ms the two tabs wait before loading
        // One second of looper time is well past the wait, so any load still scheduled would have
        // run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An empty map means the server never received that request.
        assertTrue(server.lastRequest("/api/current-issue").isEmpty());
        assertTrue(server.lastRequest("/api/issues").isEmpty());
    }

    @Test
    public void firstStartSetsTheLanguageInstallsAssetsAndRegistersTheToken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first start stores English as the language preference.
        assertEquals("English", DialogueUtils.getPreferences(activity)
                .getString(AppPaths.getLanguagePreferenceKey(), null));
        // All seven web assets must exist in the data directory and be non-empty.
        for (String name : new String[]{"dialogue.css", "dialogue.js", "fonts.css", "normalize.css", "jquery.js",
                "picturefill.js", "mutation.js"}) {
            assertTrue(name, new File(AppPaths.getDataDirectory(activity), name).length() > 0);
        }
        // Exactly one token is registered, and its language is en.
        assertTrue(AppDriver.idleUntil(() -> server.tokens().size() == 1));
        assertEquals("en", server.tokens().values().iterator().next());
    }
}
