/*
 * Serves cover images for content URIs by turning the URI path into an image reference and
 * streaming back a PNG. openFile tries, in order, the offline cache, an app drawable (for
 * references starting with "drawable"), then a synchronous HTTP(S) fetch through Picasso, and
 * falls back to a placeholder bitmap. The chosen bitmap is scaled, encoded to bytes, and written
 * into a pipe by a StreamCopyThread, while the caller gets the pipe's read end. The write, query,
 * insert and delete entry points throw, and getType guesses a MIME type from the last path
 * segment.
 */
package com.brivavan.mobile.android.nautilus;

import app.offline.CacheEntry;
import app.offline.Roster;

import app.bridge.BitmapLoader;
import app.bridge.AppLog;
import app.bridge.IoUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;

public class ImageContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        // Stays "" when the uri is null or the guess throws, and becomes null when the extension
        // is not recognised; for example, a segment ending in ".png" yields "image/png".
        String type = "";

        try {
            if (uri != null) {
                type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
            }
        } catch (Throwable ignored) {

        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ParcelFileDescriptor openFile (Uri uri, String mode) {
        // Example: a path of "/drawable%2Fcover" becomes "drawable%2Fcover" after the leading
        // slash is removed, then decodes to "drawable/cover", which getIdentifier accepts as a
        // type/name pair because the type argument is null.
        String path = uri.getEncodedPath();
        boolean isLoggingEnabled = NautilusApp.isLoggingEnabled();

        ParcelFileDescriptor[] pipe = null;

        try {
            if (isLoggingEnabled) {
                Log.i("nautilus", "CoverImage ContentProvider: request image");
            }

            path = path.replaceFirst("/", "");

            NautilusApp app = NautilusApp.getInstance();

            // The pipe is created before any lookup so the outer catch can close both ends on
            // every failure path.
            pipe = ParcelFileDescriptor.createPipe();

            String rosterURL = URLDecoder.decode(path, "UTF-8");
            Bitmap bitmap = null;

            boolean fromResources = !TextUtils.isEmpty(rosterURL) && rosterURL.startsWith("drawable");
            boolean current = false;

            if (!fromResources && app != null && app.offlineStore != null) {
                InputStream is = null;

                try {
                    TitleMetadata currentTitle = app.currentTitle;
                    if (currentTitle != null && !TextUtils.isEmpty(currentTitle.getCoverUrl())) {
                        // Only when the requested image is the current title's cover does the
                        // decoded bitmap get stored on that title.
                        current = URLDecoder.decode(app.currentTitle.getCoverUrl(), "UTF-8").equals(rosterURL);
                    }

                    Pair<Roster, CacheEntry> entry = app.clientState.findValidEntry(rosterURL);

                    // The lookup first uses the decoded reference and then falls back to the
                    // still-encoded path, so entries stored under either form are found.
                    if(entry == null)
                        entry = app.clientState.findValidEntry(path);

                    // An entry without a data file is skipped, and resolution continues with the
                    // later sources.
                    if(entry != null && entry.second.hasDataFile()) {
                        if (isLoggingEnabled) {
                            Log.i("nautilus", "CoverImage ContentProvider: use rostered image");
                        }

                        is = entry.second.openStream();
                        bitmap = BitmapFactory.decodeStream(is);

                        if (current)
                            app.currentTitle.setCoverBitmap(bitmap);
                    }
                } catch (Throwable e) {
                    // A failure while reading the cache is logged and not rethrown, so the
                    // drawable, network and placeholder steps still run.
                    AppLog.logError(5013, e);
                } finally {
                    IoUtils.closeQuietly(is);
                }
            }

            if(bitmap == null) {
                // Picasso's get() is a blocking fetch that must not run on the main thread, so the
                // network step is skipped there and the placeholder is used instead.
                boolean isUIThread = Looper.getMainLooper().isCurrentThread();

                if (fromResources) {
                    int id = app.getResources().getIdentifier(rosterURL, null, app.getPackageName());
                    // getIdentifier returns 0 when no resource matches, and in that case the
                    // remote and placeholder steps decide the result.
                    if (id != 0) {
                        if (isLoggingEnabled) {
                            Log.i("nautilus", "CoverImage ContentProvider: get drawable");
                        }

                        bitmap = BitmapLoader.decodeResource(id);
                    }
                }

                // Only http and https references are fetched; any other non-empty reference that
                // missed the cache falls through to the placeholder.
                if (bitmap == null && !isUIThread && !fromResources && !TextUtils.isEmpty(rosterURL) && isRemoteUrl(rosterURL)) {
                    try {
                        if (isLoggingEnabled) {
                            Log.i("nautilus", "CoverImage ContentProvider: retrieve image");
                        }

                        Picasso picasso = Picasso.get();
                        RequestCreator image = picasso.load(rosterURL);

                        bitmap = image.get();
                    } catch (Throwable e) {
                        if (isLoggingEnabled) {
                            Log.i("nautilus", "CoverImage ContentProvider: error retrieving image; " + e.getMessage());
                        }

                        bitmap = null;
                        AppLog.logError(5012, e);
                    }
                }

                if (bitmap == null) {
                    if (isLoggingEnabled) {
                        Log.i("nautilus", "CoverImage ContentProvider: use placeholder image");
                    }

                    bitmap = BitmapLoader.getPlaceholderBitmap();
                }
            }

            // Every result is stretched to exactly 500 by 500 pixels, so a 1000x1500 cover loses
            // its aspect ratio.
            int maxWidth = 500;
            int maxHeight = 500;

            // resize bitmap
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);

            // get in-memory stream of bitmap
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument, so 0 here does not degrade the
            // image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bufferStream);
            byte[] buffer = bufferStream.toByteArray();
            InputStream inputStream = new ByteArrayInputStream(buffer);

            // get output stream and hand off to the reader
            OutputStream outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            // The copy runs on its own thread because a pipe holds only a limited amount of data;
            // writing the whole buffer here before returning the read end could block.
            new StreamCopyThread(inputStream, outputStream).start();
        }
        catch(Throwable e) {
            if (isLoggingEnabled) {
                Log.i("nautilus", "CoverImage ContentProvider Error: " + e.getMessage());
            }

            AppLog.logError(5011, e);
            // pipe is null when createPipe itself threw, so there is nothing to close in that
            // case.
            if (pipe != null) {
                IoUtils.closeQuietly(pipe[0]);
                IoUtils.closeQuietly(pipe[1]);
            }

            return null;
        }

        // The caller reads from this end and sees end-of-file once the copy thread closes the
        // write end.
        return pipe[0];
    }

    /**
     * The scheme check ignores case, and a reference with no scheme gives a null scheme, which
     * matches neither name, so the result is false.
     */
    private static boolean isRemoteUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Copies a source stream to a sink and owns both streams, so it closes them whether the copy
     * succeeds or fails.
     */
    static class StreamCopyThread extends Thread {
        InputStream source;
        OutputStream sink;

        StreamCopyThread(InputStream source, OutputStream sink) {
            this.source = source;
            this.sink = sink;
        }
        @Override
        public void run() {
            byte[] buffer = new byte[8192];

            try {
                int bytesRead = 0;

                // The loop ends when read returns -1 at the end of the source; for the in-memory
                // source used here, read never returns 0 while data remains.
                while((bytesRead = source.read(buffer)) > 0) {
                    sink.write(buffer, 0, bytesRead);
                }

                source.close();

                // Closing the sink closes the pipe's write descriptor, which is what ends the
                // reader's stream.
                sink.flush();
                sink.close();
            }
            catch(IOException ex) {
                // a copy error ends the copy; both ends are closed
                IoUtils.closeQuietly(source);
                IoUtils.closeQuietly(sink);
            }
        }
    }
}
