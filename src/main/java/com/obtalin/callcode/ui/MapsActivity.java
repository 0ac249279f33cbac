/*
 * Builds a map view in code as the whole content of the screen, then centres its camera on the
 * intent's lat and lon float extras at zoom 8 and adds one marker there, titled by the location
 * extra.
 */
package com.obtalin.callcode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a map centred on the lat and lon extras, with one marker titled by the location extra.
 */
public class MapsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapView mapView = new MapView(this);
        setContentView(mapView);

        Intent intent = getIntent();
        // A missing lat or lon extra reads as 0, so an intent without them centres the map at 0,
        // 0.
        LatLng position = new LatLng(intent.getFloatExtra("lat", 0), intent.getFloatExtra("lon", 0));
        GoogleMap map = mapView.getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 8));
        map.addMarker(new MarkerOptions().position(position).title(intent.getStringExtra("location")));
    }
}
