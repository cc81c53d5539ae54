/*
 * Shows one article in a WebView, loaded either from a downloaded local copy or from the network.
 * JavaScript injected into the page sets the theme, font and drop cap, and a bottom toolbar drives
 * font size, theme, read-aloud, full screen and sharing. setArticle is the entry point and decides
 * how the content is loaded. When a page finishes loading, onPageFinished applies the stored font
 * and theme and sends the page text back through a console message, which onConsoleMessage saves.
 * The listen button runs a text-to-speech data check and then synthesis; the SpeechFileWriter
 * callbacks report progress and finally build a chain of MediaPlayers. The download toolbar button
 * follows ArticleDownloadManager callbacks, and the shared audio flags and loading dialog tie
 * these paths together.
 */
package com.fenverel.dialogue;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.ArticleDownloadManager;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.SpeechFileWriter;
import com.fenverel.dialogue.listeners.ArticleDownloadListener;
import com.fenverel.dialogue.listeners.FullScreenToggleListener;
import com.fenverel.dialogue.listeners.SpeechSynthesisListener;
import com.fenverel.dialogue.models.Article;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Both listener roles are wired up elsewhere in this class: onCreate registers the fragment with
 * ArticleDownloadManager, and onCreateView passes it to the SpeechFileWriter, whose callbacks
 * arrive through the chunk methods below.
 */
public class ViewArticleFragment extends Fragment implements ArticleDownloadListener, SpeechSynthesisListener {
    private Context appContext;
    /**
     * toggleAudio reads this to choose between startAudio and stopAudio. startAudio also sets it
     * to true when it has only launched the TTS check, so a second press stops instead of checking
     * again.
     */
    private boolean audioPlaying;
    /**
     * Set by onAllChunksDone once at least one player exists. Until then startAudio runs the TTS
     * data check instead of playing.
     */
    private boolean audioReady;
    /**
     * Set while a TTS check or synthesis is running. While it is set, onPageFinished leaves the
     * loading dialog open and setArticle will not start a remote load.
     */
    private boolean audioBusy;
    private Article article;
    /**
     * Holds one prepared player per synthesized file, in file order, each chained to the next with
     * setNextMediaPlayer.
     */
    ArrayList<MediaPlayer> mediaPlayers;
    private SpeechFileWriter speechManager;
    private boolean fullScreen;
    private MaterialDialog progressDialog;
    private TextView titleView;
    /**
     * Index in mediaPlayers of the track to resume or pause. Each completion listener advances it,
     * and it wraps to 0 after the last track.
     */
    private int currentTrack;
    /**
     * Makes setArticle inflate the bottom menu only once, so later calls don't add the items
     * again.
     */
    private boolean toolbarReady;
    private ActionMenuItemView themeItem;
    private ActionMenuItemView listenItem;
    private ImageButton downloadButton;
    private ProgressBar downloadProgress;
    private String fontFamily;
    /**
     * Plain page text captured by onConsoleMessage, which synthesizeArticle hands to the speech
     * writer.
     */
    private String lastMessageText;
    /**
     * Start point of the current touch gesture, used in full screen mode to tell a tap from a
     * drag.
     */
    private float touchStartX;
    private float touchStartY;
    private boolean touchMoved;
    /**
     * How far, in pixels, a finger may move on either axis and still count as a tap. onResume sets
     * it.
     */
    private float touchSlop;
    /**
     * When set, toggleFullScreen hands the whole full screen change to this listener.
     */
    private FullScreenToggleListener host;
    private boolean nightTheme;
    /**
     * Set in onPause and cleared in onResume. While it is set, onDownloadError shows no dialog.
     */
    private boolean paused;
    /**
     * False until the first onPageFinished. After that, pages reuse the in-memory theme instead of
     * the stored preference.
     */
    private boolean pageLoaded;
    private WebView webView;
    /**
     * WebView text zoom in percent. onCreate loads it from preferences and applyTextZoom stores it
     * back.
     */
    private int textZoom;

