/*
 * Drives SettingsActivity as a user would: clicking the first three rows of its preference list
 * flips the new-message notification, ringtone and vibration switches. These must be stored in the
 * default SharedPreferences and must change what a delivered chat message produces. With all three
 * off, a message posts no notification. With only the first turned back on, exactly one
 * notification is posted, and it has no default sound or vibration.
 */
package info.melteria.each;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void notificationSwitchesAreKeptAndApplied() throws Exception {
        AVUser alice = chatAccount(signUp("alice", 1, 0, 1, tags(101), tags(102)));
        String me = alice.getObjectId();
        Utilities.loginToEaseMob(alice);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        ListView list = controller.get().getListView();
        // Each click toggles one switch from on. The asserts below rely on rows 0, 1 and 2 being
        // the message, ringtone and vibrate switches, in the key order listed.
        for (int i = 0; i < 3; i++) list.performItemClick(null, i, i); // all three off
        controller.pause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        for (String key : new String[]{"notifications_new_message", "notifications_new_message_ringtone",
                "notifications_new_message_vibrate"}) {
            assertFalse(key, prefs.getBoolean(key, true));
        }
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        deliver("someone", me, "Hi");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        controller.resume();
        list.performItemClick(null, 0, 0); // notifications on, still silent and without vibration
        controller.pause();
        deliver("someone", me, "Hi");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // A defaults value of 0 means neither DEFAULT_SOUND nor DEFAULT_VIBRATE is set, which
        // matches the ringtone and vibrate switches left off.
        assertEquals(0, shown.get(0).defaults);
    }
}
