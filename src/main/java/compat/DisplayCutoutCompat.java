package compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * Sets how a window is laid out around a display cutout, where the platform has that setting.
 */
public class DisplayCutoutCompat
{
    /** From API 28 sets params.layoutInDisplayCutoutMode; below that does nothing. */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { params.layoutInDisplayCutoutMode = mode; }
    }
}
