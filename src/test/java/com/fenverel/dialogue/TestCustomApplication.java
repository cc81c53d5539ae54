package com.fenverel.dialogue;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

/**
 * The app as its host runs it (named in robolectric.properties): Android starts the file download
 * service that FileDownloader's manifest declares, which Robolectric leaves to the test, and ends
 * it with the app's process after each test.
 */
public class TestCustomApplication extends CustomApplication implements TestLifecycleApplication {

    private ServiceController<FileDownloadService.SharedMainProcessService> downloadService;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadService = Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        downloadService.destroy();
    }
}
