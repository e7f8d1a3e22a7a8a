// Stand-in for com.google.android.gms.common.GoogleApiAvailabilityLight: isGooglePlayServicesAvailable is
// answered from the package manager: SERVICE_MISSING when the Play services package is not installed,
// SERVICE_DISABLED when it is disabled, else SUCCESS. getInstance gives the GoogleApiAvailability instance.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailabilityLight {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    GoogleApiAvailabilityLight() {
    }

    public static GoogleApiAvailabilityLight getInstance() {
        return GoogleApiAvailability.getInstance();
    }

    public int isGooglePlayServicesAvailable(Context context) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    }
}
