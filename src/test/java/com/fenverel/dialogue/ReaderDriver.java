package com.fenverel.dialogue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.fenverel.dialogue.helpers.ArticleFetcher;
import com.fenverel.dialogue.listeners.ArticleFetchListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.Issue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/** Shared steps of the article reader tests: sync the archive, load and open an article, drive its page. */
final class ReaderDriver {

    private ReaderDriver() {
    }

    /** Syncs the local database with the server stand-in through the app's ArticleFetcher, as ArchiveFragment does. */
    static void sync(Context context) {
        boolean[] done = {false};
        new ArticleFetcher(new ArticleFetchListener() {
            public void onDataDownloading() { }
            public void onFetchStarted() { }
            public void onFetchFinished() { done[0] = true; }
            public void onFetchError(Exception e) { throw new AssertionError(e); }
            public void onItemsProcessed(int start, int n) { }
            public void onFetchErrorMessage(String status) { throw new AssertionError(status); }
        }).fetch(context);
        assertTrue("sync", AppDriver.idleUntil(() -> done[0]));
    }

    static Article article(Context context, String uuid) {
        return Issue.loadAllIssueInfo(context, uuid).get(0).nonFilteredArticles.get(0);
    }

    /** Opens ArticleWebView with the article as MainActivity.onOpenArticle does; keeps the controller to destroy. */
    static ArticleWebView open(Context context, Article article, List<ActivityController<ArticleWebView>> opened) {
        Intent intent = new Intent(context, ArticleWebView.class).putExtra("article", article);
        ActivityController<ArticleWebView> controller = Robolectric.buildActivity(ArticleWebView.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.articleWebView));
    }

    /** The host's part: the page has loaded, so the WebView tells its client. */
    static void pageFinished(Activity activity) {
        WebView webView = activity.findViewById(R.id.articleWebView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    /** Taps an item of the bottom toolbar. */
    static void press(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar_bottom)).getMenu().performIdentifierAction(itemId, 0);
    }
}
