/*
 * Tests the map screen in two modes: showing a place passed in the intent, and locating the device
 * so the user can tap a place and send it back. Fixes come through Robolectric's shadow
 * LocationManager, and every Geocoder lookup goes through DeviceGeocoder, whose single static
 * answer geocoderAnswers replaces. The looked-up address appears in a toast. menuSize builds the
 * options menu into a RoboMenu to tell the modes apart, and tap sends a raw down and up pair to
 * the MapView.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mapquest.android.maps.CircleOverlay;
import com.mapquest.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Declared on the class, the shadow applies to every test here.
 */
@Config(shadows = MapQuestMapActivityTest.DeviceGeocoder.class)
public class MapQuestMapActivityTest extends AppTestCase {

    /**
     * The device's geocoding service: Robolectric's own ShadowGeocoder answers per Geocoder
     * instance, and the stand-ins make their own instances, so this one answers every instance.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so it outlives a single test; a test that relies on a particular answer sets it
         * first.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reporting a present service lets code that checks Geocoder.isPresent go on and ask
            // for addresses.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The point and maxResults are ignored: every lookup gets the same list.
            return answer;
        }
    }

    /** What the device's geocoder answers for any point from now on: a place in city with these address lines. */
    static void geocoderAnswers(String city, String... lines) {
        Address address = new Address(Locale.US);
        // Lines are stored at indexes 0, 1 and so on, in the order given.
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        address.setLocality(city);
        address.setCountryName("Country");
        DeviceGeocoder.answer = Collections.singletonList(address);
    }

    static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) EachApplication.getInstance().getSystemService(Context.LOCATION_SERVICE));
    }

    static void providerOn(String provider) {
        locationManager().setProviderEnabled(provider, true);
    }

    /** The device's provider reports this fix. */
    static void deviceAt(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager().simulateLocation(location);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, make a short tap rather than a drag or a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static int menuSize(Activity map) {
        RoboMenu menu = new RoboMenu(map);
        // Calling onCreateOptionsMenu directly counts the items the activity adds in its current
        // mode.
        map.onCreateOptionsMenu(menu);
        return menu.size();
    }

    @Test
    public void showsAGivenPlaceWithoutSending() {
        MapQuestMapActivity map = Robolectric.buildActivity(MapQuestMapActivity.class, new Intent()
                .putExtra("latitude", 40.7).putExtra("longitude", -74.0).putExtra("address", "9 Harbour Street"))
                .setup().get();
        boolean circle = false;
        // A CircleOverlay among the map's overlays marks the given place.
        for (Object overlay : ((MapView) map.findViewById(R.id.map)).getOverlays()) circle |= overlay instanceof CircleOverlay;
        assertTrue(circle);
        // Showing a given place offers no menu item and opens no progress dialog.
        assertEquals(0, menuSize(map));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void locatesTheUserAndSendsTheTappedPlace() throws Exception {
        providerOn(LocationManager.GPS_PROVIDER);
        geocoderAnswers("Springfield", "1 Main St", "Springfield, Country");
        final MapQuestMapActivity map = Robolectric.buildActivity(MapQuestMapActivity.class).setup().get();
        // While locating, a progress dialog is showing and the menu holds one item.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, menuSize(map));
        deviceAt(LocationManager.GPS_PROVIDER, 40.0, -75.0);
        // The lines "1 Main St" and "Springfield, Country" are expected back as one text joined
        // with ", ", and the dialog has closed by then.
        await(() -> "1 Main St, Springfield, Country".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a tap 100 px right of the centre, at zoom 17
        geocoderAnswers("Shelbyville", "7 Elm Rd"); // a one-line street address
        MapView mapView = (MapView) map.findViewById(R.id.map);
        // The tap is level with the centre and 100 px to its right, so the sent latitude stays the
        // fix's 40.0.
        tap(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);
        // For a one-line address the expected text is that line, then the city, then the country.
        await(() -> "7 Elm Rd, Shelbyville, Country".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(map).clickMenuItem(R.id.action_send);
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        // The result carries the tapped point's latitude and the address shown for it.
        assertEquals(40.0, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("7 Elm Rd, Shelbyville, Country", result.getStringExtra("address"));
    }
}
