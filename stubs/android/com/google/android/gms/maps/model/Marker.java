// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a text row of the
// stand-in map.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

/**
 * Keeps the options' position, title and snippet; remove only detaches its row view and never
 * tells the map.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final View view;
    private final GoogleMap map;

    public Marker(MarkerOptions options, View view, GoogleMap map) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        this.view = view;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
