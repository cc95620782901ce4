/*
 * Holds one process-wide instance with the ATM locator's saved search origin and the all-results
 * toggle state, read and written by the list fragment.
 */
package net.sytavio.bolt.atmlocator;

import com.google.android.gms.maps.model.LatLng;

public class AtmLocatorSettings {

    private static AtmLocatorSettings instance = new AtmLocatorSettings();

    /**
     * Null until the no-results dialog saves a point; while null the list geocodes a fallback
     * instead.
     */
    private LatLng location;

    private boolean mapEnabled = false;

    private AtmLocatorSettings(){

    }

    public static AtmLocatorSettings getInstance(){
        if(instance == null){
            instance = new AtmLocatorSettings();
        }
        return instance;
    }

    LatLng getLocation() {
        return location;
    }

    void setLocation(LatLng location) {
        this.location = location;
    }

    void setMapEnabled(boolean mapEnabled) {
        this.mapEnabled = mapEnabled;
    }

    boolean isMapEnabled() {
        return mapEnabled;
    }
}
