// Stand-in for Ion: starts HTTP requests on a background executor and cancels them by group.
package com.koushikdutta.ion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Ion {
    private static Ion defaultInstance;

    final Executor executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Ion");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Running requests that were given a group, with that group.
     */
    private final Map<SimpleFuture<?>, Object> groups = new HashMap<>();

    public static synchronized Ion getDefault(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new Ion();
        }
        return defaultInstance;
    }

    public static LoadBuilder<Builders.Any.B> with(Context context) {
        return new IonRequest(getDefault(context));
    }

    /**
     * Cancels every running request of the group. Their callbacks are not called.
     */
    public void cancelAll(Object group) {
        synchronized (groups) {
            Iterator<Map.Entry<SimpleFuture<?>, Object>> it = groups.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<SimpleFuture<?>, Object> entry = it.next();
                if (entry.getValue() == group) {
                    entry.getKey().cancelSilently();
                    it.remove();
                }
            }
        }
    }

    void track(SimpleFuture<?> future, Object group) {
        if (group != null) {
            synchronized (groups) {
                groups.put(future, group);
            }
        }
    }

    /**
     * Completes the future on the main thread, unless it was cancelled before then.
     */
    <T> void complete(final SimpleFuture<T> future, final Exception error, final T result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (groups) {
                groups.remove(future);
            }
            future.setComplete(error, result);
        });
    }
}
