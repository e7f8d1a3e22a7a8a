// Stand-in for androidx.core.view.WindowInsetsControllerCompat (hide a, setSystemBarsBehavior b, show c):
// hands on to the window's WindowInsetsController (API 30+) or to the decor view's system UI flags.
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {

    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final Window window;

    public WindowInsetsControllerCompat(Window window, View view) {
        this.window = window;
    }

    private static int platformTypes(int types) {
        int platform = 0;
        if ((types & l0_2.m_2.STATUS_BARS) != 0)
            platform |= WindowInsets.Type.statusBars();
        if ((types & l0_2.m_2.NAVIGATION_BARS) != 0)
            platform |= WindowInsets.Type.navigationBars();
        if ((types & l0_2.m_2.CAPTION_BAR) != 0)
            platform |= WindowInsets.Type.captionBar();
        return platform;
    }

    private static int uiFlags(int types) {
        int flags = 0;
        if ((types & l0_2.m_2.STATUS_BARS) != 0)
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if ((types & l0_2.m_2.NAVIGATION_BARS) != 0)
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        return flags;
    }

    // hide
    public void a(int types) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().hide(platformTypes(types));
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | uiFlags(types));
        }
    }

    // setSystemBarsBehavior
    public void b(int behavior) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().setSystemBarsBehavior(behavior);
        } else {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decor.setSystemUiVisibility(behavior == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE ? flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : flags);
        }
    }

    // show
    public void c(int types) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.getInsetsController().show(platformTypes(types));
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~uiFlags(types));
        }
    }
}
