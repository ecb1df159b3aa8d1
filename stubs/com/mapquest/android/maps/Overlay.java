// Stand-in for the unavailable MapQuest SDK: something drawn over a MapView that may take taps.
package com.mapquest.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /** Called with the point under the finger; returns true if the tap was consumed. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    public void draw(Canvas canvas, MapView mapView) {
    }
}
