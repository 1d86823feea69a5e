// Stand-in for Glide's RequestBuilder: loads one image from assets, http(s) or a file on a
// background thread, decodes it with BitmapFactory and delivers it on the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.target.CustomTarget;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestBuilder<T> {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String FILE_PREFIX = "file://";
    private static final int TIMEOUT_MILLIS = 15000;

    private final Context context;
    private final Class<T> resourceClass;
    private String model;

    RequestBuilder(Context context, Class<T> resourceClass) {
        this.context = context;
        this.resourceClass = resourceClass;
    }

    public RequestBuilder<T> load(String model) {
        this.model = model;
        return this;
    }

    /**
     * Accepted for call compatibility; the stand-in shows no placeholder.
     */
    public RequestBuilder<T> placeholder(Drawable drawable) {
        return this;
    }

    /**
     * Loads on a new background thread; the target gets onResourceReady (with a null transition)
     * or onLoadFailed(null) on the main thread.
     */
    public <Y extends CustomTarget<T>> Y into(final Y target) {
        final String source = model;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(source);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final T resource = bitmap == null ? null : toResource(bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resource != null) {
                            target.onResourceReady(resource, null);
                        } else {
                            target.onLoadFailed(null);
                        }
                    }
                });
            }
        }, "RequestBuilder-load");
        loader.setDaemon(true);
        loader.start();
        return target;
    }

    private T toResource(Bitmap bitmap) {
        if (resourceClass == Bitmap.class) {
            return resourceClass.cast(bitmap);
        }
        return resourceClass.cast(new BitmapDrawable(context.getResources(), bitmap));
    }

    private Bitmap decode(String source) throws IOException {
        if (source == null || source.isEmpty()) {
            throw new IOException("No image source given");
        }
        if (source.startsWith(ASSET_PREFIX)) {
            try (InputStream in = context.getAssets().open(source.substring(ASSET_PREFIX.length()))) {
                return checked(BitmapFactory.decodeStream(in), source);
            }
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + source);
                }
                try (InputStream in = connection.getInputStream()) {
                    return checked(BitmapFactory.decodeStream(in), source);
                }
            } finally {
                connection.disconnect();
            }
        }
        String path = source.startsWith(FILE_PREFIX) ? source.substring(FILE_PREFIX.length()) : source;
        return checked(BitmapFactory.decodeFile(path), source);
    }

    private static Bitmap checked(Bitmap bitmap, String source) throws IOException {
        if (bitmap == null) {
            throw new IOException("Could not decode " + source);
        }
        return bitmap;
    }
}
