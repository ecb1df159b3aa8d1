/*
 * Robolectric tests for the screen that lists candidate friends inside MainActivity. Helpers
 * create other users with a gender, an orientation, tags and a location one degree band north of
 * the device, set the device's last known location, start MainActivity as a loaded user, and read
 * back each row as the user sees it. The tests check who is left out, the match percentages and
 * distances, the sort dialog and its stored preference, and reloading by swipe and by a search
 * result. Location and user must be set before MainActivity is built, since both are read at
 * start.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NewFriendsFragmentTest extends AppTestCase {

    /** Another client's user (target gender male) standing at the latitude lat on longitude 2. */
    static AVUser friend(String name, int gender, int orientation, double lat, int... myTags) throws Exception {
        // The friend asks for no tags of its own (the empty tags() argument), so only its own tags
        // decide how it matches the signed-in user.
        AVUser user = signUp(name, gender, orientation, 0, myTags, tags());
        user.put("Location", point(lat, 2.0));
        user.saveInBackground();
        return user;
    }

    /** The device's last known fix, which UserInfo takes when it starts. */
    static void knownLocation(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Both providers are enabled and get the same Location object, so the app reads the same
        // point whichever provider it asks.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /** MainActivity showing the friends list of the signed-in user "me" (at 48, 2) once loaded. */
    static ListView friendsList(AVUser me) throws Exception {
        // These three steps must stay in this order: the location and the user are read when
        // MainActivity starts, and idle() then runs the work the start posted.
        knownLocation(48.0, 2.0);
        StartUpActivity.loadUser(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return friendsList(main);
    }

    /** The friends list of MainActivity, once loaded. */
    static ListView friendsList(MainActivity main) throws Exception {
        NewFriendsFragment page = null;
        // The loop keeps the last NewFriendsFragment it finds; if none is attached, page stays
        // null and the next line throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewFriendsFragment) page = (NewFriendsFragment) fragment;
        }
        final ListView list = (ListView) page.getView().findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /** Each row as the user sees it: name, distance and match percentage. */
    static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for every
            // position, so the text comes from the adapter's data and not from rows on screen. An
            // empty adapter gives "".
            View row = list.getAdapter().getView(i, null, list);
            text.append(i > 0 ? ", " : "").append(shown(row, R.id.textViewName)).append(" ")
                    .append(shown(row, R.id.textViewDistance)).append(" ").append(shown(row, R.id.textViewPercent));
        }
        return text.toString();
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMatchesSortsRefreshesAndSearchesAgain() throws Exception {
        // Every point is on longitude 2 and the device is at (48, 2), so distance follows from
        // latitude alone at about 111 km a degree. Bob at 48.3 is 0.3 degrees away, about 33 km;
        // carl at 48.02 is about 2 km; gus at 48.1 is about 11 km.
        friend("bob", 0, 0, 48.3, 101, 202);
        friend("carl", 0, 0, 48.02, 101, 203);
        friend("gus", 0, 0, 48.1, 105, 205);
        AVUser fred = friend("fred", 0, 0, 48.0, 101, 202);
        friend("dan", 1, 0, 48.0, 101, 202);
        AVUser hal = friend("hal", 0, 1, 48.05, 101, 202);
        AVUser ian = friend("ian", 0, 1, 48.2, 101, 202);
        // The signed-in user wants tags 101 and 202. Bob has both and shows 100%, carl has 101
        // only and shows 50%, and gus has neither and shows 0%.
        AVUser me = signUp("me", 0, 0, 0, tags(101, 202), tags(101, 202));
        me.put("BlackList", Arrays.asList(fred));
        me.saveInBackground();
        final ListView list = friendsList(me);
        // self, the blacklist, other genders and orientations are left out; the tag-less pass fills up
        assertEquals("bob 33 km 100%, carl 2 km 50%, gus 11 km 0%", rows(list));

        Activity main = (Activity) list.getContext();
        main.findViewById(R.id.fabSort).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // After the second item (index 1) is picked, the rows are in rising distance, 2, 11, 33
        // km, and the preference holds 2, so the stored SortType is not the item's index.
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("carl 2 km 50%, gus 11 km 0%, bob 33 km 100%", rows(list));
        assertEquals(2, main.getSharedPreferences("Settings", 0).getInt("SortType", -1));

        // hal changes his orientation on his own client; a swipe finds him (ian then the search)
        hal.put("MySexualOrientation", 0);
        hal.saveInBackground();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no public call that fires its listener, so the private field
        // is read through reflection and onRefresh is called directly instead of acting out a
        // drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        await(() -> list.getAdapter().getCount() == 4);
        // Hal at 48.05 is about 5.6 km away and shows as 5 km; he slots in between carl and gus
        // because the sort by distance chosen earlier still holds after the reload.
        assertEquals("carl 2 km 50%, hal 5 km 100%, gus 11 km 0%, bob 33 km 100%", rows(list));

        main.findViewById(R.id.fabSearch).performClick();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PublicHolderActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(3, search.getIntExtra("FragmentMode", -1));
        ian.put("MySexualOrientation", 0);
        ian.saveInBackground();
        // The search screen's OK result alone reloads the list. Ian at 48.2 (about 22 km) lands at
        // index 3, between gus at 11 km and bob at 33 km.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getCount() == 5);
        assertEquals("ian 22 km 100%", rows(list).split(", ")[3]);
    }

    @Test
    public void tagsNarrowTheQueryFromTwentyMatchesInTheOrderPickedBeforeTheFix() throws Exception {
        // Twenty users share both wanted tags. Gus shares only 202, so his absence from a list of
        // exactly twenty shows that the tag query alone filled the list.
        for (int i = 0; i < 20; i++) friend("m" + i, 0, 0, 48.1, 101, 202);
        friend("gus", 0, 0, 48.1, 105, 202);
        // the device has no fix yet, and the order is picked while the list waits for one
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            MapQuestMapActivityTest.providerOn(provider);
        }
        StartUpActivity.loadUser(signUp("me", 0, 0, 0, tags(101, 202), tags(101, 202)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fabSort).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The location becomes available only after the sort was picked, and the preference check
        // below shows the choice survived the wait.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            MapQuestMapActivityTest.deviceAt(provider, 48.0, 2.0);
        }
        ListView list = friendsList(main);
        assertEquals(2, main.getSharedPreferences("Settings", 0).getInt("SortType", -1));
        assertEquals(20, list.getAdapter().getCount());
        assertFalse(rows(list).contains("gus"));
    }
}
