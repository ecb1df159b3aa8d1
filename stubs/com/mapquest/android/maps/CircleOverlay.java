// Stand-in for the unavailable MapQuest SDK: a filled circle of a radius in metres around a point.
package com.mapquest.android.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class CircleOverlay extends Overlay {
    private GeoPoint center;
    private final double radiusMeters;
    private final Paint paint;

    public CircleOverlay(GeoPoint center, double radiusMeters, Paint paint) {
        this.center = center;
        this.radiusMeters = radiusMeters;
        this.paint = paint;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView) {
        PointF p = mapView.toPixels(center);
        canvas.drawCircle(p.x, p.y, (float) (radiusMeters / 111320 / mapView.degreesPerPixel()), paint);
    }
}
