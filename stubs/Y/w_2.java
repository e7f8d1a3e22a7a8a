// Stand-in for a minified media3 data source (Y.w_2), of which only its exception (b_2) is named.
package Y;

import java.io.IOException;

public final class w_2 {
    private w_2() {}

    public static final class b_2 extends IOException {
    }
}
