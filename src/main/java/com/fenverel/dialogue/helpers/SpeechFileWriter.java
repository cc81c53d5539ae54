/*
 * Turns long text into spoken WAV files with the platform TextToSpeech engine. The constructor
 * starts the engine, and onInit picks a voice locale from the app's current language code.
 * synthesizeToFiles splits the text into chunks of at most 4000 characters at sentence ends and
 * queues one file per chunk. It keeps utteranceIds and filePaths in the same order, so an engine
 * callback's id maps back to the chunk index and its path. stopAndClearFiles shuts the engine down
 * and deletes every file in the audio directory.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.fenverel.dialogue.listeners.SpeechSynthesisListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Synthesizes text into numbered WAV files under the app's audio directory and reports per-chunk
 * progress through the SpeechSynthesisListener chunk callbacks.
 */
public class SpeechFileWriter implements TextToSpeech.OnInitListener {
	private TextToSpeech tts;
	private boolean ready = false;
	private Context context;
    /**
     * Synchronized because the progress listener reads it with indexOf on the engine's callback
     * thread while synthesizeToFiles fills it.
     */
    private List<String> utteranceIds;
    private ArrayList<String> filePaths;
    private SpeechSynthesisListener callback;
    /**
     * Count of finished utterances in the current run; it is reset per run and compared with the
     * chunk count to detect the end.
     */
    private int completedCount;
	
	public SpeechFileWriter(Context context, SpeechSynthesisListener callback) {
		this.context = context;

        this.tts = new TextToSpeech(context, this /* on init listener */);
        this.utteranceIds = Collections.synchronizedList(new ArrayList<String>());
        this.filePaths = new ArrayList<String>();
        this.callback = callback;
        this.completedCount = 0;
	}
	
	public void setEnabled(boolean value) {
	}

    private List<String> splitIntoChunks(String text) {
        Log.d("DIALOGUE", "Total length: " + Integer.toString(text.length()));

        // Splitting on periods drops trailing empty pieces, and each piece gets a period added
        // back, so text with no period still ends in one. Example: sentences of 1500, 1500 and
        // 1500 characters give running lengths 1500, 3000 and 4500, so one 3000-character chunk
        // and one 1500-character chunk.
        String[] sentences = text.split("\\."); //Split at each period
        List<String> list = new ArrayList<String>();
        String chunk = "";
        int length = 0;

        for (int i=0; i<sentences.length; i++) {
            String sentence = sentences[i] + "."; // Add back the period that was split out
            length += sentence.length();

            // length is the size of the current chunk including sentence. On overflow the chunk
            // restarts with sentence alone.
            if (length <= 4000) {
                chunk = chunk + sentence;
            } else {
                // A single sentence longer than 4000 characters still becomes its own chunk,
                // because it is never split further; the check skips the empty chunk that exists
                // before the first sentence.
                if (!chunk.equals("")) list.add(chunk);
                chunk = sentence;
                length = sentence.length();
            }
        }

        if (!chunk.equals("")) {
            list.add(chunk);
        }

        return list;
    }

    private String getAudioDirectory() {
        return this.context.getFilesDir() + "/audio";
    }

	/**
	 * After shutdown this TextToSpeech instance can no longer speak, so a new writer is needed for
	 * later synthesis. listFiles returns null when the directory does not exist, which the guard
	 * covers.
	 */
	public void stopAndClearFiles() {
        tts.shutdown();

        String audioDir = getAudioDirectory();
        File file = new File(audioDir);

        if (file.listFiles() != null) {
            for (File f : file.listFiles()) {
                Log.d("DIALOGUE", "Deleting file at " + f);
                f.delete();
            }
        }
	}
	
	/**
	 * Returns the live list, which the next synthesizeToFiles call clears and refills.
	 */
	public List<String> getFilePaths() {
		return this.filePaths;
	}
	
