// Stand-in for Ion's Builders: the request builder types of the Ion.with(context).load(url) chains.
package com.koushikdutta.ion.builder;

import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.ProgressCallback;

import java.nio.charset.Charset;

public interface Builders {
    interface Any {
        /** Ways to read the reply; each starts the request, and callbacks run on the main thread. */
        interface F {
            Future<String> asString(Charset charset);

            Future<JsonObject> asJsonObject();

            <T> Future<T> as(TypeToken<T> type);
        }

        /** A request without a body: a GET. */
        interface B extends F {
            B progress(ProgressCallback callback);

            /** Connect and read timeout in milliseconds. */
            B setTimeout(int milliseconds);

            /** Adds a form field: the request becomes a POST application/x-www-form-urlencoded. */
            U setBodyParameter(String name, String value);

            /** GETs the image and shows it in the view. */
            void intoImageView(ImageView imageView);
        }

        /** A request with a form body: a POST. */
        interface U extends F {
            U setBodyParameter(String name, String value);

            /** Tags the request so that Ion.getDefault(context).cancelAll(group) cancels it. */
            U group(Object group);
        }
    }
}
