// Stand-in for the unavailable MapQuest SDK: tracks the device's position through Android's
// LocationManager (all enabled providers), runs the first-fix Runnable once, and can keep the map
// centred on the position. The compass is not shown.
package com.mapquest.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The position is never drawn, because draw is the empty one inherited from Overlay, whereas the
 * SDK's overlay marks the device's position on the map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private GeoPoint myLocation;
    private Runnable firstFix;
    private boolean following;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            any = true;
        }
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    /** Runs the Runnable on the first fix, or at once if there already is one. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            runnable.run();
            return true;
        }
        firstFix = runnable;
        return false;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (firstFix != null) {
            Runnable r = firstFix;
            firstFix = null;
            r.run();
        } else if (following) {
            mapView.getController().animateTo(myLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
