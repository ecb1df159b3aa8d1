// Stand-in for the unavailable MapQuest SDK: a plain view (no map tiles) that keeps a centre, a zoom
// level and overlays, draws the overlays, and hands a tap to each overlay's onTap with the point
// under the finger. Screen and map are related linearly around the centre: at zoom z one pixel is
// 360 / (256 * 2^z) degrees.
package com.mapquest.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public class MapController {
        public void setZoom(int level) {
            zoom = level;
            invalidate();
        }

        public void setCenter(GeoPoint point) {
            center = point;
            invalidate();
        }

        public void animateTo(GeoPoint point) {
            // This jumps straight to the point with no animation, unlike the SDK's animateTo,
            // which pans the map there smoothly.
            setCenter(point);
        }
    }

    public MapController getController() {
        return controller;
    }

    /** No zoom buttons are drawn by this stand-in. */
    public void setBuiltInZoomControls(boolean enabled) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    GeoPoint fromPixels(float x, float y) {
        double d = degreesPerPixel();
        return new GeoPoint(center.getLatitude() - (y - getHeight() / 2f) * d,
                center.getLongitude() + (x - getWidth() / 2f) * d);
    }

    PointF toPixels(GeoPoint p) {
        double d = degreesPerPixel();
        return new PointF((float) (getWidth() / 2f + (p.getLongitude() - center.getLongitude()) / d),
                (float) (getHeight() / 2f - (p.getLatitude() - center.getLatitude()) / d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lifting is handled, as a tap at that point, so even the end of a drag
        // counts as a tap; dragging never pans the map and pinching never zooms, unlike the SDK's
        // MapView.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = fromPixels(event.getX(), event.getY());
            // A copy, since an overlay's onTap may add overlays.
            for (Overlay overlay : new ArrayList<>(overlays)) {
                if (overlay.onTap(p, this)) {
                    break;
                }
            }
            invalidate();
            performClick();
        }
        return true;
    }
}
