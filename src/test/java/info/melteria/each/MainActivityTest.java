/*
 * Tests MainActivity as reached through StartUpActivity by a signed-up user with a chat account.
 * startSignedIn waits for the start-up screen to launch its next activity and returns the
 * MainActivity built from it. One test crops a picked image on the profile page and checks the
 * uploaded bytes. The other posts EventBus events: a locating failure only shows a message, while
 * a chat account conflict signs out of both services and returns to log-in.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    /** Signs up a user with a chat account and starts the app, which opens MainActivity. */
    static MainActivity startSignedIn(String name) throws Exception {
        chatAccount(signUp(name, 0, 1, 1, tags(101, 202, 301, 401, 501), tags(102, 340)));
        final StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Start-up works asynchronously. The test peeks rather than pops, leaving the intent for
        // startedActivity to read.
        await(() -> shadowOf(startUp).peekNextStartedActivity() != null);
        MainActivity main = startedActivity(startUp);
        idle();
        return main;
    }

    @Test
    public void hostsThreePagesAndUploadsTheCroppedProfileImage() throws Exception {
        MainActivity activity = startSignedIn("gina");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.title_my_profile), pager.getAdapter().getPageTitle(2));
        pager.setCurrentItem(2);
        idle();
        MyProfileFragment profile = (MyProfileFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        byte[] cropped = RegisterActivityTest.pickAndCropImage(activity, profile.getView());

        // The upload runs behind a progress dialog. Once it closes, the stored ProfileImage holds
        // exactly the cropped bytes.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(cropped, stored("_User", AVUser.getCurrentUser().getObjectId()).getAVFile("ProfileImage").getData());
    }

    @Test
    public void tellsOfLocatingFailureAndSignsOutOnChatConflict() throws Exception {
        MainActivity activity = startSignedIn("hank");
        EventBus.getDefault().post(new EventBusEvent(EachEvent.LocatingFailed, null));
        idle();
        assertTrue(windowTexts().contains(activity.getString(R.string.message_locating_failed)));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the message's time on screen

        EventBus.getDefault().post(new EventBusEvent(EachEvent.ChatAccountConflict, null));
        idle();
        assertTrue(windowTexts().contains(activity.getString(R.string.message_account_conflict)));
        // Both the backend user and the chat session are cleared before LoginActivity is started.
        assertNull(AVUser.getCurrentUser());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
