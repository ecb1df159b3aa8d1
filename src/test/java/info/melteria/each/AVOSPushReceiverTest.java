/*
 * Drives the app's push receiver with the broadcast the AVOS SDK delivers, which is a channel plus
 * a JSON payload. Only the Activity channel with objectid, title and content posts a notification,
 * and tapping that notification opens the activity's details.
 */
package info.melteria.each;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

import static info.melteria.each.ActivitiesFragmentTest.activity;
import static info.melteria.each.ActivityDetailsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AVOSPushReceiverTest extends AppTestCase {

    /**
     * Broadcasts, runs the main looper so the receiver handles the broadcast, and returns the
     * notification manager's shadow for checks.
     */
    static ShadowNotificationManager push(String channel, String data) {
        Context app = EachApplication.getInstance();
        app.sendBroadcast(new Intent("net.beartechs.each.NEW_ACTIVITY")
                .putExtra("com.avos.avoscloud.Channel", channel).putExtra("com.avos.avoscloud.Data", data));
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void activityPushPostsANotificationThatOpensTheActivity() throws Exception {
        signUp("jack", 0, 0, 0, tags(101), tags(102));
        // Starts 86400000 ms, one day, from now, so it is still upcoming.
        AVObject hike = activity("Hike", new Date(System.currentTimeMillis() + 86400000L), "all", 0, 1);
        ShadowNotificationManager notifications = push("Activity",
                "{\"objectid\":\"" + hike.getObjectId() + "\",\"title\":\"New activity\",\"content\":\"Hike\"}");
        // The receiver posts under this fixed notification id.
        Notification notification = notifications.getNotification(10086);
        assertEquals("New activity", shadowOf(notification).getContentTitle());
        assertEquals("Hike", shadowOf(notification).getContentText());
        // The pending intent's saved Intent carries the ObjectID; building the details screen from
        // it shows that it loads the same activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityDetailsActivity details = ActivityDetailsActivityTest.shown(ActivityDetailsActivity.class,
                open.getStringExtra("ObjectID"));
        assertEquals(ActivityDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Hike", text(details, R.id.textViewTitle));
    }

    @Test
    public void otherChannelsAndIncompleteDataPostNothing() {
        assertEquals(0, push("Business", "{\"objectid\":\"a\",\"title\":\"t\",\"content\":\"c\"}").size());
        // A payload without content posts nothing either; each test starts with an empty manager,
        // so size 0 means nothing was posted.
        assertEquals(0, push("Activity", "{\"objectid\":\"a\",\"title\":\"t\"}").size());
    }
}
