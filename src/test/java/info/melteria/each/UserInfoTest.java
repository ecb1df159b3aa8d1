/*
 * Exercises UserInfo's location and tag handling against Robolectric's location manager and a
 * geocoder shadow given one fixed address before each test. Each location case clears the UserInfo
 * singleton through its objUserInfo field so that getInstance starts a new request, then feeds one
 * fix to both the GPS and network providers. A fix in China must move by between 0.1 and 1 km and
 * be saved on the user with the geocoded country, area and locality. A fix outside China must be
 * kept exactly. With both providers off, LocatingFailed must arrive after getInstance, not during
 * it.
 */
package info.melteria.each;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = MapQuestMapActivityTest.DeviceGeocoder.class)
public class UserInfoTest extends AppTestCase {

    /** The device's geocoder: every point lies in Dongcheng, Beijing. */
    @Before
    public void geocoderAnswersDongcheng() {
        Address address = new Address(Locale.US);
        address.setCountryName("China");
        address.setAdminArea("Beijing");
        address.setLocality("Dongcheng");
        MapQuestMapActivityTest.DeviceGeocoder.answer = Collections.singletonList(address);
    }

    /**
     * Switches both providers on or off together and returns the shadow so callers can feed it
     * fixes.
     */
    private static ShadowLocationManager locationManager(boolean enabled) {
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        return manager;
    }

    /** A new UserInfo (so a new location request) getting the given fix from the device. */
    private static UserInfo fix(double lat, double lon, UserInfo.OnGetLocationListener listener) throws Exception {
        // The providers are enabled after the singleton is cleared but before getInstance, so the
        // new UserInfo's request finds them on.
        setStatic(UserInfo.class, "objUserInfo", null);
        ShadowLocationManager manager = locationManager(true);
        UserInfo info = UserInfo.getInstance();
        // The listener is set after construction but before any fix is simulated, so it still
        // hears the outcome. Null leaves no listener.
        info.mGetLocationListener = listener;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The same fix goes to both providers, so it reaches whichever one the request registered
        // with.
        manager.simulateLocation(LocationManager.GPS_PROVIDER, location);
        manager.simulateLocation(LocationManager.NETWORK_PROVIDER, location);
        idle();
        return info;
    }

    @Test
    public void fixInChinaIsShiftedAndSavedWithItsAddress() throws Exception {
        AVUser me = signUp("me", 0, 1, 1, tags(101), tags(102));
        // A different stored point, saved first, lets the later checks tell that Location was
        // overwritten by the new fix.
        me.put("Location", point(31.23, 121.47));
        me.saveInBackground();
        final boolean[] told = new boolean[1];
        UserInfo.OnGetLocationListener listener = new UserInfo.OnGetLocationListener() {
            public void onFail() {
            }

            public void onSucceed() {
                told[0] = true;
            }
        };
        UserInfo info = fix(39.9087, 116.3975, listener);
        assertTrue(info.mInChina && info.mLocationUpdated && told[0]);
        // Measured with AVGeoPoint's haversine distance from the raw fix 39.9087, 116.3975.
        // Anything up to 100 m, or 1 km and beyond, fails.
        double shift = point(39.9087, 116.3975).distanceInKilometersTo(info.myLocation);
        assertTrue("shifted " + shift, shift > 0.1 && shift < 1);

        final AVObject[] stored = new AVObject[1];
        // The stored user is reread on every check. The other address fields are compared only
        // once AdministrativeArea already reads Beijing, the area the geocoder shadow gives.
        await(() -> "Beijing".equals((stored[0] = stored("_User", me.getObjectId())).getString("AdministrativeArea")));
        assertEquals("China Dongcheng", stored[0].getString("Country") + " " + stored[0].getString("Locality"));
        AVGeoPoint saved = stored[0].getAVGeoPoint("Location");
        // The stored point must equal the shifted myLocation, not the raw fix, to within 1e-9
        // degrees.
        assertEquals(info.myLocation.getLatitude(), saved.getLatitude(), 1e-9);
        assertEquals(info.myLocation.getLongitude(), saved.getLongitude(), 1e-9);
    }

    @Test
    public void fixOutsideChinaIsKeptAndNoProviderPostsLocatingFailed() throws Exception {
        AVUser me = signUp("me", 0, 1, 1, tags(101), tags(102)); // with no place stored yet
        UserInfo info = fix(48.8566, 2.3522, null);
        assertFalse(info.mInChina);
        // A delta of 0 demands exactly the raw coordinates, so a fix outside China gets no shift.
        assertEquals(48.8566, info.myLocation.getLatitude(), 0);
        assertEquals(2.3522, info.myLocation.getLongitude(), 0);
        await(() -> stored("_User", me.getObjectId()).getAVGeoPoint("Location") != null);

        final Events events = new Events();
        // Registering before getInstance ensures an event posted later is not missed.
        EventBus.getDefault().register(events);
        locationManager(false);
        setStatic(UserInfo.class, "objUserInfo", null);
        UserInfo.getInstance();
        // Nothing may be posted synchronously inside getInstance. The failure must come
        // afterwards.
        assertTrue(events.posted.isEmpty());
        await(() -> events.posted.contains(EachEvent.LocatingFailed));
    }

    /**
     * Tags are grouped by hundreds. Id 341 is looked up in list 341 / 100 - 1 = 2 and counts only
     * when mapped to a non-null string.
     */
    private static boolean has(List<SparseArray<String>> tags, int id) {
        return tags.get(id / 100 - 1).get(id) != null;
    }

    @Test
    public void initAllTagsMergesTheFileOfGenderAndOrientation() throws Exception {
        UserInfo info = UserInfo.getInstance();
        // gender, orientation, mine (1) or his (0), a tag of the file to merge, a tag of another file
        int[][] cases = {{0, 0, 1, 210, 220}, {1, 0, 0, 321, 311}, {0, 1, 1, 430, 440}, {0, 1, 0, 340, 330},
                {1, 1, 0, 331, 341}, {1, 2, 1, 441, 431}};
        for (int[] c : cases) {
            info.psychologicalGender = UserInfo.Gender.valueOf(c[0]);
            info.sexualOrientation = UserInfo.SexualOrientation.valueOf(c[1]);
            // true builds myTags and false builds targetTags, matching the list the next line
            // picks.
            info.initAllTags(c[2] == 1);
            List<SparseArray<String>> tags = c[2] == 1 ? info.myTags : info.targetTags;
            String name = java.util.Arrays.toString(c);
            // The first tag of the same hundred must also be present. For example, 210 also needs
            // 201, and 321 needs 301.
            assertTrue(name, has(tags, c[3]) && has(tags, c[3] / 100 * 100 + 1));
            // For the case {0, 0, 1, 210, 220}, tag 220 from the other file must be missing from
            // myTags.
            assertFalse(name, has(tags, c[4]));
        }
    }
}
