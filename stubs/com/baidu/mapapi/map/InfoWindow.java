/*
 * Part of the plain stand-in for the Baidu map SDK (its map renderer is native and its services are outside ones):
 * a view shown at a place on the map (the stand-in shows it over the map's middle).
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

    final View view;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
    }
}
