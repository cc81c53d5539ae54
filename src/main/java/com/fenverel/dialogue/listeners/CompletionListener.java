package com.fenverel.dialogue.listeners;

/**
 * Single callback signalling that an operation has finished.
 */
public interface CompletionListener {
    void onComplete();
}
