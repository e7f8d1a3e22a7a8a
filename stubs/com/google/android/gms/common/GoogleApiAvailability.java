// Stand-in for com.google.android.gms.common.GoogleApiAvailability (availability as in
// GoogleApiAvailabilityLight). This device cannot install or enable Play services, so the task of
// makeGooglePlayServicesAvailable succeeds only when they are already available and fails otherwise.
package com.google.android.gms.common;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int status) {
        return status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_DISABLED
                || status == ConnectionResult.SERVICE_INVALID;
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        int status = isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS)
            return new Task<>(null, null);
        return new Task<>(null, new IllegalStateException("Play services not available: status " + status));
    }
}
