// Stand-in for pdfviewpager's RemotePDFViewPager: downloads a PDF into the cache folder, then pages through it.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemotePDFViewPager extends ViewPager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadFile.Listener listener;
    private volatile boolean cancelled;

    public RemotePDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownloadFileListener(DownloadFile.Listener listener) {
        this.listener = listener;
    }

    /** Starts downloading the URL into the cache folder, named after the URL's last segment. */
    public void initializeDownload(final String url) {
        cancelled = false;
        final File destination = new File(getContext().getCacheDir(), FileUtil.extractFileNameFromURL(url));
        new Thread(new Runnable() {
            @Override
            public void run() {
                File partial = new File(destination.getPath() + ".part");
                try {
                    download(url, partial);
                    if (cancelled) {
                        partial.delete();
                        return;
                    }
                    if (!partial.renameTo(destination)) {
                        throw new IOException("Cannot move " + partial + " to " + destination);
                    }
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(url, destination.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    partial.delete();
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** Cancels the pending download; no further callbacks arrive. */
    public void cancel() {
        cancelled = true;
    }

    private void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            final int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int downloaded = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    final int progress = downloaded;
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgressUpdate(progress, total);
                        }
                    });
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Runs the callback on the main thread unless the download was cancelled meanwhile. */
    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && listener != null) {
                    callback.run();
                }
            }
        });
    }
}
