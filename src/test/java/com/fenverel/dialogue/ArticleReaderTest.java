/*
 * Robolectric tests for the article reader activity, run against a local stub server. They cover a
 * saved article rendered from local HTML, an online article loaded from the server, the
 * translation snippet, the bottom toolbar actions, and downloading then deleting an article. Each
 * test gets a fresh server and a reader sync in setUp. It opens activities through ReaderDriver,
 * which records their controllers in opened so tearDown can shut them down before stopping the
 * server. The helpers read icon resource ids, set the language preference, send touches and find a
 * list inside a dialog.
 */
package com.fenverel.dialogue;

import static com.fenverel.dialogue.ReaderDriver.pageFinished;
import static com.fenverel.dialogue.ReaderDriver.press;
import static com.fenverel.dialogue.ReaderDriver.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {

    /**
     * The Robolectric application is used for preferences, file paths and string lookups, so every
     * activity a test opens shares them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of every activity opened through open, so tearDown can take each one
     * through the end of its lifecycle.
     */
    private final List<ActivityController<ArticleWebView>> opened = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown stops; one test also stops it partway
        // through to make loads fail.
        server = AppDriver.startServer();
        // Called only once the server is running.
        ReaderDriver.sync(context);
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy in lifecycle order for each opened activity before the
        // server goes down, so no activity is still loading from it afterwards.
        for (ActivityController<ArticleWebView> c : opened) c.pause().stop().destroy();
        server.stop();
    }

    /**
     * Looks the article up again on every call, so state that changes during a test, such as
     * isDownloaded after a download, comes from a fresh object.
     */
    private Article article(String uuid) {
        return ReaderDriver.article(context, uuid);
    }

    private ArticleWebView open(Article article) {
        // Passing opened registers the new activity's controller for tearDown.
        return ReaderDriver.open(context, article, opened);
    }

    private static int iconOf(View button) {
        // Reads the resource id the button's drawable was created from, through its Robolectric
        // shadow, so icons can be compared with R.drawable constants.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private void setLanguage(String name) {
        // The value stays unset until this call; apply writes to disk later, but reads from the
        // same preferences see the new value at once.
        DialogueUtils.getPreferences(context).edit().putString(AppPaths.getLanguagePreferenceKey(), name).apply();
    }

    @Test
    public void savedArticleIsShownFromItsLocalPage() {
        // The download must finish before the activity opens, so the reader takes the
        // saved-article path rather than loading from the server.
        ArticleDownloadManager.getInstance().downloadArticle(article("5002"), context);
        assertTrue(AppDriver.idleUntil(() -> article("5002").isDownloaded(context)));
        setLanguage("German");
        // Fetched again after the download so the object reflects the saved state.
        Article article = article("5002");
        ArticleWebView activity = open(article);

        // The shadow records the last loadDataWithBaseURL call; the base URL is the app's files
        // directory plus /articles/, so the relative data/ and graphics/ paths in the page resolve
        // under it.
        ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
        assertEquals("file://" + context.getFilesDir().getAbsolutePath() + "/articles/", page.baseUrl);
        assertTrue(page.data.contains("href=\"data/dialogue.css\"") && page.data.contains("src=\"data/jquery.js\""));
        assertTrue(page.data.contains("<picture class=\"header-image\">"));
        assertTrue(page.data.contains("<div class=\"wrapper\"><script type=\"text/javascript\">"));
        String saved = DialogueUtils.getSavedArticleText(context, article);
        assertTrue(saved.contains("src=\"graphics/"));
        // The page must end with the saved article text immediately followed by the footer HTML,
        // so nothing is inserted between the body and the footer.
        assertTrue(page.data.endsWith(saved + AppPaths.getArticleHtmlFooter(context)));
        assertTrue(page.data.contains(context.getString(R.string.article_footer_copyright)));
        assertEquals(article.title, ((TextView) activity.findViewById(R.id.article_title)).getText().toString());
        // The cloud_check icon marks an article that is already downloaded.
        assertEquals(R.drawable.cloud_check, iconOf(activity.findViewById(R.id.article_download_button)));
    }

    @Test
    public void onlineArticleLoadsTheServerPageAndTranslationsGetTheSnippet() {
        ArticleWebView activity = open(article("5003"));
        // An article that is not saved loads its server URL with a no-header query, and a loading
        // dialog stays up until the page finishes.
        assertEquals(server.baseUrl() + "/5003/letters-from-the-coast?no-header", web(activity).getLastLoadedUrl());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // ReaderDriver.pageFinished reports the page as loaded, and the loading dialog must close
        // in response.
        pageFinished(activity);
        assertFalse(loading.isShowing());

        setLanguage("German");
        ArticleWebView translated = open(article("5001"));
        // With German set, the page arrives through loadDataWithBaseURL after background work, so
        // the test idles until that call has happened.
        assertTrue(AppDriver.idleUntil(() -> web(translated).getLastLoadDataWithBaseURL() != null));
        ShadowWebView.LoadDataWithBaseURL page = web(translated).getLastLoadDataWithBaseURL();
        assertEquals(server.baseUrl(), page.baseUrl);
        assertTrue(page.data.contains("<h1>Science and Faith in the Classroom</h1>"));
        assertTrue(page.data.contains("function doGTranslate(pair)"));
        // The snippet's function must appear before the closing body tag.
        assertTrue(page.data.indexOf("function doGTranslate") < page.data.indexOf("</body>"));
        pageFinished(translated);
        // Once the page finishes, the reader evaluates the translate call with the pair from
        // English to the chosen language, here en|de.
        assertEquals("doGTranslate('en|de');", web(translated).getLastEvaluatedJavascript());

        server.stop(); // the page can't be fetched: the loading dialog closes and the error shows
        // Two new dialogs are expected: first the loading dialog, at index before, which must be
        // closed again, then the alert carrying the error message.
        int before = ShadowDialog.getShownDialogs().size();
        open(article("5002"));
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getShownDialogs().size() == before + 2));
        assertFalse(ShadowDialog.getShownDialogs().get(before).isShowing());
        assertEquals(context.getString(R.string.error_loading_data),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void bottomToolbarSetsFontThemeSizeShareAndFullScreen() {
        // Stored before opening, so the activity starts with a text zoom of 200.
        DialogueUtils.getPreferences(context).edit().putInt(AppPaths.getFontSizeKey(), 200).apply();
        ArticleWebView activity = open(article("5003"));
        WebView webView = activity.findViewById(R.id.articleWebView);
        pageFinished(activity);

        press(activity, R.id.action_choose_font);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks position 2 in the chooser's list; confirming stores Georgia and sets it as the
        // body font by JavaScript.
        findList(chooser.getWindow().getDecorView()).setItemChecked(2, true);
        chooser.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Georgia", DialogueUtils.getPreferences(context).getString("font_preference", null));
        assertEquals("javascript:var b = document.getElementsByTagName('body')[0].style.fontFamily='Georgia';",
                web(activity).getLastEvaluatedJavascript());

        press(activity, R.id.action_theme);
        // The dark theme sets the body background by JavaScript and switches the item to the sun
        // icon with the day-theme title; a second press brings back the moon icon.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("document.body.style.background='#3B3B3B'"));
        TextView themeView = activity.findViewById(R.id.action_theme);
        assertEquals(R.drawable.sun, shadowOf(themeView.getCompoundDrawables()[0]).getCreatedFromResId());
        // The menu item view keeps its title in the mTitle field, which is read by reflection.
        assertEquals(context.getString(R.string.day_theme), ReflectionHelpers.getField(themeView, "mTitle").toString());
        press(activity, R.id.action_theme);
        assertEquals(R.drawable.moon, shadowOf(themeView.getCompoundDrawables()[0]).getCreatedFromResId());

        // From 200, two increases give a zoom of 205 and one decrease gives 200 again; the
        // preference also holds 200, so each change is written back.
        press(activity, R.id.action_increase_font);
        press(activity, R.id.action_increase_font);
        assertEquals(205, webView.getSettings().getTextZoom());
        press(activity, R.id.action_decrease_font);
        assertEquals(200, webView.getSettings().getTextZoom());
        assertEquals(200, DialogueUtils.getPreferences(context).getInt(AppPaths.getFontSizeKey(), 0));

        press(activity, R.id.action_share);
        Intent chooserIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooserIntent.getAction());
        Intent send = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the article's server URL, a newline, then the share_text string.
        assertEquals(server.baseUrl() + "/5003/letters-from-the-coast\n" + context.getString(R.string.share_text),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Full screen hides both toolbars and sets FLAG_FULLSCREEN on the window.
        press(activity, R.id.action_toggle_full_screen);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_bottom).getVisibility());
        assertTrue(fullScreen(activity));
        // A touch that moves from x=10 to x=200 is a drag and must keep full screen, while a move
        // of only two pixels, ending at x=12, counts as a tap and leaves it.
        touch(webView, 10, 200);
        assertTrue("a drag stays in full screen", fullScreen(activity));
        touch(webView, 10, 12);
        assertFalse(fullScreen(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_bottom).getVisibility());
    }

    @Test
    public void downloadButtonSavesAndShowsTheArticleThenDeletesIt() {
        // Article 5004 starts as not downloaded, so the first click saves it and the second
        // deletes it.
        ArticleWebView activity = open(article("5004"));
        View button = activity.findViewById(R.id.article_download_button);
        View progress = activity.findViewById(R.id.download_progress_bar);
        // While the download runs, the button is hidden and the progress bar is shown in its
        // place.
        button.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, button.getVisibility());

        assertTrue(AppDriver.idleUntil(() -> button.getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.cloud_check, iconOf(button));
        assertEquals(View.GONE, progress.getVisibility());
        File saved = new File(context.getFilesDir(), "articles/5004");
        assertTrue(saved.exists());
        // After saving, the reader reloads the page from the saved text.
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data
                .contains(DialogueUtils.getSavedArticleText(context, article("5004"))));

        // Clicking the button on a downloaded article deletes the files at once and shows the gray
        // download icon.
        button.performClick();
        assertFalse(saved.exists());
        assertFalse(article("5004").isDownloaded(context));
        assertEquals(R.drawable.cloud_download_gray, iconOf(button));
    }

    private static boolean fullScreen(Activity activity) {
        // FLAG_FULLSCREEN is a bit in the window attribute flags, so it is tested with a mask.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** A press at x=10 that moves to upX before it is released. */
    private static void touch(View view, float x, float upX) {
        // All three events share the down time t, are spaced 10 ms apart, keep y at 10 and carry
        // no meta state.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, upX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    private static ListView findList(View view) {
        // Searches the view tree depth first, returning the first ListView found, or null if there
        // is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
