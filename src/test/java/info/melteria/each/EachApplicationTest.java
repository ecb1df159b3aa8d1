/*
 * Tests two app-wide reactions to chat. Incoming messages from several senders merge into one
 * notification built from the app's strings. Of two disconnects, only the one whose reason says
 * the connection was replaced posts ChatAccountConflict on the default EventBus. The last user
 * signed up is signed in to chat, so each test acts as that user.
 */
package info.melteria.each;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EachApplicationTest extends AppTestCase {

    /** The app started with the new-message ringtone turned off in the settings. */
    public static class NoRingtoneApp extends EachApplication {
        @Override
        public void onCreate() {
            // The preference is written before super.onCreate so the app sees the ringtone turned
            // off while it starts, and commit writes it synchronously.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("notifications_new_message_ringtone", false).commit();
            super.onCreate();
        }
    }

    /** Signs up the users with chat accounts; the last one is signed in to chat. */
    static AVUser[] chatUsers(String... names) throws Exception {
        AVUser[] users = new AVUser[names.length];
        for (int i = 0; i < names.length; i++) {
            users[i] = chatAccount(signUp(names[i], 0, 0, 0, tags(101), tags(102)));
        }
        // Taking the last name throws ArrayIndexOutOfBoundsException when no names are given.
        Utilities.loginToEaseMob(users[names.length - 1]);
        return users;
    }

    static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    @Config(application = NoRingtoneApp.class)
    public void newMessagesPostTheAppsNotificationTexts() throws Exception {
        AVUser[] users = chatUsers("bob", "carl", "ann");
        deliver(users[0].getObjectId(), users[2].getObjectId(), "hi");
        deliver(users[1].getObjectId(), users[2].getObjectId(), "hey");
        List<Notification> posted = notifications();
        // Two messages from two senders yield one notification, not one per message.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.message_new_messgae), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text splices the sender count and the message count into the strings, here 2 senders
        // and 2 messages.
        assertEquals("2" + context.getString(R.string.prompt_has_sent_you) + "2" + context.getString(R.string.prompt_messages),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.action_click_to_show), notification.tickerText.toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // With the ringtone off, the defaults hold vibration alone, with no sound bit.
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
    }

    @Test
    public void onlyAReplacedConnectionPostsChatAccountConflict() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        chatUsers("ann");
        // A network-unreachable disconnect must post nothing, and the list equality below fails on
        // any extra or missing event.
        EMChatManager.getInstance().disconnect("EMNetworkUnconnectedException: network is unreachable");
        EMChatManager.getInstance().disconnect("Replaced by new connection");
        assertEquals(Arrays.asList(EachEvent.ChatAccountConflict), events.posted);
    }
}
