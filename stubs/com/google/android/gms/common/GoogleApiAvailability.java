// Stand-in for com.google.android.gms.common.GoogleApiAvailability: getInstance, e (availability, see a_2),
// h = isUserResolvableError, l = makeGooglePlayServicesAvailable. This device cannot install or enable Play
// services, so l's task succeeds only when they are already available and fails otherwise.
package com.google.android.gms.common;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability extends a_2 {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean h(int status) {
        return status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_DISABLED
                || status == ConnectionResult.SERVICE_INVALID;
    }

    public Task<Void> l(Activity activity) {
        int status = e(activity);
        if (status == ConnectionResult.SUCCESS)
            return new Task<>(null, null);
        return new Task<>(null, new IllegalStateException("Play services not available: status " + status));
    }
}
