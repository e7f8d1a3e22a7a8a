// Stand-in for androidx.core.view.WindowCompat: setDecorFitsSystemWindows on the platform window (API 30+)
// or through the layout flags of the decor view (older releases).
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class WindowCompat {

    private static final int EDGE_TO_EDGE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(decorFitsSystemWindows ? flags & ~EDGE_TO_EDGE_FLAGS : flags | EDGE_TO_EDGE_FLAGS);
        }
    }
}
