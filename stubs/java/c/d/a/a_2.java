// Stand-in for FileDownloader's BaseDownloadTask: one URL fetched into one file, reporting to its listener.
package c.d.a;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class a_2 {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final q queue;
    private final String url;
    private final int id = nextId.getAndIncrement();
    private String path;
    private boolean forceReDownload;
    private int progressTimes;
    private int progressIntervalMs;
    i listener;

    a_2(q queue, String url) {
        this.queue = queue;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    /** The file the download is written to. */
    public a_2 m(String path) {
        this.path = path;
        return this;
    }

    /** Download even when the file already exists. */
    public a_2 h(boolean forceReDownload) {
        this.forceReDownload = forceReDownload;
        return this;
    }

    /** At most this many progress reports per download. */
    public a_2 K(int times) {
        this.progressTimes = times;
        return this;
    }

    /** At least this many milliseconds between progress reports. */
    public a_2 Q(int intervalMs) {
        this.progressIntervalMs = intervalMs;
        return this;
    }

    public a_2 T(i listener) {
        this.listener = listener;
        return this;
    }

    /** Queues the task for q.j(listener, ...) and returns its id. */
    public int s() {
        queue.enqueue(this);
        return id;
    }

    /** Runs on the queue's worker thread; the listener is called on the main thread. */
    void download(Handler main) {
        File file = new File(path);
        if (!forceReDownload && file.exists()) {
            main.post(() -> listener.b(this));
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                final int total = connection.getContentLength();
                long step = total > 0 && progressTimes > 0 ? total / progressTimes : 0;
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int soFar = 0;
                    int reported = 0;
                    long reportedAt = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        soFar += n;
                        long now = System.currentTimeMillis();
                        if (soFar - reported >= step && now - reportedAt >= progressIntervalMs) {
                            final int progress = soFar;
                            main.post(() -> listener.h(this, progress, total));
                            reported = soFar;
                            reportedAt = now;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            main.post(() -> listener.b(this));
        } catch (final Exception e) {
            file.delete();
            main.post(() -> listener.d(this, e));
        }
    }
}
