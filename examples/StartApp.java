package com.fenverel.dialogue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenverel.dialogue.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way its host would: the server stand-in on a free loopback port, then
 * MainActivity. Prints what the screen shows and writes a picture of the window to target/.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppDriver.startServer();
        System.out.println("Server stand-in at " + server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.current_issue_recyclerview);
        AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1
                && list.getChildCount() > 1);

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Selected tab: " + activity.getCurrentTab());
        for (String row : AppDriver.rows(list)) {
            System.out.println("  " + row);
        }

        // Ion loads an image when its drawable is first drawn and fades it in, so the window is
        // drawn frame by frame, as a device does, while the looper runs for a moment.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        long start = System.currentTimeMillis();
        AppDriver.idleUntil(() -> {
            window.draw(canvas);
            return System.currentTimeMillis() - start > 2000;
        });
        try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: target/start-app.png");
        server.stop();
    }
}
