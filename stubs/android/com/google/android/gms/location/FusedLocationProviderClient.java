// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient:
// the device's last location is held here (none until set, as on a device without a fix).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {

    private static Location lastLocation;

    public Task<Location> getLastLocation() {
        return new Task<>(lastLocation, null);
    }

    /** Sets the location every client reports as the last one (null: no fix). */
    public Task<Void> setMockLocation(Location location) {
        // No mock mode is needed here; Play services needs setMockMode(true) first.
        lastLocation = location;
        return new Task<>(null, null);
    }
}
