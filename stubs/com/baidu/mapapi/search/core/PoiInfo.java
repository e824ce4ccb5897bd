/*
 * Part of the plain stand-in for the Baidu search SDK (an outside service; the app looks addresses up through its own server):
 * a place near a looked-up point.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {

    public String name;
    public String address;
    public LatLng location;
}
