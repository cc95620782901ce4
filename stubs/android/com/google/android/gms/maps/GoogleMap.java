// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap, which cannot run here
// without the Play services package: markers are text rows of the MapView (a tap opens their info
// window from the InfoWindowAdapter), and the camera keeps the last update.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final MapView mapView;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private CameraUpdate camera;
    private float minZoom = 2f, maxZoom = 21f;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public final void clear() {
        mapView.removeAllViews();
        infoWindow = null;
    }

    public final Marker addMarker(MarkerOptions options) {
        TextView view = new TextView(mapView.getContext());
        view.setText(options.getTitle());
        Marker marker = new Marker(options, view, this);
        view.setOnClickListener(v -> marker.showInfoWindow());
        mapView.addView(view);
        return marker;
    }

    /** Called by Marker: draws the marker's window with the adapter, in place of the open one. */
    public final void showInfoWindow(Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        // With no adapter view, only the title is shown, while the library's default window also
        // shows the snippet.
        if (window == null) {
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getTitle());
            window = text;
        }
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
        }
        infoWindow = window;
        mapView.addView(window, 0);
    }

    /**
     * Only stored: the zoom preferences are never applied to it, unlike the library, which keeps
     * the zoom within them.
     */
    public final void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public final void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public final void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
