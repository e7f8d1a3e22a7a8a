// Stand-in for a minified media3 data source (Y.D_2), of which only its exception (a_2) is named.
package Y;

import java.io.IOException;

public final class D_2 {
    private D_2() {}

    public static final class a_2 extends IOException {
    }
}
