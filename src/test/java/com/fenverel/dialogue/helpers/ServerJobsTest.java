/*
 * A Robolectric test of push-token registration against a test server. It starts a fresh server
 * before each test and stops it afterwards. The test registers a token while the server is set to
 * fail, and checks that the request reached /api/push-register but nothing was kept. It then ends
 * the failures and advances the main looper, and expects the token to be stored with the value
 * "en".
 */
package com.fenverel.dialogue.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenverel.dialogue.AppDriver;
import com.fenverel.dialogue.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Push registration against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registrationIsKeptByTheServerAndRetriedAfterAnError() throws Exception {
        // The first attempt must arrive at the server and be refused, so the tokens() map is still
        // empty.
        server.failWith(503);
        new FirebaseInstanceIDService().registerToken("token-1", context);
        assertTrue(AppDriver.idleUntil(() -> !server.lastRequest("/api/push-register").isEmpty()));
        assertTrue(server.tokens().isEmpty());

        // The sleep, the idle and the two-minute idleFor give delayed work on the main looper time
        // to send the registration again.
        server.failWith(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(AppDriver.idleUntil(() -> server.tokens().containsKey("token-1")));
        assertEquals("en", server.tokens().get("token-1"));
    }
}
