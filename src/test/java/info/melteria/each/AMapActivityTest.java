/*
 * Checks AMapActivity in its two modes. Given a place in the Intent, it only shows a titled marker
 * and has no menu. Without one, it waits for a location fix, lets a tap choose a place and returns
 * that place through the send menu item. The device and geocoder helpers come from
 * MapQuestMapActivityTest, and the same shadow is configured here so that they act the same way.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static info.melteria.each.MapQuestMapActivityTest.deviceAt;
import static info.melteria.each.MapQuestMapActivityTest.geocoderAnswers;
import static info.melteria.each.MapQuestMapActivityTest.menuSize;
import static info.melteria.each.MapQuestMapActivityTest.providerOn;
import static info.melteria.each.MapQuestMapActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = MapQuestMapActivityTest.DeviceGeocoder.class)
public class AMapActivityTest extends AppTestCase {

    @Test
    public void showsAGivenPlaceWithoutSending() {
        AMapActivity map = Robolectric.buildActivity(AMapActivity.class, new Intent()
                .putExtra("latitude", 31.2).putExtra("longitude", 121.5).putExtra("address", "1 Shore Road"))
                .setup().get();
        List<Marker> markers = ((MapView) map.findViewById(R.id.amap)).getMap().getMapScreenMarkers();
        assertEquals("1 Shore Road", markers.get(0).getTitle());
        assertEquals(31.2, markers.get(0).getPosition().latitude, 1e-9);
        // A given place offers no send action.
        assertEquals(0, menuSize(map));
    }

    @Test
    public void locatesTheUserAndSendsTheTappedPlace() throws Exception {
        providerOn(LocationManager.NETWORK_PROVIDER);
        // The expected address at the end is built from the last two of these answers.
        geocoderAnswers("Shanghai", "1 Nanjing Road", "Shanghai, Country");
        final AMapActivity map = Robolectric.buildActivity(AMapActivity.class).setup().get();
        // A dialog stays up until the first fix arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, menuSize(map));
        deviceAt(LocationManager.NETWORK_PROVIDER, 31.23, 121.47);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        MapView mapView = (MapView) map.findViewById(R.id.amap);
        AMap aMap = mapView.getMap();
        // The camera centres on the fix, here within 1e-4 degrees.
        assertEquals(121.47, aMap.getCameraPosition().target.longitude, 1e-4);

        Point point = new Point(mapView.getWidth() / 2 + 100, mapView.getHeight() / 2);
        // The expected place is taken from the map's own projection before the tap, 100 px right
        // of the centre, so the sent result can be compared closely.
        LatLng tapped = aMap.getProjection().fromScreenLocation(point);
        tap(mapView, point.x, point.y);
        // the map tells a single tap from a double one after the double-tap timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // AMap's reverse geocoding has no network here: it answers with an error code
        await(() -> !searching.isShowing());
        // The failed lookup is reported as a network error, yet the send below still returns the
        // address from the device geocoder's answers.
        assertEquals(map.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // the next fix, a minute later, leaves the tapped place
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        deviceAt(LocationManager.NETWORK_PROVIDER, 31.3, 121.6);
        // Waits until the map shows the new fix exactly, so the check below proves a later fix
        // does not replace the tapped place.
        await(() -> aMap.getMyLocation() != null && Math.abs(aMap.getMyLocation().getLongitude() - 121.6) < 1e-9);

        // Sends while the newer fix is shown; the result must still be the tapped point.
        shadowOf(map).clickMenuItem(R.id.action_send);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(tapped.latitude, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(tapped.longitude, result.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals("1 Nanjing Road, Shanghai, Country", result.getStringExtra("address"));
    }
}
