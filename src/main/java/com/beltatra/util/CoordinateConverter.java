package com.beltatra.util;

import com.baidu.mapapi.model.LatLng;

public final class CoordinateConverter {

    /**
     * Baidu (BD-09) coordinates to the ones Google maps of China use (GCJ-02).
     */
    public static LatLng convertToGoogle(double latitude, double longitude) {
        double x = longitude - 0.0065;
        double y = latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }
}
