/*
 * Sends the device's Firebase token to the push registration endpoint and retries every two
 * minutes until the server replies with status-code 200. registerToken is the entry point.
 * isRegistering is set when a send starts and cleared only on success, so while an attempt or its
 * retries are pending, any new token passed to registerToken is ignored. Retries reuse the token
 * and context of the attempt that failed.
 */
package com.fenverel.dialogue.helpers;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    private boolean isRegistering = false;

    /**
     * Tries the application context, then the base context, then the application context again
     * inside a try. The result can still be null, and sendRegistrationToken then skips the send.
     */
    private Context getSafeContext() {
        Context context = getApplicationContext();
        if (context == null) {
            context = getBaseContext();
        }

        if (context == null) {
            try {
                context = getApplicationContext();
            } catch (NullPointerException e) {
                // Safe to ignore
            }
        }

        return context;
    }

    /**
     * Only a JSON reply with status-code 200 counts as success. Any other code, or a body that
     * does not parse, schedules a retry with the same token and leaves isRegistering true.
     */
    private void handleRegistrationResponse(final String token, String response, final Context context) {
        boolean success = false;
        try {
            JSONObject json = new JSONObject(response);
            int statusCode = json.getInt("status-code");

            if (statusCode == 200) {
                success = true;
                isRegistering = false;
                Log.d("[Dialogue]", "Successfully registered");
            }
        } catch (JSONException e) {
            success = false;
        }

        if (!success) {
            scheduleRetry(token, context);
        }
    }

    private void scheduleRetry(final String token, final Context context) {
        Log.d("[Dialogue]", "Failed to register for push notifications. Trying again in 2 minutes...");

        // The Handler is bound to the looper of the thread calling scheduleRetry. The delayed
        // Runnable calls sendRegistrationToken directly, which skips the isRegistering check in
        // registerToken.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRegistrationToken(token, context);
            }
        }, DateUtils.MINUTE_IN_MILLIS * 2);
    }

    /**
     * Sends the FCM token to the push registration endpoint.
     *
     * @param token The new token.
     */
    private void sendRegistrationToken(final String token, final Context inputContext) {
        // Returns before isRegistering is set, so a later valid token can still be registered.
        if (token == null || token.equals("")) {
            return;
        }

        Context context = inputContext;
        if (context == null) {
            context = getSafeContext();
            if (context == null) {
                return;
            }
        }

        // Set before the request and kept true through every retry until a 200 reply.
        isRegistering = true;
        Log.d("[Dialogue]", "Attempting to register for push notifications...");

        try {
            final Context callbackContext = context;
            Ion.with(context)
                    .load(AppPaths.getPushRegisterUrl())
                    .setBodyParameter("refresh-token", token)
                    .setBodyParameter("os", DialogueUtils.getAndroidVersionString())
                    .setBodyParameter("sw-ver", DialogueUtils.getAppVersion())
                    .setBodyParameter("language", DialogueUtils.getCurrentLanguageCode(context))
                    .asString(Charsets.UTF_8)
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String response) {
                            if (e != null) {
                                Log.d("[Dialogue]", "E ==  " + e.toString());
                            }

                            // Transport errors and empty bodies are retried the same way as
                            // non-200 replies.
                            if (e != null || response == null || response.equals("")) {
                                scheduleRetry(token, callbackContext);
                                return;
                            }

                            handleRegistrationResponse(token, response, callbackContext);
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while building the request are only logged, and no retry is
            // scheduled for them.
            DialogueUtils.logMessage("Unable to send registration token to server");
            DialogueUtils.logException(e);
        }
    }

    public void registerToken(String token, Context context) {
        // If we're in the process of registering, don't handle this token.
        if (isRegistering) {
            return;
        }

        sendRegistrationToken(token, context);
    }
}
