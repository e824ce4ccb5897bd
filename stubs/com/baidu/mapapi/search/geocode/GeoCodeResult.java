/*
 * Part of the plain stand-in for the Baidu search SDK (an outside service; the app looks addresses up through its own server):
 * the coordinate of an address.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
