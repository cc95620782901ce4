// Stand-in for Google Play services' com.google.android.gms.location.LocationServices, which
// cannot run here without the Play services package.
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api<Object> API = new Api<>();

    private LocationServices() {
    }

    /**
     * Ignores the activity; the library's client uses it.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient();
    }
}
