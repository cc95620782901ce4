// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest.
package com.google.android.gms.location;

public final class LocationRequest {
    private long interval, fastestInterval;
    private int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
