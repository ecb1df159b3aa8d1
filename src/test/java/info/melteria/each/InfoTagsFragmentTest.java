/*
 * Drives the tag screens PublicHolderActivity shows for FragmentMode 1 (the user's own tags) and 3
 * (search terms). tagsScreen loads the signed-up user through StartUpActivity before building the
 * activity, and tick toggles a tag by clicking its view in the list. The stored helper reads a tag
 * field back from the backend for the current user. A save that leaves a category empty shows a
 * message and writes nothing, while a valid save or search writes the fields and finishes.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Intent;

import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTagsFragmentTest extends AppTestCase {

    /** "me" (with a tag in every category, wanting one in each but the last) on the tags screen. */
    private static ActivityController<PublicHolderActivity> tagsScreen(int mode) throws Exception {
        StartUpActivity.loadUser(signUp("me", 0, 0, 0, tags(101, 202, 301, 401, 501), tags(102, 203, 302, 402)));
        ActivityController<PublicHolderActivity> controller = Robolectric.buildActivity(PublicHolderActivity.class,
                new Intent().putExtra("FragmentMode", mode)).setup();
        idle();
        return controller;
    }

    private static void tick(Activity activity, int tagId) {
        // Tag views are looked up by the tag id itself, so 202 is both the tag and its view id.
        activity.findViewById(R.id.infoTagsList).findViewById(tagId).performClick();
    }

    private static String lastMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static List<?> stored(String field) throws Exception {
        return stored("_User", AVUser.getCurrentUser().getObjectId()).getList(field);
    }

    @Test
    public void savesMyTagsButNotAnEmptyCategory() throws Exception {
        PublicHolderActivity activity = tagsScreen(1).get();
        assertEquals("me", activity.getTitle().toString());
        // Unticking 202 leaves Personality with no tag, so the save is refused.
        tick(activity, 202);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("\"Personality\" needs at least one tag", lastMessage());
        assertFalse(activity.isFinishing());
        // The refused save left the stored list as it was.
        assertEquals(Arrays.asList(202), stored("MyPersonality"));

        tick(activity, 203);
        // 203 refills Personality, and 103 joins 101 in the status and life goals list.
        tick(activity, 103);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(203), stored("MyPersonality"));
        assertEquals(Arrays.asList(101, 103), stored("MyStatusLifegoals"));
    }

    @Test
    public void searchSavesHisTagsAndReturnsOk() throws Exception {
        // made anew, as when the screen is turned
        PublicHolderActivity activity = tagsScreen(3).recreate().get();
        idle();
        assertEquals(activity.getString(R.string.title_search_terms), activity.getTitle().toString());
        tick(activity, 104);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Search mode writes to the His fields: the preset 102 plus the ticked 104.
        assertEquals(Arrays.asList(102, 104), stored("HisStatusLifegoals"));
    }
}
