// Stand-in for media3's DataSourceException (minified Y.y_2): a failed data source read.
package Y;

import java.io.IOException;

public class y_2 extends IOException {
}
