/*
 * Tracks one article's offline download: its parsed HTML, then the images it references, each with
 * a download id and a mapping from original source name to saved name. Callers register images
 * with addImageDownload, report byte counts through updateDownloadProgress and mark ids done with
 * setDownloadIDAsComplete, which sets isComplete once as many ids are done as images are
 * registered. getStatus derives the phase from the two flags, and getDownloadProgress averages
 * per-image fractions into a value out of 1000.
 */
package com.fenverel.dialogue.models;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

public class FileDownloadInfo {

    public Article article;
    public Document htmlDocument;

    private ArrayList<ImageDownload> mImageDownloads;
    /**
     * Download ids reported finished, compared against mImageDownloads only by count.
     */
    private ArrayList<Integer> mImageDownloadsCompleted;

    public boolean hasStartedImageDownload;
    public boolean isComplete;

    public FileDownloadInfo(Article article) {
        this.article = article;
        mImageDownloads = new ArrayList<>();
        mImageDownloadsCompleted = new ArrayList<>();
        hasStartedImageDownload = false;
        isComplete = false;
    }

    public enum FileDownloadStatus {
        GRABBING_HTML, DOWNLOADING_IMAGES, DONE
    }

    public void addImageDownload(String initialSrcName, String finalSrcName, int downloadId) {
        mImageDownloads.add(new ImageDownload(initialSrcName, finalSrcName, downloadId));
    }

    public int getDownloadProgress() {

        // -1 means no progress figure applies, either before image downloads start or after all
        // finish.
        if (isComplete || !hasStartedImageDownload)
            return -1;

        double totalDownloadProgress = 0;
        int totalImageDownloads = mImageDownloads.size();

        for (ImageDownload imageDownload : mImageDownloads) {

            int downloadId = imageDownload.downloadId;

            if (mImageDownloadsCompleted.contains(downloadId)) {
                // A finished image adds its full equal share of the total.
                double percentage = 1f / totalImageDownloads;
                totalDownloadProgress += percentage;
            } else {

                long totalDownloaded = imageDownload.totalDownloaded;
                long totalToDownload = imageDownload.totalToDownload;

                // Unknown data
                if (totalDownloaded == -1 || totalToDownload == -1) {
                    continue;
                }

                // Images with unknown sizes add nothing yet still count in the divisor. Example:
                // two images, one done and one at 50 of 200 bytes, give 0.5 + 50 / 200 / 2 =
                // 0.625.
                totalDownloadProgress += (double) totalDownloaded / (double) totalToDownload / (double) totalImageDownloads;
            }
        }

        // Scales to tenths of a percent, so 0.625 becomes 625.
        return (int) (totalDownloadProgress * 1000);
    }

    public String getFinalSrcName(String initialSrcName) {
        for (ImageDownload imageDownload : mImageDownloads) {
            if (imageDownload.initialSrcName.equals(initialSrcName)) {
                return imageDownload.finalSrcName;
            }
        }
        // An empty string means no image was registered under that source name.
        return "";
    }

    public int getNumberOfImageDownloads() {
        return mImageDownloads.size();
    }

    public FileDownloadStatus getStatus() {

        // isComplete outranks hasStartedImageDownload, so any completed download reports DONE.
        if (!hasStartedImageDownload && !isComplete)
            return FileDownloadStatus.GRABBING_HTML;

        if (hasStartedImageDownload && !isComplete)
            return FileDownloadStatus.DOWNLOADING_IMAGES;

        return FileDownloadStatus.DONE;
    }

    public boolean hasImageDownloadForName(String srcName) {
        for (ImageDownload imageDownload : mImageDownloads) {
            if (imageDownload.initialSrcName.equals(srcName)) {
                return true;
            }
        }
        return false;
    }

    public void setDownloadIDAsComplete(int downloadId) {
        mImageDownloadsCompleted.add(downloadId);
        if (mImageDownloadsCompleted.size() == mImageDownloads.size()) {
            isComplete = true;
        }
    }

    /**
     * Updates only the first image with that id; an unknown id is ignored.
     */
    public void updateDownloadProgress(int downloadId, long totalDownloaded, long totalToDownload) {

        for (ImageDownload imageDownload : mImageDownloads) {
            if (imageDownload.downloadId == downloadId) {
                imageDownload.totalDownloaded = totalDownloaded;
                imageDownload.totalToDownload = totalToDownload;
                break;
            }
        }
    }
}
