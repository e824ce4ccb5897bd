/*
 * Part of the plain stand-in for the Baidu location SDK (an outside service):
 * receives each fix, or null when none came in time.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
