/*
 * Static probes that ask platform services, reached through the application instance, about device
 * state and reduce each answer to a simple value: background restriction and power-save mode as
 * short strings, enabled accessibility services, a spoken-feedback status, the brand, and whether
 * one fixed package is installed. Most probes catch every failure and return their default value
 * instead of throwing.
 */
package app.bridge;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.brivavan.mobile.android.nautilus.NautilusApp;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceInfo {
    /**
     * Below API 28 this check is not available, so "normal" is returned; a missing service or any
     * failure also yields "normal".
     */
    public static String getBackgroundRestriction() {
        String backgroundMode = "normal";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager activityManager = (ActivityManager) NautilusApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager.isBackgroundRestricted()) {
                    backgroundMode = "restricted";
                }
            }
        } catch (Throwable t) {
            // silently ignore
        }

        return backgroundMode;
    }

    /**
     * Returns package names of enabled generic-feedback services as a raw list; the list is empty
     * when accessibility is off, the manager is missing or the query fails.
     */
    public static List getEnabledAccessibilityServices() {
        List serviceList = new ArrayList();

        try {
            AccessibilityManager am = (AccessibilityManager) NautilusApp.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null || !am.isEnabled()) {
                return serviceList;
            }
            // get a list of enabled accessibility services with generic feedback
            List<AccessibilityServiceInfo> asiList = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
            if (asiList == null) {
                return serviceList;
            }

            for (AccessibilityServiceInfo asi : asiList) {
                // Service ids have the form package/class, so the part before the first slash is
                // the package, e.g. "a.b/a.b.Svc" becomes "a.b"; an id without a slash is kept
                // whole.
                serviceList.add(asi.getId().split("/")[0]);
            }
        } catch (Throwable t) {
            // silently ignore
        }

        return serviceList;
    }

    /**
     * Returns null unless at least one spoken-feedback service is enabled, and then returns a
     * string resource, so callers must handle null.
     */
    public static String getAccessibilityStatus() {
        String status = null;

        try {
            AccessibilityManager am = (AccessibilityManager) NautilusApp.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null || !am.isEnabled()) {
                return status;
            }
            // get a list of enabled accessibility services with spoken feedback
            List<AccessibilityServiceInfo> asiList = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            if (asiList != null && asiList.size() > 0) {
                Context context = NautilusApp.getInstance();
                status = context.getString(2131689654);
            }
        } catch (Throwable t) {
            // silently ignore
        }

        return status;
    }

    /**
     * Returns "low" only when power-save mode is on; a missing service or any failure gives
     * "normal".
     */
    public static String getPowerSaveMode() {
        String powerSaveMode = "normal";

        try {
            PowerManager powerManager = (PowerManager) NautilusApp.getInstance().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isPowerSaveMode()) {
                powerSaveMode = "low";
            }
        } catch (Throwable t) {
            // silently ignore
        }

        return powerSaveMode;
    }

    /**
     * The brand must match a fixed string exactly and case-sensitively; a null or empty brand
     * gives false.
     */
    public static boolean isAmazonDevice() {
        String buildBrand = Build.BRAND;
        return TextUtils.isEmpty(buildBrand) ? false : buildBrand.equals("Amazon");
    }

    public static boolean isCleanMasterInstalled() {
        boolean cleanMasterInstalled = false;
        try {
            PackageManager packageManager = NautilusApp.getInstance().getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means it is installed; only that exception is caught here.
            packageManager.getPackageInfo("com.cleanmaster.mguard", 0);
            cleanMasterInstalled = true;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // ignore the exception
        }

        return cleanMasterInstalled;
    }
}
