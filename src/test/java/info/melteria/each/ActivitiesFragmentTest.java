/*
 * Helpers, shared with other tests, that save Activity objects and drive the activity list, plus a
 * test that the list keeps only activities matching the user's profile and routes a tap by Type.
 * Rows are tapped with real touch events, so the list's own touch handling starts the next screen.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ActivitiesFragmentTest extends AppTestCase {

    /**
     * Saves an Activity with default fields; the extra key/value pairs in more are appended after
     * them, so they are put last.
     */
    static AVObject activity(String title, Date start, String language, int orientation, int type,
                             Object... more) throws Exception {
        // Ten key/value pairs; LocationName is derived from the title, e.g. "Lake Hike".
        Object[] fields = {"Title", title, "StartTime", start, "LocationName", "Lake " + title,
                "Language", language, "SexualOrientation", orientation, "Type", type, "Category", 1,
                "FullAddress", "1 Shore Road", "Details", "Bring water", "Location", point(31.2, 121.5)};
        fields = Arrays.copyOf(fields, fields.length + more.length);
        // With two extras the array grows from 20 to 22 slots, and the extras land at indexes 20
        // and 21.
        System.arraycopy(more, 0, fields, fields.length - more.length, more.length);
        return save("Activity", fields);
    }

    /** PublicHolderActivity in this mode, once its list shows the given number of rows. */
    static RecyclerView holderList(int mode, int rows) throws Exception {
        PublicHolderActivity holder = Robolectric.buildActivity(PublicHolderActivity.class,
                new Intent().putExtra("FragmentMode", mode)).setup().get();
        final RecyclerView list = (RecyclerView) holder.findViewById(R.id.list);
        // Also waits for a laid-out child, since findViewByPosition returns null for rows that are
        // not yet laid out.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.getChildCount() > 0);
        return list;
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** A finger's tap on the row at this position; returns the activity this started. */
    static Intent tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // 10 px below the row's top keeps the touch inside the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Null if the tap started nothing.
        return shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void listsMatchingActivitiesAndOpensTheTappedOne() throws Exception {
        // The signed-up user becomes the profile the list filters against: gender 1, orientation
        // 0, target 1.
        UserInfo.getInstance().initBasicInfo(signUp("erin", 1, 0, 1, tags(101), tags(102)));
        Date later = new Date(System.currentTimeMillis() + 86400000L);
        AVObject hike = activity("Hike", later, "all", 0, 1);
        AVObject fair = activity("Fair", later, "en_US", 0, 0);
        activity("Dance", later, "all", 1, 1);
        activity("Tea", later, "zh-Hans", 0, 1);
        // Dance, with orientation 1, and Tea, in zh-Hans, are left out, which leaves two rows.
        RecyclerView list = holderList(4, 2);
        assertEquals("Activities", ((android.app.Activity) list.getContext()).getTitle());
        assertEquals("Hike", rowText(list, 0, R.id.titleLabel));
        assertEquals("Lake Hike", rowText(list, 0, R.id.placeLabel));
        Intent details = tapRow(list, 0);
        assertEquals(ActivityDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(hike.getObjectId(), details.getStringExtra("ObjectID"));
        // Type 0 is a business
        Intent business = tapRow(list, 1);
        assertEquals(BusinessDetailsActivity.class.getName(), business.getComponent().getClassName());
        assertEquals(fair.getObjectId(), business.getStringExtra("ObjectID"));
    }
}
