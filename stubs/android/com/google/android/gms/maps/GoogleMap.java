/*
 * Stand-in for the Google Maps SDK's map, which cannot be had here: it writes the camera's centre
 * and its markers as text into its MapView.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final MapView view;
    private String camera = "";
    private String markers = "";

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = "Centre: " + text(update.target) + " zoom " + update.zoom;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers += "\nMarker: " + options.getTitle() + " at " + text(options.getPosition());
        show();
    }

    private void show() {
        view.setText(camera + markers);
    }

    private static String text(LatLng position) {
        return position.latitude + ", " + position.longitude;
    }
}
