/*
 * Part of the plain stand-in for the Baidu map SDK (its map renderer is native and its services are outside ones):
 * a marker icon (markers are not drawn).
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
