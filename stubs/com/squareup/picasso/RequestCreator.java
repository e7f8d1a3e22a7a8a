// Stand-in for Picasso's RequestCreator: get() fetches the image synchronously (HttpURLConnection
// for http(s), the ContentResolver for content:// and file://) and decodes it with BitmapFactory.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and decodes afresh on every call, with none of the library's memory cache, resizing or
 * transformations.
 */
public class RequestCreator {
    private final Picasso picasso;
    private final String path;

    RequestCreator(Picasso picasso, String path) {
        this.picasso = picasso;
        this.path = path;
    }

    public Bitmap get() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Method call should not happen from the main thread.");
        }
        // An empty path gives null here, whereas the library's load rejects it with
        // IllegalArgumentException.
        if (path == null || path.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        HttpURLConnection connection = null;
        InputStream input;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + path);
            }
            input = connection.getInputStream();
        } else if (picasso.context != null) {
            input = picasso.context.getContentResolver().openInputStream(uri);
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            input = new FileInputStream(uri.getPath());
        } else {
            throw new IOException("cannot load " + path);
        }
        if (input == null) {
            throw new IOException("cannot open " + path);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                throw new IOException("failed to decode " + path);
            }
            return bitmap;
        } finally {
            input.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
