/*
 * Sets up the file download library once when the process starts, and keeps a weak reference to
 * the application so that other classes can get a Context through getContext.
 */
package com.fenverel.dialogue;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;

import java.lang.ref.WeakReference;

public class CustomApplication extends Application {
    private static WeakReference<Context> contextRef;

    /**
     * This holds a value only after onCreate has stored the reference.
     */
    public static Context getContext() {
        return CustomApplication.contextRef.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(getApplicationContext());
        CustomApplication.contextRef = new WeakReference<Context>(this);
    }
}
