/*
 * Tests the business list and its detail screen against saved Business records. The business
 * helper saves a record with full defaults, so each test names only what differs. The test lists
 * businesses for the viewer, taps the first row and opens the details for the id that tap passed.
 * From there it drives the contact, call and map actions.
 */
package info.melteria.each;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.junit.Test;

import static info.melteria.each.ActivitiesFragmentTest.holderList;
import static info.melteria.each.ActivitiesFragmentTest.rowText;
import static info.melteria.each.ActivitiesFragmentTest.tapRow;
import static info.melteria.each.ActivityDetailsActivityTest.assertMapOpens;
import static info.melteria.each.ActivityDetailsActivityTest.shown;
import static info.melteria.each.ActivityDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusinessFragmentTest extends AppTestCase {

    /**
     * Builds alternating key and value pairs: 14 default entries, then the extra pairs copied to
     * the end, so four extra entries give an 18-entry array with them at indexes 14 to 17.
     */
    static AVObject business(String title, int orientation, Object... more) throws Exception {
        Object[] fields = {"Title", title, "LocationName", title + " Bar", "SexualOrientation", orientation,
                "FullAddress", "9 Harbour Street", "Location", point(22.3, 114.2), "ContentType", 0,
                "Details", "Open late"};
        fields = java.util.Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, fields, fields.length - more.length, more.length);
        return save("Business", fields);
    }

    @Test
    public void businessOpensWithItsContactDialAndMap() throws Exception {
        AVUser owner = signUp("hank", 0, 0, 0, tags(101), tags(102));
        // Only ivan is loaded as the viewer; hank exists to be the contact person.
        UserInfo.getInstance().initBasicInfo(signUp("ivan", 0, 0, 0, tags(101), tags(102)));
        AVObject rainbow = business("Rainbow", 0, "ContactPerson", owner, "ContactPhone", "5550100",
                "IntroductionImage", FriendProfileActivityTest.file("rainbow.png"));
        // Sunset is saved with orientation 1, and the list's first row must still be Rainbow.
        business("Sunset", 1);
        RecyclerView list = holderList(7, 1);
        assertEquals("Businesses", ((android.app.Activity) list.getContext()).getTitle());
        // The row shows LocationName, which the helper derives as the title plus " Bar".
        assertEquals("Rainbow Bar", rowText(list, 0, R.id.placeLabel));
        Intent intent = tapRow(list, 0);
        assertEquals(rainbow.getObjectId(), intent.getStringExtra("ObjectID"));

        final BusinessDetailsActivity details = shown(BusinessDetailsActivity.class, rainbow.getObjectId());
        assertEquals("Rainbow", text(details, R.id.textViewTitle));
        assertEquals("Open late", text(details, R.id.textViewDetails));
        final View contact = details.findViewById(R.id.imageViewContact);
        // The contact view becomes visible only some time after the screen is shown, so the click
        // waits for it.
        await(() -> contact.getVisibility() == View.VISIBLE);
        contact.performClick();
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("EnableChatButton", false));
        // The profile screen takes the user to show from the application, so the contact tap must
        // put the owner there.
        assertEquals(owner, EachApplication.getInstance().getUserToShow());

        details.findViewById(R.id.buttonCall).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        // The expected coordinates and address are the business helper's defaults.
        assertMapOpens(details, R.id.locationContainer, 22.3, 114.2, "9 Harbour Street");
    }
}
