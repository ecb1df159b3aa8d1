/*
 * Checks where StartUpActivity sends the user. With nobody signed in, it starts LoginActivity.
 * With a signed-up chat account, it fills the UserInfo singleton with that user's gender,
 * orientation and tags, logs the chat manager in under the user's object id, starts MainActivity
 * and finishes itself.
 */
package info.melteria.each;

import android.content.Intent;

import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpActivityTest extends AppTestCase {

    @Test
    public void noSignedInUserOpensLogin() throws Exception {
        final StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals. next[0] keeps the last intent the condition saw.
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void signedInUserIsLoadedAndOpensMain() throws Exception {
        AVUser user = chatAccount(signUp("alice", 1, 0, 1, tags(101, 202, 301, 402, 220), tags(102, 203)));
        final StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        UserInfo info = UserInfo.getInstance();
        assertEquals(UserInfo.Gender.Female, info.psychologicalGender);
        assertEquals(UserInfo.SexualOrientation.Homosexual, info.sexualOrientation);
        // Tag ids are expected in the group id / 100 - 1. So 101 sits in myInfo group 0, 220 in
        // myInfo group 1, and 203 from the second list in hisInfo group 1.
        assertTrue(info.myInfo.get(0).get(101));
        assertTrue(info.myInfo.get(1).get(220));
        assertTrue(info.hisInfo.get(1).get(203));
        assertEquals(user.getObjectId(), EMChatManager.getInstance().getCurrentUser());
    }
}
