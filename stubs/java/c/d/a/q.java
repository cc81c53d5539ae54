// Stand-in for FileDownloader's FileDownloader: queues download tasks per listener and runs them one after another.
package c.d.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class q {

    private static q instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "file-download-queue");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<a_2> queued = new ArrayList<>();

    /** One-time set-up, from the Application. */
    public static synchronized void g(Context context) {
        instance = new q();
    }

    public static synchronized q d() {
        if (instance == null) {
            instance = new q();
        }
        return instance;
    }

    /** Creates a task for the URL; it runs once queued with s() and started with j(). */
    public a_2 c(String url) {
        return new a_2(this, url);
    }

    synchronized void enqueue(a_2 task) {
        queued.add(task);
    }

    /**
     * Starts every queued task whose listener is the given one. Tasks always run one after
     * another on the queue's worker thread.
     */
    public synchronized void j(i listener, boolean serial) {
        Iterator<a_2> it = queued.iterator();
        while (it.hasNext()) {
            final a_2 task = it.next();
            if (task.listener == listener) {
                it.remove();
                worker.execute(() -> task.download(mainHandler));
            }
        }
    }
}
