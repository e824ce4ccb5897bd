/*
 * Part of the plain stand-in for the Baidu search SDK (an outside service; the app looks addresses up through its own server):
 * receives geocoder results.
 */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {

    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
