/*
 * Tests the reader's listen action: text the page reports in a console message is synthesized to
 * wav files and played with media players. DeferredTts replaces Robolectric's speech engine so the
 * done or error callback arrives later on the main looper, with an outcome set by its static
 * result. setUp starts the stub server, resets that outcome and syncs articles through
 * ReaderDriver. Every controller opened through ReaderDriver.open is kept in opened so tearDown
 * can destroy each one before stopping the server.
 */
package com.fenverel.dialogue;

import static com.fenverel.dialogue.ReaderDriver.pageFinished;
import static com.fenverel.dialogue.ReaderDriver.press;
import static com.fenverel.dialogue.ReaderDriver.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import com.fenverel.dialogue.helpers.AppPaths;
import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.helpers.SpeechFileWriter;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Config puts DeferredTts in place of the shadow of every TextToSpeech made in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArticleListenTest.DeferredTts.class)
public class ArticleListenTest {

    /**
     * The host's speech engine: Robolectric's shadow writes the file (and registers it with
     * ShadowMediaPlayer); the result is reported afterwards on the main thread, as an engine does.
     */
    @Implements(TextToSpeech.class)
    public static class DeferredTts extends ShadowTextToSpeech {
        /**
         * Static so a test can choose the outcome before the engine exists; each synthesizeToFile
         * call reads it.
         */
        static int result = TextToSpeech.SUCCESS;

        @Implementation
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) throws IOException {
            super.synthesizeToFile(text, params, file, id);
            // Listener and outcome are captured at call time, so the posted callback uses them
            // even if a test changes result later.
            UtteranceProgressListener listener = getUtteranceProgressListener();
            int outcome = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (outcome == TextToSpeech.SUCCESS) listener.onDone(id);
                else listener.onError(id, outcome);
            });
            // The call itself reports SUCCESS even for a failing outcome, which reaches the app
            // only through the deferred onError.
            return TextToSpeech.SUCCESS;
        }
    }

    /**
     * Body of the page message; the synthesized text must end with it.
     */
    private static final String TEXT = "Dear family, the lighthouse keeper here lets me read in the tower at night.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ActivityController<ArticleWebView>> opened = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // result is static and survives between tests, so it is set back to SUCCESS each time.
        DeferredTts.result = TextToSpeech.SUCCESS;
        ReaderDriver.sync(context);
    }

    @After
    public void tearDown() {
        for (ActivityController<ArticleWebView> c : opened) c.pause().stop().destroy();
        server.stop();
    }

    /** Opens 5003, lets the page report its text and presses listen, passing the voice-data check. */
    private ViewArticleFragment startListening() {
        ArticleWebView activity = ReaderDriver.open(context, ReaderDriver.article(context, "5003"), opened);
        pageFinished(activity);
        // The page reports its text as one console message: the [MESSAGE] prefix, then title,
        // author and body on separate lines.
        web(activity).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "[MESSAGE]Letters from the Coast\nTom Hale\n" + TEXT, "", 1, ConsoleMessage.MessageLevel.LOG));
        press(activity, R.id.action_toggle_listen);
        // Listen first starts the voice-data check for a result; answering CHECK_VOICE_DATA_PASS
        // lets synthesis begin.
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(activity).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // Runs the posted callbacks, including the onDone or onError that DeferredTts queued.
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewArticleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.article_web_view_fragment);
    }

    @Test
    public void listenSynthesizesTheTextIntoFilesAndPlaysThem() {
        ViewArticleFragment fragment = startListening();
        // The first chunk of article 5003 is written as audio/5003-0.wav.
        assertTrue(new File(context.getFilesDir(), "audio/5003-0.wav").exists());
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getLastSynthesizeToFileText().endsWith(TEXT));
        // The short text gives exactly one media player, which starts playing once synthesis is
        // done.
        assertEquals(1, fragment.mediaPlayers.size());
        assertTrue(fragment.mediaPlayers.get(0).isPlaying());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // While playing, listen pauses; pressed again, it resumes the same player.
        press(fragment.getActivity(), R.id.action_toggle_listen);
        assertFalse(fragment.mediaPlayers.get(0).isPlaying());
        press(fragment.getActivity(), R.id.action_toggle_listen);
        assertTrue(fragment.mediaPlayers.get(0).isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the last track plays to its end
        assertFalse(fragment.mediaPlayers.get(0).isPlaying());
        // Listen after playback has ended must start the player again.
        press(fragment.getActivity(), R.id.action_toggle_listen);
        assertTrue("listen plays it again", fragment.mediaPlayers.get(0).isPlaying());
    }

    @Test
    public void withoutASpeechEngineListenShowsTheErrorEachTime() {
        // With checkActivities on, starting an activity that nothing handles throws, as on a
        // device without a speech engine for the voice-data check.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ArticleWebView activity = ReaderDriver.open(context, ReaderDriver.article(context, "5003"), opened);
        pageFinished(activity);
        // The count of showing error dialogs must rise by one on each press, so the error is shown
        // again, not only once.
        for (int press = 1; press <= 2; press++) {
            press(activity, R.id.action_toggle_listen);
            assertEquals(press, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && context.getString(
                    R.string.audio_error_no_activity).equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())).count());
        }
    }

    @Test
    public void synthesisErrorShowsTheAudioError() {
        // The engine reports a synthesis error after the file call has returned.
        DeferredTts.result = TextToSpeech.ERROR_SYNTHESIS;
        ViewArticleFragment fragment = startListening();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.audio_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed synthesis leaves no media player.
        assertTrue(fragment.mediaPlayers.isEmpty());
    }

    @Test
    public void spanishAppLanguageSelectsMexicanSpanish() {
        // The language preference is set to the Spanish label before the writer creates its
        // engine.
        DialogueUtils.getPreferences(context).edit().putString(AppPaths.getLanguagePreferenceKey(), "Espa\u00f1ol").commit();
        new SpeechFileWriter(context, null);
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Initialization is fired by hand, and the engine's language is chosen in response.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es", "MX"), tts.getCurrentLanguage());
    }
}
