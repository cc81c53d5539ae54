/*
 * Holds one image's source-to-saved name mapping, download id and byte counts; both counts start
 * at -1, meaning unknown until progress is reported.
 */
package com.fenverel.dialogue.models;

public class ImageDownload {

    public String initialSrcName;
    public String finalSrcName;
    public int downloadId;
    public long totalDownloaded;
    public long totalToDownload;

    public ImageDownload(String initialSrcName, String finalSrcName, int downloadId) {
        this.initialSrcName = initialSrcName;
        this.finalSrcName = finalSrcName;
        this.downloadId = downloadId;
        this.totalDownloaded = -1;
        this.totalToDownload = -1;
    }

}
