// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (the code
// builds one and never sends it).
package com.google.android.gms.location;

public final class LocationRequest {

    /**
     * The value is dropped, unlike in the library's request.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
