/*
 * Part of the plain stand-in for the Baidu search SDK (an outside service; the app looks addresses up through its own server):
 * a result's error code.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR
    }

    public ERRORNO error;
}
