// Stand-in for Ion's ProgressCallback: told how much of a reply has arrived.
package com.koushikdutta.ion;

public interface ProgressCallback {
    /**
     * Called on the download thread after each chunk of the reply body.
     *
     * @param downloaded bytes read so far
     * @param total      the reply's Content-Length, or -1 when the server does not send one
     */
    void onProgress(long downloaded, long total);
}
