/*
 * Holds one fixed latitude and longitude point as a Maps LatLng.
 */
package net.sytavio.bolt.util;

import com.google.android.gms.maps.model.LatLng;

public class LocationConstants {

    public static final LatLng location = new LatLng(39.279545, -89.882062);
}
