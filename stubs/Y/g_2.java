// Stand-in for a minified media3 data source (Y.g_2), of which only its exception (a_2) is named.
package Y;

import java.io.IOException;

public final class g_2 {
    private g_2() {}

    public static final class a_2 extends IOException {
    }
}
