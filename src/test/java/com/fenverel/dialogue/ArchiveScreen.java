package com.fenverel.dialogue;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fenverel.dialogue.models.DialogueDatabase;
import com.fenverel.dialogue.server.StubServer;
import com.fenverel.dialogue.views.ArticleViewHolder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Rule for the archive tests: starts the server stand-in and MainActivity, opens the archive tab
 * and works its list, menu and dialogs as a user does.
 */
public class ArchiveScreen extends ExternalResource {
    StubServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecyclerView list;

    @Override
    protected void before() throws Throwable {
        server = AppDriver.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Override
    protected void after() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Taps the archive tab and waits until its first sync (or failure) has rebuilt the list. */
    void open() {
        activity.findViewById(R.id.tab_archive).performClick();
        assertTrue(AppDriver.idleUntil(() -> (list = activity.findViewById(R.id.list)) != null && list.getChildCount() > 2
                && dialogs().stream().anyMatch(d -> text(d).equals(activity.getString(R.string.contacting_server)))
                && dialogs().stream().noneMatch(d -> d.isShowing() && d.isIndeterminateProgress())));
    }

    static List<MaterialDialog> dialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog)
                .map(d -> (MaterialDialog) d).collect(Collectors.toList());
    }

    static String text(MaterialDialog d) {
        return d.getContentView() == null ? "" : d.getContentView().getText().toString();
    }

    /** The texts of the rows on screen, once laid out. */
    List<String> rows() {
        AppDriver.idleUntil(() -> !list.isLayoutRequested());
        return AppDriver.rows(list).stream().map(r -> r.replaceAll(" \\|$", "")).collect(Collectors.toList());
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a menu item, then the named entry of the list dialog it opens (null: its negative button). */
    void choose(int itemId, String entry) {
        assertTrue(menu().performIdentifierAction(itemId, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (entry == null) {
            ((MaterialDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ListView items = find(dialog.getWindow().getDecorView(), ListView.class);
            int at = 0;
            while (!items.getAdapter().getItem(at).toString().equals(entry)) at++;
            items.performItemClick(null, at, at);
        }
        rows();
    }

    /** Types the query into the menu's SearchView and waits for the filter to publish its result. */
    void search(String query) {
        boolean[] published = {false};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { published[0] = true; }
        };
        list.getAdapter().registerAdapterDataObserver(observer);
        menu().findItem(R.id.search).expandActionView();
        ((SearchView) menu().findItem(R.id.search).getActionView()).setQuery(query, false);
        assertTrue(AppDriver.idleUntil(() -> published[0]));
        list.getAdapter().unregisterAdapterDataObserver(observer);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    ArticleViewHolder holder(int i) {
        return (ArticleViewHolder) list.getChildViewHolder(list.getChildAt(i));
    }

    /** The row on screen bound to the article with this id, or null. */
    ArticleViewHolder row(String uuid) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (holder(i).article != null && uuid.equals(holder(i).article.Uuid)) return holder(i);
        }
        return null;
    }

    /** The first column of the first row of a query on the app's database. */
    String db(String sql) {
        try (Cursor c = new DialogueDatabase(activity).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
