/*
 * Drives the self-introduction screen that PublicHolderActivity shows for FragmentMode 2. A stored
 * introduction is loaded into the editor, and a counter shows how many of 70 characters are left.
 * Saving writes the text to the user's record and closes the screen only once a save succeeds.
 */
package info.melteria.each;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FriendsImpressionFragmentTest extends AppTestCase {

    @Test
    public void selfIntroductionIsCountedAndSaved() throws Exception {
        AVUser alice = signUp("alice", 1, 0, 1, tags(101), tags(102));
        alice.put("TextIntroduction", "Hello there");
        alice.saveInBackground();
        PublicHolderActivity holder = Robolectric.buildActivity(PublicHolderActivity.class,
                new Intent().putExtra("FragmentMode", 2)).setup().get();
        idle();
        assertEquals(holder.getString(R.string.title_register4), holder.getTitle().toString());
        EditText text = (EditText) holder.findViewById(R.id.editText);
        TextView left = (TextView) holder.findViewById(R.id.textViewLeft);
        assertEquals("Hello there", text.getText().toString());
        // 70 minus the 11 characters of "Hello there" gives 59, and the counter is filled in
        // before any edit.
        assertEquals("59/70", left.getText().toString());
        text.setText("I like hiking, tea and long talks by the sea");
        // The counter follows each text change without a save: the new text is 44 characters, so
        // 70 - 44 = 26 remain.
        assertEquals("26/70", left.getText().toString());

        // a save that fails offline keeps the screen and its text
        network(false);
        shadowOf(holder).clickMenuItem(R.id.action_save);
        idle();
        assertFalse(holder.isFinishing());
        assertEquals("I like hiking, tea and long talks by the sea", text.getText().toString());
        network(true);
        shadowOf(holder).clickMenuItem(R.id.action_save);
        // The online save completes asynchronously, so finishing is awaited before the stored
        // record is read back.
        await(holder::isFinishing);
        assertEquals("I like hiking, tea and long talks by the sea",
                stored("_User", alice.getObjectId()).getString("TextIntroduction"));
    }
}
