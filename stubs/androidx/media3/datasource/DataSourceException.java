// Stand-in for media3's androidx.media3.datasource.DataSourceException: a failed data source read.
package androidx.media3.datasource;

import java.io.IOException;

public class DataSourceException extends IOException {
}
