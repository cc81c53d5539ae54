/*
 * Downloads articles for offline reading in stages. downloadArticle records a FileDownloadInfo
 * under the article Uuid and posts to the article API. handleArticleResponse checks the JSON
 * reply, parses its html and collects the image references and header images. queueImageDownloads
 * fetches those files into the graphics directory. finishDownload points the image attributes at
 * the local files, writes the html and updates the database. A downloads entry lasts from the
 * request until success or failure and blocks a second download of the same article. Listeners,
 * held weakly, hear progress, success, errors and deletions.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import com.fenverel.dialogue.R;
import com.fenverel.dialogue.listeners.ArticleDownloadListener;
import com.fenverel.dialogue.models.Article;
import com.fenverel.dialogue.models.FileDownloadInfo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class ArticleDownloadManager {
    /**
     * Weak references let a listener be garbage collected without calling removeListener; cleared
     * entries are skipped when notifying and removed by removeListener.
     */
    private ArrayList<WeakReference<ArticleDownloadListener>> listeners = new ArrayList<>();
    /**
     * Keyed by article Uuid. The map is synchronized because entries are read and removed from the
     * background task in finishDownload as well as from network and downloader callbacks.
     */
    private Map<String, FileDownloadInfo> downloads = Collections.synchronizedMap(new HashMap<String, FileDownloadInfo>());
    private static ArticleDownloadManager instance;

    /**
     * Called once the image tasks report DONE, or straight away when the article has no images.
     * The work runs on an AsyncTask executor thread, and success is reported on the UI thread only
     * after the html file is written and the saved name and update flag are stored in the
     * database.
     */
    private void finishDownload(final Context context, final String uuid) {
        Log.d("[Dialogue]", "Download did finish");

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final FileDownloadInfo info = getDownloadInfo(uuid);
                // The entry may already be gone if an image error or deleteArticle removed it, so
                // a generic error is reported and nothing is written.
                if (info == null) {
                    DialogueUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyError(null, context.getString(R.string.download_error));
                        }
                    });
                    removeDownloadInfo(uuid);
                    return;
                }

                info.isComplete = true;
                // Both flags are also set on the no-image path, where hasStartedImageDownload had
                // not been set earlier.
                info.hasStartedImageDownload = true;

                int downloadCount = info.getNumberOfImageDownloads();

                // With no recorded image downloads, the document is serialized unchanged.
                if (downloadCount > 0) {
                    Elements images = info.htmlDocument.select("img");

                    // Fix src attributes to correctly point to local files
                    for (int i = 0; i < images.size(); i++) {
                        Node node = images.get(i);
                        String src = node.attr("src");
                        if (src != null && !src.equals("")) {
                            // getFinalSrcName maps the original attribute value to its local
                            // relative path. That value is the same string handleArticleResponse
                            // queued as a download name, so a srcset is passed whole and not split
                            // into candidates.
                            node.attr("src", info.getFinalSrcName(src));
                        }

                        String srcset = node.attr("srcset");
                        if (srcset != null && !srcset.equals("")) {
                            node.attr("srcset", info.getFinalSrcName(srcset));
                        }
                    }

                    Elements pictures = info.htmlDocument.select("source");
                    for (int i = 0; i < pictures.size(); i++) {
                        Node node = pictures.get(i);
                        String srcset = node.attr("srcset");
                        if (srcset != null && !srcset.equals("")) {
                            node.attr("srcset", info.getFinalSrcName(srcset));
                        }
                    }
                }

                // This serialized document becomes the in-memory html, and the same string is
                // written to disk below.
                info.article.html = info.htmlDocument.toString();

                // Save article html
                String articleDirectory = AppPaths.getArticlesDirectory(context);
                File articleFile = new File(articleDirectory, info.article.Uuid);

                try {
                    Log.d("[Dialogue]",  "Writing html");

                    // A file left by an earlier download of this article is removed before the new
                    // html is written.
                    if (articleFile.exists()) {
                        articleFile.delete();
                    }

                    try (FileOutputStream outputStream = new FileOutputStream(articleFile)) {
                        // String.getBytes() uses the platform default charset, which on Android is
                        // UTF-8.
                        outputStream.write(info.article.html.getBytes());
                    }
                } catch (final IOException e) {
                    DialogueUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyError(info.article, e.getLocalizedMessage());
                            removeDownloadInfo(info.article.Uuid);
                        }
                    });

                    // After a failed write, the in-memory html and saved name are blanked so the
                    // article does not look downloaded; the entry is removed on the UI thread
                    // after the error is reported.
                    info.article.html = "";
                    info.article.savedName = "";
                    return;
                }

                // The saved name and the cleared update flag are stored only after the file write
                // has succeeded.
                info.article.savedName = info.article.Uuid;
                info.article.updateSavedNameInDb(context);
                info.article.downloadNeedsUpdate = false;
                info.article.updateHashAndNeedsUpdateInDb(context);

                Log.d("[Dialogue]", "Done downloading!");

                DialogueUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("[Dialogue]", "Running success on main thread...");
                        notifySuccess(info.article);
                    }
                });

                // This runs right after success is posted, so the entry may already be gone when
                // listeners get onDownloadSuccess, and getDownloadStatus then returns null for
                // this article.
                removeDownloadInfo(info.article.Uuid);
            }
        });
    }

    /**
     * Creates one FileDownloader task for each distinct image name. All tasks share one listener
     * and are started as a serial queue. Each task id is recorded in the FileDownloadInfo so
     * completions and progress can be matched back to it. The completion that brings the status to
     * DONE triggers finishDownload.
     */
    private void queueImageDownloads(final Context context, final FileDownloadInfo downloadInfo, ArrayList<String> images) {
        FileDownloadListener downloadListener = new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
               Log.d("[DIALOGUE]", "Task " + Integer.toString(task.getId()) + " COMPLETE! ");
                // The entry is looked up again by Uuid, so a download already ended by an error or
                // a deletion is ignored instead of being finished.
                FileDownloadInfo info = getDownloadInfo(downloadInfo.article.Uuid);
                if (info != null) {
                    info.setDownloadIDAsComplete(task.getId());
                    FileDownloadInfo.FileDownloadStatus downloadStatus = info.getStatus();
                    if (downloadStatus == FileDownloadInfo.FileDownloadStatus.DONE) {
                        finishDownload(context, downloadInfo.article.Uuid);
                    }
                }
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d("[DIALOGUE]", "Task " + Integer.toString(task.getId()) + " -> " + Integer.toString(soFarBytes) + " " + Integer.toString(totalBytes));
                // Progress is recorded per task id, and listeners receive the combined value
                // returned by getDownloadProgress.
                downloadInfo.updateDownloadProgress(task.getId(), soFarBytes, totalBytes);
                notifyProgress(downloadInfo.article, downloadInfo.getDownloadProgress());
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // One failing image ends the whole article download: the error is reported and the
                // entry removed, so later completions from the same queue find no entry.
                notifyError(downloadInfo.article, e.getLocalizedMessage());
                removeDownloadInfo(downloadInfo.article.Uuid);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }
        };

        for (String downloadName : images) {
            // Repeated names, such as the same src on two img tags or a header image also used in
            // the body, are queued once.
            if (downloadInfo.hasImageDownloadForName(downloadName)) {
                continue;
            }

            String url;

            // Entries without the base URL are prefixed with it.
            if (downloadName.contains(AppPaths.getBaseUrl())) {
                url = downloadName;
            } else {
                // For example, "img/a.jpg" becomes the base URL plus "/img/a.jpg". A name starting
                // with "/" or "../" leaves a doubled slash or a dot segment, which the cleanup
                // below collapses.
                url = AppPaths.getBaseUrl() + "/" + downloadName;
            }

            // The last path segment is used only to recognize the portrait and landscape header
            // images.
            String urlName = url.substring(url.lastIndexOf('/') + 1, url.length());
            String fileName = DialogueUtils.buildImageFileName(downloadInfo.article, downloadName.replace(" ", ""));

            // When the last segment appears in either header URL, any spaces left in the built
            // file name are removed as well.
            if (downloadInfo.article.landscapeHeader != null &&
                    !downloadInfo.article.landscapeHeader.equals("") &&
                    downloadInfo.article.landscapeHeader.contains(urlName)) {
                fileName = fileName.replace(" ", "");
            }

            if (downloadInfo.article.portraitHeader != null &&
                    !downloadInfo.article.portraitHeader.equals("") &&
                    downloadInfo.article.portraitHeader.contains(urlName)) {
                fileName = fileName.replace(" ", "");
            }

            // Collapse "/../" and "//" path segments into single slashes, keeping the scheme's "//"
            String finalUrl = url.replace("/../", "/").replaceAll("(?<!:)//", "/");
            BaseDownloadTask download = FileDownloader.getImpl().create(finalUrl);
            download.setPath(AppPaths.getGraphicsDirectory(context) + "/" + fileName);
            // A file left from an earlier download of the article is fetched again rather than
            // reused.
            download.setForceReDownload(true);
            // At most 100 progress callbacks per task, and no more often than every 100 ms.
            download.setCallbackProgressTimes(100);
            download.setCallbackProgressMinInterval(100);
            download.setListener(downloadListener);

            // ready() puts the task in the listener's queue and returns its id without starting
            // it; the queue is started after the loop.
            int downloadID = download.ready();

            // Record the path relative to the graphics folder, not the full path
            downloadInfo.addImageDownload(downloadName, AppPaths.getGraphicsFolderName() + "/" + fileName, downloadID);
        }

        // Passing true runs the queued tasks one after another instead of in parallel.
        FileDownloader.getImpl().start(downloadListener, true);
    }

    /**
     * containsKey and get are two separate locked calls, so an entry removed between them gives
     * null, the same as a missing entry.
     */
    private FileDownloadInfo getDownloadInfo(String uuid) {
        if (downloads.containsKey(uuid)) {
            return downloads.get(uuid);
        }

        return null;
    }

    /**
     * Created lazily; the method is synchronized so concurrent first calls share one instance.
     */
    synchronized public static ArticleDownloadManager getInstance() {
        if (instance == null) {
            instance = new ArticleDownloadManager();
        }

        return instance;
    }

    /**
     * Used for Ion transport failures; removing the entry lets the same article be downloaded
     * again.
     */
    private void handleDownloadError(Article article, Exception e) {
        notifyError(article, e.getLocalizedMessage());
        removeDownloadInfo(article.Uuid);
    }

    /**
     * Runs in the Ion callback. It expects JSON with "status-code" and, on 200, an "id" matching
     * the Uuid and a non-empty "html". Each rejection reports an error and removes the entry,
     * except a non-200 reply or a JSON error arriving after the entry is already gone, which is
     * dropped without notice.
     */
    private void handleArticleResponse(Context context, String downloadUuid, String data) {
        FileDownloadInfo downloadInfo = getDownloadInfo(downloadUuid);

        try {
            JSONObject jsonObject = new JSONObject(data);
            int statusCode = jsonObject.getInt("status-code");

            if (statusCode != 200) {
                if (downloadInfo != null) {
                    String error = jsonObject.getString("error");
                    notifyError(downloadInfo.article, error);
                    removeDownloadInfo(downloadInfo.article.Uuid);
                }
                return;
            }

            // The numeric id is compared as a decimal string, so id 42 matches only the Uuid "42".
            String uuid = Integer.toString(jsonObject.getInt("id"));
            Article article = (downloadInfo != null) ? downloadInfo.article : null;
            if (article == null || !uuid.equals(article.Uuid)) {
                notifyError(article, context.getString(R.string.download_error_bad_info));
                removeDownloadInfo(downloadUuid);
                return;
            }

            ArrayList<String> images = new ArrayList<String>();
            String html = jsonObject.getString("html");

            if (html != null && !html.equals("")) {
                DialogueUtils.logMessage("Parsing article html with uuid " + downloadUuid);
                try {
                    // The XML parser keeps the markup as given, without the html, head and body
                    // wrapper that the HTML parser adds.
                    downloadInfo.htmlDocument = Jsoup.parse(html, "", Parser.xmlParser());
                } catch (Exception e) {
                    DialogueUtils.logException(e);
                    String errorMessage = context.getString(R.string.unable_parse_html_download);
                    notifyError(downloadInfo.article, errorMessage);
                    removeDownloadInfo(downloadInfo.article.Uuid);
                    return;
                }

                Elements imgElements = downloadInfo.htmlDocument.select("img");
                for (int i = 0; i < imgElements.size(); i++) {
                    Element element = imgElements.get(i);
                    String src = element.attr("src");
                    if (src != null && !src.equals("")) {
                        // Each src and each whole srcset value becomes one download name;
                        // finishDownload later uses these same strings to rewrite the attributes.
                        images.add(src);
                    }

                    String srcset = element.attr("srcset");
                    if (srcset != null && !srcset.equals("")) {
                        images.add(srcset);
                    }
                }

                Elements pictures = downloadInfo.htmlDocument.select("source");
                for (int i = 0; i < pictures.size(); i++) {
                    Element element = pictures.get(i);
                    String srcset = element.attr("srcset");
                    if (srcset != null && !srcset.equals("")) {
                        images.add(srcset);
                    }
                }
            } else {
                String errorMessage = context.getString(R.string.unable_parse_html_download);
                notifyError(downloadInfo.article, errorMessage);
                removeDownloadInfo(downloadInfo.article.Uuid);
                return;
            }

            // Empty header values and the text "null" are skipped.
            if (article.portraitHeader != null && !article.portraitHeader.equals("") && !article.portraitHeader.equals("null")) {
                images.add(article.portraitHeader);
            }

            if (article.landscapeHeader != null && !article.landscapeHeader.equals("") && !article.landscapeHeader.equals("null")) {
                images.add(article.landscapeHeader);
            }

            // With images, the download stays open until the image queue finishes; without them it
            // completes at once.
            if (images.size() > 0) {
                downloadInfo.hasStartedImageDownload = true;
                queueImageDownloads(context, downloadInfo, images);
            } else {
                // No images to fetch: finish right away and clear the update flag
                finishDownload(context, article.Uuid);
                // These run on this thread while finishDownload works in the background, so the
                // update flag is stored twice on this path.
                article.downloadNeedsUpdate = false;
                article.updateHashAndNeedsUpdateInDb(context);
            }
        } catch (JSONException e) {
            if (downloadInfo != null) {
                notifyError(downloadInfo.article, e.getLocalizedMessage());
                removeDownloadInfo(downloadInfo.article.Uuid);
            }
        }
    }

    /**
     * Listeners get onDownloadError until one returns true, and every later listener gets
     * onDownloadFailed instead. For example, with three listeners where the first returns false
     * and the second true, the third only gets onDownloadFailed. The article may be null.
     */
    private void notifyError(Article article, String errorMessage) {
        boolean hasHandledModal = false;
        for (WeakReference<ArticleDownloadListener> listenerRef : listeners) {
            ArticleDownloadListener listener = listenerRef.get();
            if (listener != null) {
                if (!hasHandledModal) {
                    hasHandledModal = listener.onDownloadError(article, errorMessage);
                } else {
                    listener.onDownloadFailed(article);
                }
            }
        }
    }

    private void notifyProgress(Article article, int progress) {
        for (WeakReference<ArticleDownloadListener> listenerRef : listeners) {
            ArticleDownloadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onDownloadProgress(article, progress);
            }
        }
    }

    private void notifySuccess(Article article) {
        Log.d("[Dialogue]", "Propogating success message...");
        for (WeakReference<ArticleDownloadListener> listenerRef : listeners) {
            ArticleDownloadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onDownloadSuccess(article);
            }
        }
    }

    /**
     * Removing the entry ends the download as far as getDownloadStatus and the duplicate check in
     * downloadArticle are concerned.
     */
    private void removeDownloadInfo(String uuid) {
        if (downloads.containsKey(uuid)) {
            downloads.remove(uuid);
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice receives each event twice.
     */
    public void addListener(ArticleDownloadListener listener) {
        listeners.add(new WeakReference<ArticleDownloadListener>(listener));
    }

    /**
     * Dropping the entry means later image completions for this article find nothing, so an
     * in-progress download is not finished. The files are then deleted and each live listener is
     * told.
     */
    public void deleteArticle(Article article, Context context) {
        FileDownloadInfo info = getDownloadInfo(article.Uuid);
        if (info != null) {
            downloads.remove(article.Uuid);
        }

        article.deleteFromDisk(context);

        for (WeakReference<ArticleDownloadListener> listenerRef : listeners) {
            ArticleDownloadListener listener = listenerRef.get();
            if (listener != null) {
                listener.onArticleDeleted(article);
            }
        }
    }

    public void downloadArticle(final Article article, final Context context) {
        final String downloadId = article.Uuid;

        // Extra data loading and URL fixing run before the duplicate check, so they also run for a
        // call that gets rejected.
        article.loadExtraData(context);
        article.fixImageURLs();

        if (downloads.containsKey(downloadId)) {
            notifyError(article, context.getString(R.string.download_error_already_downloading));
            return;
        }

        // The entry is stored before the request, so a second call for the same Uuid is rejected
        // until this download ends.
        downloads.put(downloadId, new FileDownloadInfo(article));

        Log.d("[Dialogue]", "Getting here");

        DialogueUtils.logMessage("Downloading article with uuid " + downloadId);
        // Posts the article id, the html-only flag, the OS and the app version as form fields,
        // then reads the reply as UTF-8 text.
        Ion.with(context)
                .load(AppPaths.getArticleApiUrl())
                .setBodyParameter("id", downloadId)
                .setBodyParameter("html-only", "*")
                .setBodyParameter("os", DialogueUtils.getAndroidVersionString())
                .setBodyParameter("sw-ver", DialogueUtils.getAppVersion())
                .asString(Charsets.UTF_8)
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            handleDownloadError(article, e);
                            Log.d("[Dialogue]", "Error = " + e.getMessage());
                        } else {
                            handleArticleResponse(context, downloadId, result);
                        }
                    }
                });
    }

    /**
     * Returns null when the article is null or has no download in progress.
     */
    public FileDownloadInfo.FileDownloadStatus getDownloadStatus(Article article) {
        if (article == null) {
            return null;
        }

        FileDownloadInfo info = getDownloadInfo(article.Uuid);
        if (info != null) {
            return info.getStatus();
        } else {
            return null;
        }
    }

    public void removeListener(ArticleDownloadListener listener) {
        if (listeners == null) {
            return;
        }

        // Loops by index and steps back after each removal, so the element shifted into slot i is
        // not skipped. For example, removing A from [A, cleared, B]: A is removed at i=0, i
        // returns to 0 and the cleared reference is removed, then B is kept.
        for (int i = 0; i < listeners.size(); i++) {
            WeakReference<ArticleDownloadListener> listenerRef = listeners.get(i);
            if (listenerRef == null) {
                // Clean up the stale reference while we're looping
                listeners.remove(i);
                i -= 1;
                continue;
            }

            ArticleDownloadListener otherListener = listenerRef.get();
            if (otherListener == null || otherListener == listener) {
                listeners.remove(i);
                i -= 1;
            }
        }
    }
}