    private void toggleFullScreen()
    {
        // With a host set, full screen is handed entirely to host.onToggleFullScreen() and no views or
        // window flags change here.
        if (host != null)
        {
            host.onToggleFullScreen();
        }
        else
        {
            // Without a host, the fragment hides or shows the action bar, the toolbar and the
            // window's fullscreen flag itself, and fullScreen picks the direction.
            Activity activity = getActivity();
            final ActionBar actionBar = activity.getActionBar();
            // The toolbar is looked up first in this fragment's layout and then in the activity's,
            // because it may belong to either.
            Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
            if (toolbar == null)
            {
                if (getActivity() != null)
                {
                    toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                }
            }

            if (!fullScreen)
            {
                // enterFullScreen flips fullScreen and installs the tap listener before the bars
                // are hidden; exitFullScreen below does the reverse.
                enterFullScreen();
                if (actionBar != null) actionBar.hide();
                if (toolbar != null) toolbar.setVisibility(Toolbar.GONE);
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
            else
            {
                exitFullScreen();
                if (actionBar != null) actionBar.show();
                if (toolbar != null) toolbar.setVisibility(Toolbar.VISIBLE);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Each value is saved under the font size key, so onCreate restores the same zoom the next
     * time the fragment is created.
     */
    private void applyTextZoom(int textZoom)
    {
        webView.getSettings().setTextZoom(textZoom);
        SharedPreferences prefs = DialogueUtils.getPreferences(CustomApplication.getContext());
        prefs.edit().putInt(AppPaths.getFontSizeKey(), textZoom).apply();
    }

    /**
     * The loading dialog starts as an indeterminate spinner, shown in onActivityResult. The first
     * chunk report with total >= progress replaces it with a bar whose maximum is total, and later
     * calls only update the maximum and the progress. Example: onChunkDone(1, 4) swaps the spinner
     * for a bar with max 4 and progress 1.
     */
    private void updateProgressDialog(int progress, int total)
    {
        try
        {
            if (progressDialog != null)
            {
                if (progressDialog.isIndeterminateProgress())
                {
                    if (total >= progress)
                    {
                        dismissProgressDialog();
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder = builder.content(R.string.loading);
                        builder = builder.progress(false, total);
                        builder = builder.autoDismiss(false);
                        builder = builder.cancelable(false);
                        progressDialog = builder.show();
                    }
                }
            }
            if (progressDialog != null && !progressDialog.isIndeterminateProgress())
            {
                progressDialog.setMaxProgress(total);
                progressDialog.setProgress(progress);
            }
        }
        catch (Exception e)
        {
            // Any exception while rebuilding or updating the dialog is logged and swallowed, so a
            // progress report cannot throw out of the synthesis callbacks.
            Log.d("DIALOGUE", "Exception: " + e.toString());
        }
    }

    /**
     * Dialog calls must run on the main looper, so calls from other threads are handed to
     * DialogueUtils.runOnUiThread. The field is set to null afterwards so later checks see that no
     * dialog is open.
     */
    private void dismissProgressDialog()
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        else
        {
            DialogueUtils.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Replaces any loading dialog with an error dialog and returns the listen icon to idle. The
     * audio flags are cleared at once on the calling thread, even when the dialog work is
     * deferred.
     */
    private void showAudioError()
    {
        final Context context = CustomApplication.getContext();

        if (Looper.myLooper() == Looper.getMainLooper())
        {
            dismissProgressDialog();

            // The error dialog is stored in progressDialog, so a later dismissProgressDialog
            // closes it as well.
            progressDialog = new MaterialDialog.Builder(getActivity()).title(R.string.general_error)
                    .content(R.string.audio_error)
                    .positiveText(R.string.ok)
                    .show();

            listenItem.setIcon(DialogueUtils.getDrawableCompat(context, R.drawable.headset));
        }
        else
        {
            DialogueUtils.runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgressDialog();

                    progressDialog = new MaterialDialog.Builder(getActivity()).title(R.string.general_error)
                            .content(R.string.audio_error)
                            .positiveText(R.string.ok)
                            .show();

                    listenItem.setIcon(DialogueUtils.getDrawableCompat(context, R.drawable.headset));
                }
            });
        }

        audioPlaying = false;
        audioBusy = false;
    }

    /**
     * From API 19 the script goes through evaluateJavascript and its result is logged; older
     * versions load it as a URL. Callers therefore always prefix "javascript:", which JavaScript
     * parses as a statement label when the script is evaluated.
     */
    private void runScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d("DIALOGUE", s);
                }
            });
        } else {
            webView.loadUrl(script);
        }
    }

    /**
     * Sets the body text and background colors and the first footer's background. The theme menu
     * item then offers the opposite theme.
     */
    private void applyDayTheme()
    {
        nightTheme = false;
        String script = "";
        script += "var a = document.body.style.color='black';";
        script += "var b = document.body.style.background='#EDEDED';";
        script += "var c = document.getElementsByTagName('footer')[0].style.background='#EDEDED';";
        runScript("javascript:" + script);
        // getString needs an attached fragment, and themeItem exists only after setArticle has
        // inflated the menu.
        if (themeItem != null && isAdded())
        {
            themeItem.setTitle(getString(R.string.night_theme));
            themeItem.setIcon(DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.moon));
        }
    }

    private void applyNightTheme()
    {
        nightTheme = true;
        String script = "";
        script += "var a = document.body.style.color='lightgrey';";
        script += "var b = document.body.style.background='#3B3B3B';";
        script += "var c = document.getElementsByTagName('footer')[0].style.background='#3B3B3B';";
        runScript("javascript:" + script);
        if (themeItem != null && isAdded())
        {
            themeItem.setTitle(getString(R.string.day_theme));
            themeItem.setIcon(DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.sun));
        }
    }

    /**
     * Joins the generated header, the saved article text and the footer into one HTML string. The
     * base URL is the articles directory, so relative references resolve against the downloaded
     * files.
     */
    private void displayArticle()
    {
        Context context = CustomApplication.getContext();

        String articleText = DialogueUtils.getSavedArticleText(context, article);
        String fullHtml = DialogueUtils.buildArticleHtml(article, context);
        fullHtml += articleText;
        fullHtml += AppPaths.getArticleHtmlFooter(context);
        webView.loadDataWithBaseURL("file://" + AppPaths.getArticlesDirectory(context) + "/", fullHtml, null, "UTF-8", null);
        applyTextZoom(textZoom);
        // Reapplies the current theme when a page has loaded before. onPageFinished applies it
        // again for the new page.
        if (pageLoaded) applyTheme();
    }

    /**
     * Reapplies both the in-memory theme and the last chosen font.
     */
    private void applyTheme()
    {
        if (nightTheme)
        {
            applyNightTheme();
        }
        else
        {
            applyDayTheme();
        }
        applyFont(fontFamily);
    }

    /**
     * Relies on a $ selector function provided by the page. The first paragraph of the
     * layout-version-2 wrapper that is neither byline nor subhead gets has-drop-cap. It also gets
     * has-descender when its first letter, after any leading non-letters, is J, g, j, p, q or y;
     * for example "“Just" matches and "The" doesn't.
     */
    private void addDropCap()
    {
        String script = "javascript:(function () {";
        script += "var firstp = $('.layout-version-2 .wrapper p:not(.byline):not(.subhead):first');";
        script += "firstp.addClass('has-drop-cap');";
        script += "var descender = /^[^A-Za-z]*[Jgjpqy]/.exec(firstp.text());";
        script += "if (descender) firstp.addClass('has-descender');";
        script += "})()";
        runScript(script);
    }

    private void applyFont(String fontFamily)
    {
        // The requested name is kept before "Andale Mono" is mapped to the generic monospace
        // family, so applyTheme later reapplies the user's choice.
        this.fontFamily = fontFamily;
        if (fontFamily.equals("Andale Mono"))
        {
            fontFamily = "monospace";
        }
        // Sets an inline fontFamily on every element with each of these tag names, then on the
        // body.
        applyFontToTags(fontFamily, "h1", true);
        applyFontToTags(fontFamily, "h2", true);
        applyFontToTags(fontFamily, "h3", true);
        applyFontToTags(fontFamily, "subhead", true);
        applyFontToTags(fontFamily, "byline", true);
        applyFontToTags(fontFamily, "p", true);
        applyFontToTags(fontFamily, "li", true);

        // The font name goes inside single quotes in the script, so the names used here come from
        // font_array or the default "Roboto".
        String script = "var b = document.getElementsByTagName('body')[0].style.fontFamily='" + fontFamily + "';";
        runScript("javascript:" + script);
    }

    /**
     * With all true the script loops over every element with the tag name; otherwise it changes
     * only the first such element.
     */
    private void applyFontToTags(String fontFamily, String tagName, boolean all)
    {
        String script = "";

        if (all)
        {
            script += "var items = document.getElementsByTagName('" + tagName + "');";
            script += " for (var i = 0; i < items.length; i++) {";
            script += " var a = items[i].style.fontFamily = '" + fontFamily + "';";
            script += " }";
        }
        else
        {
            script += "var a = document.getElementsByTagName('" + tagName + "')[0].style.fontFamily='" + fontFamily + "';";
        }

        runScript("javascript:" + script);
    }

    /**
     * Called from onCreateView, setArticle and onResume. Fields found earlier keep their values
     * when no toolbar is found, and each call replaces the download button's click listener with a
     * new one.
     */
    private void findToolbarViews()
    {
        Toolbar toolbar = null;
        if (getView() != null)
        {
            toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        }
        if (toolbar == null && getActivity() != null)
        {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }
        if (toolbar != null)
        {
            titleView = (TextView) toolbar.findViewById(R.id.article_title);
            downloadButton = (ImageButton) toolbar.findViewById(R.id.article_download_button);
            downloadProgress = (ProgressBar) toolbar.findViewById(R.id.download_progress_bar);
        }
        if (downloadButton != null)
        {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    Context context = getContext();

                    // A tap on an already downloaded article deletes the local copy through
                    // deleteDownloadedArticle. Otherwise a download is started.
                    if (article.isDownloaded(context))
                    {
                        deleteDownloadedArticle();
                    }
                    else
                    {
                        startDownload();
                    }
                }
            });
        }
    }

    private void shareArticle()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The shared text is the article URL with "?no-header" removed, then a newline and the
        // share_text string.
        sendIntent.putExtra(Intent.EXTRA_TEXT, article.getFullArticleURL().replace("?no-header", "") + "\n" + getString(R.string.share_text));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    /**
     * Until audio is ready, this starts the TTS data check with request code 12345;
     * onActivityResult receives the result and starts synthesis. Once ready, it resumes the player
     * at currentTrack.
     */
    private void startAudio()
    {
        Log.d("DIALOGUE", "Starting audio...");

        boolean playing = true;

        audioBusy = true;

        if (!audioReady)
        {
            try
            {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, 12345);
            }
            catch (Exception ex)
            {
                // Nothing will play, so the button stays idle and the next press tries again.
                audioBusy = false;
                DialogueUtils.showErrorDialog(getContext(), getString(R.string.audio_error_no_activity));
                return;
            }
        }
        else
        {
            if (mediaPlayers.size() > 0 && currentTrack < mediaPlayers.size())
            {
                MediaPlayer player = mediaPlayers.get(currentTrack);
                player.start();
            }
            else
            {
                playing = false;
            }
        }

        // listenItem is used without a null check, so setArticle must have inflated the menu
        // before the listen button is pressed.
        audioPlaying = playing;
        listenItem.setIcon(DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.headset_off));
    }

    /**
     * Pausing rather than stopping keeps the position, so the next startAudio resumes the same
     * track where it left off.
     */
    private void stopAudio()
    {
        Log.d("DIALOGUE", "Stopping audio...");

        audioPlaying = false;
        audioBusy = false;
        listenItem.setIcon(DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.headset));

        if (audioReady && mediaPlayers.size() > 0 && currentTrack < mediaPlayers.size())
        {
            MediaPlayer player = mediaPlayers.get(currentTrack);
            player.pause();
        }
    }

    /**
     * The dialog preselects the stored font's index in font_array. A selection is saved under
     * "font_preference", which onPageFinished reads for later pages, and applied to the current
     * page at once.
     */
    private void showFontChooser()
    {
        final Context context = CustomApplication.getContext();
        SharedPreferences prefs = DialogueUtils.getPreferences(context);
        String currentFont = prefs.getString("font_preference", "Roboto");

        int index = DialogueUtils.findFontIndex(currentFont, context);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).title(R.string.choose_font)
                .items(R.array.font_array)
                .itemsCallbackSingleChoice(index, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        SharedPreferences prefs = DialogueUtils.getPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("font_preference", charSequence.toString());
                        editor.apply();
                        applyFont(charSequence.toString());
                        return true;
                    }
                })
                .positiveText("Choose")
                .negativeText("Cancel");
        builder.show();
    }

    private void toggleAudio()
    {
        if (!audioPlaying)
        {
            startAudio();
        }
        else
        {
            stopAudio();
        }
    }

    /**
     * Dialog changes must run on the main looper, so calls from other threads are handed to
     * DialogueUtils.runOnUiThread.
     */
    private void updateProgressOnUiThread(final int progress, final int total)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            updateProgressDialog(progress, total);
        } else
        {
            DialogueUtils.runOnUiThread(new Runnable() {
                public void run() {
                    updateProgressDialog(progress, total);
                }
            });
        }
    }

    /**
     * Shown when a downloaded copy is out of date; it re-enables the button and hides the progress
     * bar.
     */
    private void showSyncIcon()
    {
        if (downloadButton != null && downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setEnabled(true);

            Drawable drawable = DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.cloud_sync);
            downloadButton.setImageDrawable(drawable);
        }
    }

    /**
     * Sends the last captured page text, with the article's Uuid, to the writer. Results come back
     * through onChunkDone, onChunkError and onAllChunksDone.
     */
    private void synthesizeArticle()
    {
        speechManager.synthesizeToFiles(lastMessageText, article.Uuid);
    }

    /**
     * Nothing changes in the interface when a chunk starts; progress is shown only through
     * onChunkDone.
     */
    @Override
    public void onChunkStarted(int chunkIndex, int chunkCount) {

    }

    @Override
    public void onChunkError(int chunkIndex) {
        Log.d("DIALOGUE", "Error synthesizing file");
        showAudioError();
        audioBusy = false;
    }

    /**
     * Releases the players from any earlier synthesis, then creates one player per file path, in
     * order, and prepares each one before playback.
     */
    @Override
    public void onAllChunksDone(int chunkCount) {
        for (MediaPlayer player : mediaPlayers)
        {
            player.release();
        }
        mediaPlayers.clear();
        List<String> filePaths = speechManager.getFilePaths();

        try
        {
            for(String filePath : filePaths)
            {
                MediaPlayer player = new MediaPlayer();
                mediaPlayers.add(player);
                player.setDataSource(filePath);
                player.setLooping(false);
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // This fires once per finished track. After the last one, currentTrack
                        // wraps to 0, playback counts as stopped and the icon goes back to the idle
                        // headset, so the next start replays from the first file.
                        currentTrack++;
                        if (currentTrack >= mediaPlayers.size())
                        {
                            currentTrack = 0;
                            audioPlaying = false;
                            listenItem.setIcon(DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.headset));
                        }
                    }
                });
            }
            // Chains each player to the next one so playback continues without a restart. With
            // three files, 0 plays into 1 and 1 into 2, and the last player has no successor.
            for (int j = 0; j < mediaPlayers.size() - 1; j++)
            {
                MediaPlayer currentPlayer = mediaPlayers.get(j);
                MediaPlayer nextPlayer = mediaPlayers.get(j + 1);
                currentPlayer.setNextMediaPlayer(nextPlayer);
            }
            // If the writer produced no files, audioReady goes back to false, so the next press
            // runs the TTS check again.
            audioReady = true;
            currentTrack = 0;
            if (mediaPlayers.size() > 0)
            {
                mediaPlayers.get(0).start();
            }
            else
            {
                audioReady = false;
            }
            dismissProgressDialog();
        }
        catch (IOException ex)
        {
            Log.d("DIALOGUE", "Exception: " + ex.toString());
            // The player that failed is the last one listed; it is dropped and released here.
            mediaPlayers.remove(mediaPlayers.size() - 1).release();
            showAudioError();
        }
        finally {
            // Runs on every path. When the dialog was already dismissed above, the field is null
            // and nothing more happens.
            dismissProgressDialog();
            audioBusy = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 12345 is the request code startAudio uses for the TTS data check.
        if (requestCode == 12345)
        {

            // The check passed, so synthesis starts and an indeterminate dialog appears;
            // updateProgressDialog turns it into a bar on the first chunk report.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                speechManager.setEnabled(true);
                synthesizeArticle();

                // With audioBusy set, onPageFinished will not close this dialog while synthesis
                // runs.
                audioBusy = true;

                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

                builder = builder.content(R.string.loading);

                builder = builder.progress(true, 0);

                builder = builder.autoDismiss(false);

                builder = builder.cancelable(false);

                progressDialog = builder.show();

                Log.d("DIALOGUE", "mDialog is null? " + (progressDialog != null));
            }
            else
            {
                // Voice data is missing, so the system installer is launched and playback state is
                // reset. If no activity can handle the install request, an error dialog is shown
                // instead.
                try
                {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                    stopAudio();
                    audioBusy = false;
                }
                catch (Exception ex)
                {
                    audioBusy = false;
                    DialogueUtils.showErrorDialog(getContext(), getString(R.string.audio_error_no_activity));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers for download callbacks. The listener is removed again in onDestroy.
        ArticleDownloadManager.getInstance().addListener(this);
        toolbarReady = false;
        fullScreen = false;
        nightTheme = false;
        pageLoaded = false;
        audioPlaying = false;
        audioReady = false;
        fontFamily = "";
        lastMessageText = "";
        audioBusy = false;
        appContext = CustomApplication.getContext();
        mediaPlayers = new ArrayList<MediaPlayer>();
        SharedPreferences prefs = DialogueUtils.getPreferences(appContext);
        // Text zoom defaults to 100 percent when no value has been saved.
        textZoom = prefs.getInt(AppPaths.getFontSizeKey(), 100);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_article_web_view, viewGroup, false);

        // The writer reports chunk progress and results back to this fragment.
        speechManager = new SpeechFileWriter(CustomApplication.getContext(), this);
        findToolbarViews();

        Toolbar bottomToolbar = (Toolbar) view.findViewById(R.id.toolbar_bottom);
        bottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                // Handle presses on the action bar items
                switch (id) {

                    case R.id.action_choose_font:
                        showFontChooser();
                        return true;

                    case R.id.action_theme:
                        if (nightTheme)
                        {
                            applyDayTheme();
                        }
                        else
                        {
                            applyNightTheme();
                        }
                        return true;

                    // Font size moves in steps of 5. An increase is allowed while textZoom <= 200,
                    // so 200 becomes 205 and the next press changes nothing; a decrease is allowed
                    // while textZoom >= 50, so the minimum is 45.
                    case R.id.action_increase_font:
                        if (textZoom <= 200)
                        {
                            textZoom += 5;
                        }
                        else
                        {
                            return true;
                        }
                        // Only the two font size cases break out of the switch, so only they reach
                        // the applyTextZoom call below; every other case returns first.
                        break;

                    case R.id.action_decrease_font:
                        if (textZoom >= 50)
                        {
                            textZoom -= 5;
                        }
                        else
                        {
                            return true;
                        }
                        break;

                    case R.id.action_toggle_listen: {
                        toggleAudio();
                        return true;
                    }

                    case R.id.action_toggle_full_screen: {
                        toggleFullScreen();
                        return true;
                    }

                    case R.id.action_share: {
                        shareArticle();
                        return true;
                    }

                    default:
                        return true;
                }

                applyTextZoom(textZoom);
                return true;
            }
        });

        webView = (WebView) view.findViewById(R.id.articleWebView);
        // Theme, font, drop cap and the console text relay all depend on JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);

        final Context context = CustomApplication.getContext();
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                SharedPreferences prefs = DialogueUtils.getPreferences(context);
                String font = prefs.getString("font_preference", "Roboto");
                applyFont(font);

                boolean nightPreference = prefs.getBoolean("night_theme_preference", false);
                // The first load takes the theme from the stored preference. Later loads keep the
                // theme the user last toggled.
                if (pageLoaded)
                {
                    applyTheme();
                }
                else if (!nightPreference)
                {
                    applyDayTheme();
                }
                else
                {
                    applyNightTheme();
                }

                // Sends the body text to the console with a [MESSAGE] prefix, where
                // onConsoleMessage picks it up for speech.
                runScript("javascript:console.log('[MESSAGE]'+document.body.innerText);");

                // While audioBusy is set the dialog tracks synthesis, so it is neither dismissed
                // nor dropped here.
                if (progressDialog != null && isAdded() && !audioBusy)
                {
                    progressDialog.dismiss();
                }

                if (!audioBusy)
                {
                    progressDialog = null;
                }

                addDropCap();
                // Set last, so the theme logic above still treats the first load as first.
                pageLoaded = true;

                String languageString = "English";
                // When the language preference maps to a code, the page function doGTranslate is
                // called with that code.
                languageString = DialogueUtils.getPreferences(getContext()).getString(AppPaths.getLanguagePreferenceKey(), languageString);

                if (AppPaths.getLanguageCodes().containsKey(languageString))
                {
                    String script = "";
                    String language = AppPaths.getLanguageCodes().get(languageString);
                    script += "doGTranslate('" + language + "');";


                    Log.d("[DEBUG]", script);
                    webView.evaluateJavascript(script, new ValueCallback<String>() {

                        @Override
                        public void onReceiveValue(String s) {
                            Log.d("[WEBVIEW]", String.format("onReceiveValue: got a value back -> %s", s));
                        }

                    });
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                String message = consoleMessage.message();

                // The page text is relayed through the console and kept for speech synthesis
                if (message.startsWith("[MESSAGE]"))
                {
                    // 9 is the length of "[MESSAGE]".
                    message = message.substring(9);
                    lastMessageText = message;

                    // If the text parses to contain an element with class wrapper, every element
                    // inside it is given a trailing period; for example "Heading" becomes
                    // "Heading.". The result is then flattened back to plain text.
                    Document document = Jsoup.parse(lastMessageText);

                    ArrayList<Element> wrappers = document.select(".wrapper");

                    if (wrappers.size() > 0)
                    {
                        Element wrapper = wrappers.get(0);
                        ArrayList<Element> elements = wrapper.select("*");

                        for (Element element : elements)
                        {
                            String elementText = element.text();
                            elementText = elementText.trim();

                            if (!elementText.endsWith("."))
                            {
                                elementText += ".";
                                element.text(elementText);
                            }
                        }
                    }

                    lastMessageText = document.text();

                    // Returning true marks the relay message as handled; other console messages
                    // return false and are passed on.
                    return true;
                }

                return false;
            }
        });
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        applyTextZoom(textZoom);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Players are stopped and released before the list is cleared. The download listener
        // registered in onCreate is then removed, and the speech writer stops and clears its
        // files.
        for (MediaPlayer player : mediaPlayers)
        {
            player.stop();
            player.release();
        }
        mediaPlayers.clear();
        ArticleDownloadManager.getInstance().removeListener(this);
        speechManager.stopAndClearFiles();
    }

    public void deleteDownloadedArticle()
    {
        // Asks the manager to delete the local copy, shows the button again and sets the progress
        // bar back to determinate.
        ArticleDownloadManager.getInstance().deleteArticle(article, getContext());
        downloadButton.setVisibility(View.VISIBLE);
        downloadProgress.setIndeterminate(false);
    }

    @Override
    public boolean onDownloadError(Article article, String message)
    {
        // Only errors for the current article, matched by rowId, are handled here.
        if (article != null && this.article != null && article.rowId == this.article.rowId)
        {
            if (!paused)
            {
                Context context = getContext();
                // With no network the offline message replaces the one passed in; an empty or null
                // message becomes the generic download error.
                if (!DialogueUtils.isNetworkAvailable(context))
                {
                    message = getString(R.string.error_offline);
                }
                else if (message == null || message.equals(""))
                {
                    message = getString(R.string.download_error);
                }
                DialogueUtils.showErrorDialog(context, message);
            }
            // Resets the download button to its not-downloaded state. The result is true only when
            // the dialog was shown, that is when not paused.
            onArticleDeleted(article);
            return !paused;
        }
        return false;
    }

    /**
     * Hides the bottom toolbar and installs a touch listener that treats a tap on the WebView as a
     * request to leave full screen.
     */
    public void enterFullScreen()
    {
        fullScreen = true;
        View bottomToolbar = getView().findViewById(R.id.toolbar_bottom);
        bottomToolbar.setVisibility(View.GONE);

        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchMoved = false;
                        touchStartX = motionEvent.getX();
                        touchStartY = motionEvent.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A gesture counts as a drag once it moves more than touchSlop on either
                        // axis from where it started.
                        if (Math.abs(motionEvent.getX() - touchStartX) > touchSlop || Math.abs(motionEvent.getY() - touchStartY) > touchSlop)
                        {
                            touchMoved = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!touchMoved)
                        {
                            toggleFullScreen();
                        }
                        break;
                }

                // Returning false lets the WebView still handle scrolling and zooming.
                return false;
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDownloadSuccess(Article article)
    {
        if (this.article != null && article.rowId == this.article.rowId && downloadButton != null && downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);

            Drawable drawable = DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.cloud_check);
            downloadButton.setImageDrawable(drawable);

            // Reloads the content from the local copy.
            displayArticle();
        }
    }

    /**
     * Main entry point. A downloaded article that has changed is shown locally; otherwise, unless
     * audio is busy, the article is fetched from the network with a spinner. Toolbar references
     * are refreshed before and after.
     */
    public void setArticle(Article article)
    {
        findToolbarViews();
        Article oldArticle = this.article;
        this.article = article;
        if (article != null)
        {
            Context context = CustomApplication.getContext();
            if (titleView != null)
            {
                titleView.setText(article.title);
            }
            // The bottom menu is inflated once, and themeItem and listenItem exist only after this
            // point.
            if (!toolbarReady)
            {
                Toolbar bottomToolbar = (Toolbar) getView().findViewById(R.id.toolbar_bottom);
                bottomToolbar.inflateMenu(R.menu.menu_article_view);
                themeItem = (ActionMenuItemView) getView().findViewById(R.id.action_theme);
                listenItem = (ActionMenuItemView) getView().findViewById(R.id.action_toggle_listen);
                toolbarReady = true;
            }
            if (article.isDownloaded(context) && oldArticle != this.article)
            {
                displayArticle();
            }
            else if (this.article != null && !audioBusy && oldArticle != this.article)
            {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

                builder = builder.content(R.string.loading);

                builder = builder.progress(true, 0);

                builder = builder.autoDismiss(false);

                builder = builder.cancelable(false);

                progressDialog = builder.show();

                // The \A delimiter reads the whole resource as a single token
                Scanner s = new Scanner(new InputStreamReader(context.getResources().openRawResource(R.raw.gtranslate))).useDelimiter("\\A");

                // An empty resource yields an empty string, so the script appended below is then
                // empty.
                String translation = s.hasNext() ? s.next() : "";
                s.close();

                String languageString = "English";
                languageString = DialogueUtils.getPreferences(context).getString(AppPaths.getLanguagePreferenceKey(), languageString);

                // When the language maps to a code, the HTML is fetched with Ion and the raw
                // gtranslate script is inserted before the closing body tag; otherwise the URL is
                // loaded directly.
                if (AppPaths.getLanguageCodes().containsKey(languageString))
                {
                    Ion.with(context)
                            .load(article.getFullArticleURL())
                            .asString(Charsets.UTF_8)
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    if (e != null) {
                                        Log.d("[Dialogue]", "Error = " + e.getMessage());
                                        // A failed fetch closes the spinner and shows a loading
                                        // error.
                                        dismissProgressDialog();
                                        DialogueUtils.showErrorDialog(getContext(), context.getString(R.string.error_loading_data));
                                    }
                                    else
                                    {
                                        Log.d("[ARTICLE-VIEW]", "Downloaded the article html :)");
                                        try
                                        {
                                            // If the page has no "</body>", replace leaves the
                                            // HTML unchanged and it loads without the script.
                                            result = result.replace("</body>", translation + "</body>");
                                            webView.loadDataWithBaseURL(AppPaths.getBaseUrl(), result, null, "UTF-8", null);
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.d("[ARTICLE-VIEW]", "Can't replace in the machine translation code :(");
                                        }
                                    }
                                }
                            });
                } else {
                    webView.loadUrl(this.article.getFullArticleURL());
                }

                // Returns early, so the download icon update and the final findToolbarViews call
                // below are skipped.
                return;
            }

            if (this.article.isDownloaded(context))
            {
                // A downloaded copy that needs an update shows the sync icon; otherwise a changed
                // article goes through onDownloadSuccess.
                if (this.article.downloadNeedsUpdate)
                {
                    showSyncIcon();
                }
                else if (this.article != oldArticle)
                {
                    onDownloadSuccess(this.article);
                }
            }

            applyTextZoom(textZoom);
        }
        findToolbarViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        if (getActivity() != null)
        {
            float scale = CustomApplication.getContext().getResources().getDisplayMetrics().density;
            // The tap slop is 20 density-independent pixels; at density 2.0 that is 40 pixels.
            // Without an activity it falls back to 15 pixels.
            touchSlop = scale * 20;
        }
        else
        {
            touchSlop = 15;
        }
        findToolbarViews();
    }

    public void setHost(FullScreenToggleListener host)
    {
        this.host = host;
    }

    @Override
    public void onChunkDone(final int progress, final int total)
    {
        // Hands the update to the main looper; updateProgressOnUiThread checks the thread again
        // before touching the dialog.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            updateProgressOnUiThread(progress, total);
        }
        else
        {
            DialogueUtils.runOnUiThread(new Runnable() {
                public void run()
                {
                    updateProgressOnUiThread(progress, total);
                }
            });
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void exitFullScreen()
    {
        fullScreen = false;
        // Removing the listener stops taps from toggling full screen again.
        webView.setOnTouchListener(null);
        View bottomToolbar = getView().findViewById(R.id.toolbar_bottom);
        bottomToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onArticleDeleted(Article article)
    {
        // For the current article this restores the enabled button with the gray download icon.
        if (this.article != null && article.rowId == this.article.rowId && downloadButton != null && downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.VISIBLE);

            Drawable drawable = DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.cloud_download_gray);
            downloadButton.setImageDrawable(drawable);
        }
    }

    public void startDownload()
    {
        // A spinner replaces the button until the manager reports progress, success, failure or an
        // error.
        downloadButton.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgress.setIndeterminate(true);
        ArticleDownloadManager.getInstance().downloadArticle(article, CustomApplication.getContext());
    }

    @Override
    public void onDownloadFailed(Article article)
    {
        // Resets the button to the enabled gray download icon and hides the progress bar.
        if (downloadButton != null && downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
            downloadButton.setEnabled(true);
            downloadButton.setVisibility(View.VISIBLE);

            Drawable drawable = DialogueUtils.getDrawableCompat(CustomApplication.getContext(), R.drawable.cloud_download_gray);
            downloadButton.setImageDrawable(drawable);
        }
    }

    @Override
    public void onDownloadProgress(Article article, int progress)
    {
        // For the current article this shows a determinate progress bar in place of the button.
        if (this.article != null && article.rowId == this.article.rowId && downloadButton != null && downloadProgress != null)
        {
            downloadButton.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setIndeterminate(false);
            downloadProgress.setProgress(progress);
        }
    }
}
