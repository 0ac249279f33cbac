/*
 * Stand-in for the Google Maps SDK's map view, which cannot be had here: no map is drawn; the
 * view shows the camera's centre and each marker's title and position as plain text.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.TextView;

public class MapView extends TextView {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public GoogleMap getMap() {
        return map;
    }
}
