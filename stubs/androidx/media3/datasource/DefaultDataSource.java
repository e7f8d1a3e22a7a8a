// Stand-in for media3's androidx.media3.datasource.DefaultDataSource and its Factory: reads file://
// and plain paths from disk, content:// and android.resource:// through the ContentResolver, and
// http(s) with HttpURLConnection (a Range request from the position).
package androidx.media3.datasource;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSource implements DataSource {
    private final Context context;
    private Uri uri;
    private InputStream input;
    private HttpURLConnection connection;
    private long bytesRemaining = C.LENGTH_UNSET;

    DefaultDataSource(Context context) { this.context = context; }

    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        String scheme = uri.getScheme();
        long available;
        if (scheme == null || "file".equals(scheme)) {
            FileInputStream file = new FileInputStream(uri.getPath());
            input = file;
            available = file.getChannel().size() - spec.position;
            skipFully(input, spec.position);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Both timeouts are 15 seconds here, where media3's DefaultHttpDataSource defaults to
            // 8 seconds for each.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (spec.position > 0 || spec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + spec.position + "-"
                        + (spec.length != C.LENGTH_UNSET ? String.valueOf(spec.position + spec.length - 1) : "");
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                close();
                // A status outside 2xx throws a plain IOException in this stub, where media3
                // throws HttpDataSource.InvalidResponseCodeException, which carries the response
                // code and headers.
                throw new IOException("HTTP " + code + " " + uri);
            }
            input = connection.getInputStream();
            available = connection.getContentLengthLong();
            // a server that ignores the range answers 200 with the whole body
            if (code == 200 && spec.position > 0) {
                skipFully(input, spec.position);
                if (available >= 0) {
                    available -= spec.position;
                }
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IOException("no content for " + uri);
            }
            skipFully(input, spec.position);
            available = C.LENGTH_UNSET;
        } else {
            // Only plain paths and file, http(s), content and android.resource uris open here;
            // media3's DefaultDataSource also reads asset, data and other schemes, which this stub
            // rejects.
            throw new IOException("unsupported scheme " + scheme);
        }
        if (spec.length != C.LENGTH_UNSET) {
            available = available < 0 ? spec.length : Math.min(available, spec.length);
        }
        bytesRemaining = available;
        return available;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        if (bytesRemaining > 0) {
            length = (int) Math.min(length, bytesRemaining);
        }
        int read = input.read(buffer, offset, length);
        if (read > 0 && bytesRemaining > 0) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() { return uri; }

    @Override
    public void close() throws IOException {
        try {
            if (input != null) {
                input.close();
            }
        } finally {
            input = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new IOException("position beyond the end of the data");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final Context context;

        public Factory(Context context) { this.context = context.getApplicationContext(); }

        @Override
        public DataSource createDataSource() { return new DefaultDataSource(context); }
    }
}
