/*
 * Part of the plain stand-in for the Baidu map SDK (its map renderer is native and its services are outside ones):
 * makes marker icons.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
