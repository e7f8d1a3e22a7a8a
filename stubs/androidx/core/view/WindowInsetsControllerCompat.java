// Stand-in for androidx.core.view.WindowInsetsControllerCompat: hands on to the window's WindowInsetsController
// (API 30+) or to the decor view's system UI flags.
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {

    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final Window window;

    /**
     * The view is ignored here; androidx uses it to show or hide the soft keyboard before API 30.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        this.window = window;
    }

    private static int platformTypes(int types) {
        int platform = 0;
        if ((types & WindowInsetsCompat.Type.STATUS_BARS) != 0)
            platform |= WindowInsets.Type.statusBars();
        if ((types & WindowInsetsCompat.Type.NAVIGATION_BARS) != 0)
            platform |= WindowInsets.Type.navigationBars();
        if ((types & WindowInsetsCompat.Type.CAPTION_BAR) != 0)
            platform |= WindowInsets.Type.captionBar();
        return platform;
    }

    private static int uiFlags(int types) {
        int flags = 0;
        if ((types & WindowInsetsCompat.Type.STATUS_BARS) != 0)
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((types & WindowInsetsCompat.Type.NAVIGATION_BARS) != 0)
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return flags;
    }

    public void hide(int types) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().hide(platformTypes(types));
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | uiFlags(types));
        }
    }

    public void setSystemBarsBehavior(int behavior) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().setSystemBarsBehavior(behavior);
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            // Below API 30, any other behavior only clears sticky immersive; androidx maps
            // show-bars-by-swipe to SYSTEM_UI_FLAG_IMMERSIVE.
            decor.setSystemUiVisibility(behavior == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE ? flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : flags);
        }
    }

    public void show(int types) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().show(platformTypes(types));
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~uiFlags(types));
        }
    }
}