	public void synthesizeToFiles(String text, String filePrefix) {
		Log.d("DIALOGUE", "writeToFile -> Ready? " + Boolean.toString(ready));
        // The per-run state is reset first so the indexes and the completion count reported by the
        // listener refer only to this text.
        this.utteranceIds.clear();
        this.filePaths.clear();
        this.completedCount = 0;

        List<String> chunks = splitIntoChunks(text);
        Bundle params = new Bundle();
        HashMap<String, String> legacyParams = new HashMap<String, String>();

        // The listener closes over this run's chunks, so each new call replaces it with one that
        // counts against the new chunk total.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                Log.d("DIALOGUE", "Done with utterance " + utteranceId);

                // onChunkDone reports the finished chunk's index. When every chunk is done,
                // onAllChunksDone reports the total.
                completedCount++;

                if (callback != null) {
                    callback.onChunkDone(utteranceIds.indexOf(utteranceId), chunks.size());
                }

                if (completedCount == chunks.size()) {
                    if (callback != null) {
                        if (callback != null) {
                            callback.onAllChunksDone(chunks.size());
                        }
                    }
                }
            }

            @Override
            public void onError(String utteranceId) {
                Log.d("DIALOGUE", "Error with utterance " + utteranceId);

                if (callback != null) {
                    // onChunkError reports the failing chunk's index, then the remaining queue
                    // is stopped.
                    callback.onChunkError(utteranceIds.indexOf(utteranceId));
                }

                tts.stop();
            }

            @Override
            public void onStart(String utteranceId) {
                Log.d("DIALOGUE", "Starting utterance " + utteranceId);

                if (callback != null) {
                    callback.onChunkStarted(utteranceIds.indexOf(utteranceId), chunks.size());
                }
            }
        });

        String audioDir = getAudioDirectory();
        File file = new File(audioDir);

        // mkdir creates only the last directory level, which is enough here because the parent is
        // the app's files directory.
        if (!file.exists()) file.mkdir();

        for (int i=0; i<chunks.size(); i++) {
            // Files are named prefix-index.wav, so for prefix "a" and two chunks the paths end in
            // a-0.wav and a-1.wav, in the same order as filePaths.
            String fileNum = Integer.toString(i);
            String fileName = filePrefix + "-" + fileNum + ".wav";
            String id = UUID.randomUUID().toString();
            String path = audioDir + "/" + fileName;

            utteranceIds.add(id);
            filePaths.add(path);

            // API 21 and later take a Bundle and a File with an explicit utterance id; older
            // versions use the HashMap form with a path string. The one params object is reused
            // and has its id overwritten on each pass.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File outFile = new File(audioDir, fileName);

                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                int queueResult = tts.synthesizeToFile(chunks.get(i), params, outFile, id);

                // A chunk the engine refuses to queue is reported by index, queued work is stopped
                // and no later chunks are queued; its path has already been added to filePaths.
                if (queueResult == TextToSpeech.ERROR) {
                    if (this.callback != null) {
                        this.callback.onChunkError(i);
                    }

                    tts.stop();
                    return;
                }
            } else {
                legacyParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
                tts.synthesizeToFile(chunks.get(i), legacyParams, path);
            }
        }
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			String lang = DialogueUtils.getCurrentLanguageCode(context);

            // The language code is mapped to a voice locale: "es" and "pt" get fixed regional
            // variants, "italiano" and "it" both map to Italian, and any other code becomes a
            // plain Locale of that code.
            switch (lang) {
                case "en":
                    tts.setLanguage(Locale.US);
                    break;
                case "es":
                    tts.setLanguage(new Locale("es", "MX"));
                    break;
                case "fr":
                    tts.setLanguage(Locale.FRENCH);
                    break;
                case "pt":
                    tts.setLanguage(new Locale("pt", "br"));
                    break;
                case "italiano":
                case "it":
                    tts.setLanguage(Locale.ITALIAN);
                    break;
                default:
                    tts.setLanguage(new Locale(lang));
                    break;
            }

			// ready is true only after a successful engine start.
			ready = true;
		}
		else {
            ready = false;
		}
	}
}
