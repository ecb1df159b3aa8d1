/*
 * Tests the chat path from a profile. A message from bob is delivered to ivy before any screen
 * opens, and the message button then opens the conversation showing it. A text typed and sent
 * appears under "Me" and reaches bob's own conversation. The helpers find the input, button and
 * list without ids by searching the view tree, and read the list through its adapter.
 */
package info.melteria.each;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.activity.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ChatActivityTest extends AppTestCase {

    @Test
    public void chatButtonOpensTheConversationAndSendsAText() throws Exception {
        AVUser bob = chatAccount(signUp("bob", 1, 1, 0, tags(101, 202), tags(103, 330)));
        MainActivityTest.startSignedIn("ivy");
        AVUser ivy = AVUser.getCurrentUser();
        deliver(bob.getObjectId(), ivy.getObjectId(), "Hello Ivy");

        EachApplication.getInstance().setUserToShow(bob);
        FriendProfileActivity profile = Robolectric.buildActivity(FriendProfileActivity.class).setup().get();
        idle();
        profile.findViewById(R.id.messageFab).performClick();
        ChatActivity chat = startedActivity(profile);
        assertEquals("bob", chat.getTitle().toString());
        // The list already holds the message delivered before the screen opened.
        assertEquals(Arrays.asList("bob: Hello Ivy"), lines(chat));

        View root = chat.findViewById(android.R.id.content);
        find(root, EditText.class).setText("Hi Bob");
        find(root, Button.class).performClick();
        assertEquals(Arrays.asList("bob: Hello Ivy", "Me: Hi Bob"), lines(chat));

        // Logging in to chat as bob reads the conversation from his side, keyed by ivy's id, and
        // it must hold exactly the one sent text.
        Utilities.loginToEaseMob(bob);
        List<EMMessage> received = EMChatManager.getInstance().getConversation(ivy.getObjectId()).getAllMessages();
        assertEquals(1, received.size());
        assertEquals("Hi Bob", received.get(0).getBody().getMessage());
    }

    /**
     * Collects the String.valueOf text of each adapter item in order, so the expected strings
     * depend on the items' toString.
     */
    static List<String> lines(ChatActivity chat) {
        ListView list = find(chat.findViewById(android.R.id.content), ListView.class);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add(String.valueOf(list.getAdapter().getItem(i)));
        return lines;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
