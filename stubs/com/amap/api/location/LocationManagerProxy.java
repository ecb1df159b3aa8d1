// Stand-in for the unavailable AMap location SDK: hands location requests on to Android's
// LocationManager ("lbs" is the network provider). Each fix is reverse-geocoded with
// android.location.Geocoder on a worker thread and delivered on the main thread as an AMapLocation;
// a provider that is off or missing is reported as one failed AMapLocation (error code 1).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        String p = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                new Thread(() -> {
                    String address = lookUpAddress(location);
                    AMapLocation fix = new AMapLocation(location, new AMapLocException(0, "success"), address);
                    handler.post(() -> deliver(listener, fix));
                }).start();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        listeners.put(listener, forward);
        boolean known = locationManager.getAllProviders().contains(p);
        if (known) {
            locationManager.requestLocationUpdates(p, minTime, minDistance, forward, Looper.getMainLooper());
        }
        if (!known || !locationManager.isProviderEnabled(p)) {
            AMapLocation failed = new AMapLocation(new Location(p),
                    new AMapLocException(1, "location provider unavailable: " + p), null);
            handler.post(() -> deliver(listener, failed));
        }
    }

    /** Fixes still under way when the listener is removed are dropped. */
    private void deliver(AMapLocationListener listener, AMapLocation location) {
        if (listeners.containsKey(listener)) {
            listener.onLocationChanged(location);
        }
    }

    private String lookUpAddress(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            Address a = found.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                sb.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    public void destroy() {
        for (LocationListener forward : listeners.values()) {
            locationManager.removeUpdates(forward);
        }
        listeners.clear();
    }
}
