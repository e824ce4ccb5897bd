/*
 * Part of the plain stand-in for the Baidu location SDK (an outside service):
 * hands on to the device's android.location.LocationManager. start() reports the last known fix
 * and then each update; when no fix has come within the option's time-out (no provider, no
 * permission), the listener gets null.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BDLocationListener listener;
    private LocationClientOption option = new LocationClientOption();
    private boolean fixed;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!fixed && listener != null)
                listener.onReceiveLocation(null);
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void start() {
        stop();
        fixed = false;
        try {
            for (String provider : manager.getProviders(true)) {
                final Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(last);
                        }
                    });
                }
                manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // no location permission: the time-out reports null
        }
        handler.postDelayed(timeout, option.timeOut);
    }

    public void stop() {
        handler.removeCallbacks(timeout);
        try {
            manager.removeUpdates(updates);
        } catch (SecurityException e) {
            // nothing was requested
        }
    }

    private void deliver(Location location) {
        fixed = true;
        if (listener != null)
            listener.onReceiveLocation(new BDLocation(location));
    }
}
