// Stand-in for the Play services fused location client (com.google.android.gms.location.
// FusedLocationProviderClient, given by LocationServices.getFusedLocationProviderClient): getLastLocation
// answers with the most recent last known fix of the device's enabled location providers, or null when there
// is none.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private final Activity activity;

    FusedLocationProviderClient(Activity activity) {
        this.activity = activity;
    }

    public Task<Location> getLastLocation() {
        try {
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location latest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime()))
                    latest = location;
            }
            return new Task<>(latest, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
