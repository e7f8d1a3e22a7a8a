// Stand-in for a minified media3 data source (Y.G_2), of which only its exception (a_2) is named.
package Y;

import java.io.IOException;

public final class G_2 {
    private G_2() {}

    public static final class a_2 extends IOException {
    }
}
