/*
 * Enumerates the stages an article download can show, including needing an update.
 */
package com.fenverel.dialogue.models;

public enum ArticleDownloadViewState {

    NOT_DOWNLOADED,
    STARTING_DOWNLOAD,
    DOWNLOADING_IMAGES,
    DOWNLOAD_COMPLETE,
    NEEDS_UPDATE;
}
