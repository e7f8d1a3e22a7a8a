// Stand-in for media3's DataSource and DataSource.Factory (the code never names them): reads the
// bytes of a uri from a position.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    // opens the data at spec.position; returns the number of bytes that can be read, or
    // C.LENGTH_UNSET when unknown
    long open(DataSpec spec) throws IOException;

    // -1 at the end of the data
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
