/*
 * Part of the plain stand-in for the Baidu map SDK (its map renderer is native and its services are outside ones):
 * there is nothing to set up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
