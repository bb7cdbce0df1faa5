/*
 * Stand-in for the maker's location library (component_location), which no registry serves: asks
 * Android's location service for a fix and answers within the given seconds, with the last known
 * position (or 0, 0) when no fix came.
 */
package com.allezo.component_location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

public final class LocationManager {
    private static final LocationManager INSTANCE = new LocationManager();

    private volatile PointD location;

    private LocationManager() {
    }

    public static LocationManager getInstance() {
        return INSTANCE;
    }

    /** The last fix, or null before the first one. */
    public PointD getLocation() {
        return location;
    }

    /** The callback runs once, on the main thread, at the first fix or after the given seconds. */
    @SuppressLint("MissingPermission")
    public void location(Context context, int seconds, OnLocationListener listener) {
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener updates = new LocationListener() {
            private boolean answered;

            @Override
            public void onLocationChanged(Location fix) {
                if (answered) {
                    return;
                }
                answered = true;
                manager.removeUpdates(this);
                if (fix != null) {
                    location = new PointD(fix.getLongitude(), fix.getLatitude());
                }
                PointD point = location;
                listener.onLocation(point == null ? 0 : point.x, point == null ? 0 : point.y);
            }
        };
        handler.postDelayed(() -> updates.onLocationChanged(lastKnown(manager)), seconds * 1000L);
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            handler.post(() -> updates.onLocationChanged((Location) null));
        }
    }

    @SuppressLint("MissingPermission")
    private static Location lastKnown(android.location.LocationManager manager) {
        try {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    return last;
                }
            }
        } catch (SecurityException ignored) {
            // no permission: no position
        }
        return null;
    }

    public interface OnLocationListener {
        /** longitude 经度, latitude 纬度 */
        void onLocation(double longitude, double latitude);
    }
}
