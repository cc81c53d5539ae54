// Stand-in for Ion's request builder: one request made with HttpURLConnection, read as text, JSON or an image.
package com.koushikdutta.ion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class IonRequest implements LoadBuilder<Builders.Any.B>, Builders.Any.B, Builders.Any.U {
    private final Ion ion;
    private String url;
    private StringBuilder form;
    private ProgressCallback progress;
    private int timeout = 30000;
    private Object group;

    IonRequest(Ion ion) {
        this.ion = ion;
    }

    @Override
    public Builders.Any.B load(String url) {
        this.url = url;
        return this;
    }

    @Override
    public Builders.Any.B progress(ProgressCallback callback) {
        this.progress = callback;
        return this;
    }

    @Override
    public Builders.Any.B setTimeout(int milliseconds) {
        this.timeout = milliseconds;
        return this;
    }

    @Override
    public Builders.Any.U setBodyParameter(String name, String value) {
        if (form == null) {
            form = new StringBuilder();
        } else {
            form.append('&');
        }
        form.append(encode(name)).append('=').append(encode(value));
        return this;
    }

    @Override
    public Builders.Any.U group(Object group) {
        this.group = group;
        return this;
    }

    @Override
    public Future<String> asString(final Charset charset) {
        return start(body -> new String(body, charset));
    }

    @Override
    public Future<JsonObject> asJsonObject() {
        return start(body -> JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    @Override
    public <T> Future<T> as(final TypeToken<T> type) {
        return start(body -> new Gson().<T>fromJson(new String(body, StandardCharsets.UTF_8), type.getType()));
    }

    @Override
    public void intoImageView(final ImageView imageView) {
        Future<Bitmap> future = start(body -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            return bitmap;
        });
        future.setCallback((e, bitmap) -> {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    private interface BodyParser<T> {
        T parse(byte[] body) throws Exception;
    }

    private <T> Future<T> start(final BodyParser<T> parser) {
        final SimpleFuture<T> future = new MainThreadFuture<>();
        ion.track(future, group);
        ion.executor.execute(() -> {
            try {
                ion.complete(future, null, parser.parse(fetch()));
            } catch (Exception e) {
                ion.complete(future, e, null);
            }
        });
        return future;
    }

    /**
     * Makes the request and returns the reply body, whatever the HTTP status.
     */
    private byte[] fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " without a body from " + url);
            }

            long total = connection.getContentLengthLong();
            long downloaded = 0;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream stream = in) {
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                    downloaded += count;
                    if (progress != null) {
                        progress.onProgress(downloaded, total);
                    }
                }
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * A future whose callback always runs on the main thread, even when it is set from another
     * thread after the future has completed.
     */
    private static class MainThreadFuture<T> extends SimpleFuture<T> {
        @Override
        public SimpleFuture<T> setCallback(final FutureCallback<T> callback) {
            if (callback == null) {
                return super.setCallback(null);
            }
            return super.setCallback((e, result) -> {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.onCompleted(e, result);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(e, result));
                }
            });
        }
    }
}
