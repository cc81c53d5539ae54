/*
 * Tests work the archive tab through the ArchiveScreen rule against the stub server and compare
 * rows by their text. A row's text is its visible TextView texts joined with " | ": an issue
 * header is its title, an article row is title then authors. Each test calls screen.open, which
 * waits for the first sync or its failure, then uses the sort and filter menus, the search view or
 * row taps. It then checks rows, dialogs, started intents, the database or the parameters the
 * server received.
 */
package com.fenverel.dialogue;

import static com.fenverel.dialogue.ArchiveScreen.dialogs;
import static com.fenverel.dialogue.ArchiveScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.views.ArticleViewHolder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView.SectionedAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The archive tab (tab 2 of MainActivity): sync, sort, filters, taps and errors against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Expected row texts: three issue headers and three article rows in "title | authors" form.
     */
    private static final String TOP = "Volume 30, No. 2 (2018)", NEUTRAL = "Is Technology Neutral? | Grace Obi",
            GENESIS = "Reading Genesis Today | Ana Ruiz", MID = "Volume 29, No. 1 (2017)",
            JOURNEY = "A Teacher’s Journey | Mark Lee & Sara Kim";

    @Rule
    public final ArchiveScreen screen = new ArchiveScreen();

    @Test
    public void syncShowsProgressThenListsIssuesNewestFirstWithTheirArticles() {
        screen.open();
        // Texts of every MaterialDialog shown so far, in the order shown; the contacting,
        // downloading and updating dialogs must follow one another.
        List<String> shown = dialogs().stream().map(ArchiveScreen::text).collect(Collectors.toList());
        int contacting = shown.indexOf(screen.activity.getString(R.string.contacting_server));
        assertEquals(screen.activity.getString(R.string.downloading_article_data), shown.get(contacting + 1));
        // The dialog two places after the contacting one is the progress dialog whose bar is
        // checked below.
        MaterialDialog progress = dialogs().get(contacting + 2);
        assertEquals(screen.activity.getString(R.string.updating_article_data), text(progress));
        // 5 English articles, 1 deleted id, 2 languages and 3 English issues: all 11 done.
        ProgressBar bar = ArchiveScreen.find(progress.getWindow().getDecorView(), ProgressBar.class);
        // Max equal to progress and the dialog no longer showing means the update counted all 11
        // items and then closed.
        assertEquals(Arrays.asList(11, 11, false), Arrays.asList(bar.getMax(), bar.getProgress(), progress.isShowing()));

        // Issue headers come newest first, each followed by its own articles.
        assertEquals(Arrays.asList(TOP, NEUTRAL, GENESIS, MID, JOURNEY), screen.rows().subList(0, 5));
        // Position 2 is the second article under the 2018 header; the fast-scroll section of an
        // article in issue sort is its issue's year.
        assertEquals("2018", ((SectionedAdapter) screen.list.getAdapter()).getSectionName(2));
        // All five English articles are stored, while ids 17 and 5006 to 5008 from the same sync
        // are not.
        assertEquals("5", screen.db("SELECT COUNT(*) FROM Articles WHERE Uuid IN ('5001','5002','5003','5004','5005')"));
        assertEquals("0", screen.db("SELECT COUNT(*) FROM Articles WHERE Uuid IN ('17','5006','5007','5008')"));
        // The first index request asks for English articles and sends the initial since value.
        assertEquals("en", screen.server.lastRequest("/api/index").get("language"));
        assertEquals("2016-11-19 10:02:00", screen.server.lastRequest("/api/index").get("since"));

        // Pausing requests a refresh: the next resume syncs again, from the stored pull date.
        screen.controller.pause().resume();
        // Waits for an index request with a newer since value and for every dialog to be closed.
        assertTrue(AppDriver.idleUntil(() -> !screen.server.lastRequest("/api/index").get("since").startsWith("2016")
                && dialogs().stream().noneMatch(Dialog::isShowing)));
        assertEquals(Arrays.asList(TOP, NEUTRAL, GENESIS), screen.rows().subList(0, 3));
    }

    @Test
    public void sortByTitleThenAuthorGroupsArticlesUnderLetters() {
        screen.open();
        // For each sort, a compact row is a letter header and every article row after it must
        // start with that letter.
        for (String sort : new String[] {"By title", "By author"}) {
            screen.choose(R.id.action_sort, sort);
            String letter = null;
            for (int i = 0; i < screen.list.getChildCount(); i++) {
                ArticleViewHolder h = screen.holder(i);
                if (h.compact) {
                    letter = h.titleView.getText().toString();
                } else {
                    String key = sort.equals("By title") ? h.article.title : h.article.firstAuthorSortName();
                    // Straight and curly opening quotes are dropped before taking the first
                    // letter, so a title such as “Hope” Rises groups under H.
                    assertEquals(sort + ": " + key, letter, key.replaceAll("[\"“]", "").substring(0, 1).toUpperCase());
                }
                // Headers and articles alike must report the current letter as their fast-scroll
                // section name.
                assertEquals(letter, ((SectionedAdapter) screen.list.getAdapter()).getSectionName(h.getAdapterPosition()));
            }
            // The last header seen must be a single letter.
            assertEquals(1, letter.length());
        }
        // Going back to issue sort puts the newest issue on top again.
        screen.choose(R.id.action_sort, "By issue (newest first)");
        assertEquals(TOP, screen.rows().get(0));
    }

    @Test
    public void sectionFilterKeepsThatSectionAndClearFiltersRestoresAll() {
        screen.open();
        // Picks Open Forum in the section filter dialog; choose then waits for the list to lay
        // out.
        screen.choose(R.id.action_filter, "Open Forum");
        List<String> rows = screen.rows();
        assertEquals(Arrays.asList(TOP, NEUTRAL), rows.subList(0, 2));
        // An issue with no article in that section loses its header as well.
        assertFalse(rows.contains(MID));
        for (int i = 0; i < screen.list.getChildCount(); i++) {
            // Only article rows are checked, since compact rows are headers with no article
            // section.
            if (!screen.holder(i).compact) assertEquals("Open Forum", screen.holder(i).article.section.name);
        }
        // null taps the dialog's negative button, which clears the filter and brings every row
        // back.
        screen.choose(R.id.action_filter, null);
        assertEquals(Arrays.asList(TOP, NEUTRAL, GENESIS, MID), screen.rows().subList(0, 4));
    }

    @Test
    public void typingInTheSearchViewNarrowsIssuesAndArticles() {
        screen.open();
        // Unquoted words match titles regardless of case, and the matching issue header stays
        // above its article.
        screen.search("reading genesis");
        assertEquals(Arrays.asList(TOP, GENESIS), screen.rows());
        // A quoted phrase matches an author's name in order; the same names reversed match
        // nothing.
        screen.search("\"grace obi\"");
        assertEquals(Arrays.asList(TOP, NEUTRAL), screen.rows());
        screen.search("\"obi grace\"");
        assertEquals(Collections.emptyList(), screen.rows());
        // A year matches the issue, which keeps its header and every article under it.
        screen.search("2017");
        assertEquals(Arrays.asList(MID, JOURNEY, "Letters from the Coast | Tom Hale"), screen.rows());
    }

    @Test
    public void tappingAnArticleRowOpensItInArticleWebView() {
        screen.open();
        // Tapping a full row's surface starts ArticleWebView with the article as the parcelable
        // extra "article".
        screen.row("5004").surfaceView.performClick();
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ArticleWebView.class.getName(), started.getComponent().getClassName());
        assertEquals("5004", ((Article) started.getParcelableExtra("article")).Uuid);
    }

    @Test
    public void tappingAnIssueHeaderOpensItsPdfInIssueViewPager() {
        screen.open();
        // holder(0) is the top issue header; tapping its title opens the issue's PDF under the
        // server's base URL, with the issue title.
        screen.holder(0).titleView.performClick();
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(IssueViewPager.class.getName(), started.getComponent().getClassName());
        assertEquals(screen.server.baseUrl() + "/pdf/sample.pdf", started.getStringExtra("url"));
        assertEquals(TOP, started.getStringExtra("title"));
    }

    @Test
    public void aServerErrorShowsItsDialogAndTheListIsRebuiltFromTheDatabase() {
        // Set before open, so the tab's first sync already receives status 500.
        screen.server.failWith(500);
        screen.open();
        // The error dialog's text is built from the status code.
        assertTrue(dialogs().stream().anyMatch(d -> d.isShowing() && text(d).equals("Server error 500")));
        assertEquals("Volume 15, No. 3 (2003)", screen.rows().get(0)); // the newest seeded issue in English
    }
}
