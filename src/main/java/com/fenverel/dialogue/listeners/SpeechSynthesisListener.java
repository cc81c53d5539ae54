package com.fenverel.dialogue.listeners;

/**
 * Progress of the speech synthesis, by chunk.
 */
public interface SpeechSynthesisListener {
    void onAllChunksDone(int position);

    void onChunkError(int position);
    void onChunkStarted(int position, int count);
    void onChunkDone(int start, int destination);
}
