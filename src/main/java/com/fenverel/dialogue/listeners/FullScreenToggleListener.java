package com.fenverel.dialogue.listeners;

/**
 * The host of an article view, asked to toggle full screen.
 */
public interface FullScreenToggleListener {
    void onToggleFullScreen();
}
