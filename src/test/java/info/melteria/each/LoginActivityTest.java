/*
 * Tests LoginActivity against a backend user. A correct log-in loads UserInfo and the chat session
 * before MainActivity opens. An empty password or a refused log-in keeps the screen open with an
 * error. logIn fills both fields and presses the button, the same path a person takes.
 */
package info.melteria.each;

import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void logInLoadsTheUserAndOpensMain() throws Exception {
        // carol gets a chat account too, so the later check on the chat session's current user has
        // one to find.
        AVUser user = chatAccount(signUp("carol", 0, 1, 1, tags(103, 204, 330, 430, 505), tags(101, 340)));
        AVUser.logOut();
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(activity, "carol", "secret1");
        final Intent[] next = new Intent[1];
        // The next activity starts only after the asynchronous log-in, so the test polls and keeps
        // the intent it finds.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(activity.isFinishing());
        UserInfo info = UserInfo.getInstance();
        assertEquals(UserInfo.SexualOrientation.Heterosexual, info.sexualOrientation);
        // Tag 330 from carol's own list and 340 from her wanted list are both set in the maps at
        // index 2 of myInfo and hisInfo.
        assertTrue(info.myInfo.get(2).get(330));
        assertTrue(info.hisInfo.get(2).get(340));
        assertEquals(user.getObjectId(), EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void emptyFieldAndRefusedLogInStayOnTheScreen() throws Exception {
        signUp("dave", 0, 0, 0, tags(101), tags(102));
        AVUser.logOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(activity, "dave", "");
        EditText password = (EditText) activity.findViewById(R.id.passwordEditText);
        // With an empty password, only the password field gets the required-field error, and the
        // name field stays clear.
        assertEquals(activity.getString(R.string.error_field_required), String.valueOf(password.getError()));
        assertNull(((EditText) activity.findViewById(R.id.userNameEditText)).getError());

        logIn(activity, "dave", "wrong1");
        idle();
        assertTrue(windowTexts().contains("The username and password mismatch."));
        // After the refusal the progress dialog is closed, nothing is started, and no user is left
        // signed in.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertNull(AVUser.getCurrentUser());
    }

    static void logIn(LoginActivity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.userNameEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }
}
