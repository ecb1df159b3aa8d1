/*
 * Tests ActivityDetailsActivity against saved Activity objects. It covers the shown fields, the
 * attendee grid, joining and quitting through the Attend button, expiry, reloading through a new
 * Intent, and which map the place opens. shown, text and assertMapOpens are shared with other
 * tests, which is why shown is generic over the screen class.
 */
package info.melteria.each;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Date;

import static info.melteria.each.ActivitiesFragmentTest.activity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ActivityDetailsActivityTest extends AppTestCase {

    /**
     * Waits until the progress bar is no longer visible, the sign that loading is done; the screen
     * must use the same progressBar id.
     */
    static <T extends android.app.Activity> T shown(Class<T> cls, String objectId) throws Exception {
        final T screen = Robolectric.buildActivity(cls, new Intent().putExtra("ObjectID", objectId)).setup().get();
        await(() -> screen.findViewById(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        return screen;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void joinAndQuitUpdateTheAttendeesGrid() throws Exception {
        AVUser finn = signUp("finn", 0, 0, 0, tags(101), tags(102));
        AVUser erin = signUp("erin", 0, 0, 0, tags(101), tags(102));
        UserInfo.getInstance().initBasicInfo(erin);
        // the first attendee's account is gone, so his lookup fails
        AVObject hike = activity("Hike", new Date(System.currentTimeMillis() + 86400000L), "all", 0, 1,
                "Attendee", Arrays.asList("gone", finn.getObjectId()));
        ActivityDetailsActivity details = shown(ActivityDetailsActivity.class, hike.getObjectId());
        assertEquals("Hike", text(details, R.id.textViewTitle));
        assertEquals("1 Shore Road", text(details, R.id.textViewLocationDetail));
        assertEquals("Bring water", text(details, R.id.textViewDetails));
        final GridView grid = (GridView) details.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // joining offline fails and changes nothing, so joining again adds erin once
        Button attend = (Button) details.findViewById(R.id.buttonAttend);
        assertEquals("Attend", attend.getText().toString());
        // With no connected network the join fails; the button comes back enabled with its label
        // unchanged.
        network(false);
        attend.performClick();
        await(() -> attend.isEnabled());
        assertEquals("Attend", attend.getText().toString());
        network(true);
        attend.performClick();
        await(() -> attend.isEnabled());
        assertEquals("Quit", attend.getText().toString());
        assertEquals(3, grid.getAdapter().getCount());
        // The stored list gains erin at its end and keeps the unresolvable id.
        assertEquals(Arrays.asList("gone", finn.getObjectId(), erin.getObjectId()),
                stored("Activity", hike.getObjectId()).getList("Attendee"));

        attend.performClick();
        await(() -> attend.isEnabled());
        assertEquals("Attend", attend.getText().toString());
        assertEquals(2, grid.getAdapter().getCount());
        // Quitting removes only erin's id.
        assertEquals(Arrays.asList("gone", finn.getObjectId()), stored("Activity", hike.getObjectId()).getList("Attendee"));

        // the missing attendee's tile opens nothing; another attendee's opens the profile, without chat
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(details).getNextStartedActivity());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertFalse(profile.getBooleanExtra("EnableChatButton", true));
        // The chosen user is also left on the application as the one to show.
        assertEquals(finn, EachApplication.getInstance().getUserToShow());
    }

    @Test
    public void expiredActivityCannotBeJoinedAndTheMapFollowsTheCountry() throws Exception {
        UserInfo.getInstance().initBasicInfo(signUp("erin", 0, 0, 0, tags(101), tags(102)));
        // Started 3600000 ms, one hour, ago, so the button reads Expired and is disabled.
        AVObject old = activity("Picnic", new Date(System.currentTimeMillis() - 3600000L), "all", 0, 1);
        ActivityController<ActivityDetailsActivity> controller = Robolectric.buildActivity(ActivityDetailsActivity.class,
                new Intent().putExtra("ObjectID", old.getObjectId())).setup();
        ActivityDetailsActivity details = controller.get();
        Button attend = (Button) details.findViewById(R.id.buttonAttend);
        await(() -> attend.getText().toString().equals("Expired"));
        assertFalse(attend.isEnabled());
        assertMapOpens(details, R.id.locationContainer, 31.2, 121.5, "1 Shore Road");

        // the same screen then shows a coming activity
        AVObject next = activity("Hike", new Date(System.currentTimeMillis() + 86400000L), "all", 0, 1);
        // The same screen and button are reused; the new ObjectID reloads them with an upcoming
        // activity, which can be joined.
        controller.newIntent(new Intent().putExtra("ObjectID", next.getObjectId()));
        await(() -> attend.isEnabled());
        assertEquals("Attend", attend.getText().toString());
    }

    /** Tapping the place opens AMap in China and MapQuest elsewhere, both on the place. */
    static void assertMapOpens(android.app.Activity details, int id, double latitude, double longitude,
                               String address) {
        // Both flags are tried in turn on the same screen, and each click is expected to start
        // exactly one map.
        for (boolean inChina : new boolean[]{true, false}) {
            // Set directly, so the choice of map depends only on this flag.
            UserInfo.getInstance().mInChina = inChina;
            details.findViewById(id).performClick();
            Intent map = shadowOf(details).getNextStartedActivity();
            assertEquals((inChina ? AMapActivity.class : MapQuestMapActivity.class).getName(),
                    map.getComponent().getClassName());
            // Both maps get the stored coordinates unchanged, to within 1e-9, so no datum shift is
            // applied on the way.
            assertEquals(latitude, map.getDoubleExtra("latitude", 0), 1e-9);
            assertEquals(longitude, map.getDoubleExtra("longitude", 0), 1e-9);
            assertEquals(address, map.getStringExtra("address"));
        }
    }
}
