// Stand-in for com.google.android.gms.common.GoogleApiAvailabilityLight (minified a_2): k = getInstance,
// e = isGooglePlayServicesAvailable, answered from the package manager: SERVICE_MISSING when the Play
// services package is not installed, SERVICE_DISABLED when it is disabled, else SUCCESS.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class a_2 {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    a_2() {
    }

    public static a_2 k() {
        return GoogleApiAvailability.getInstance();
    }

    public int e(Context context) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    }
}
