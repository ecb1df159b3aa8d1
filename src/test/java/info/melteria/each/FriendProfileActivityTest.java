/*
 * Tests the profile screen shown for another user. The profile helper fixes the viewer's location,
 * loads the viewer and hands the user to show to the application, then builds the activity with
 * Index 0 the way the friends list opens it. The tests cover the info text and tag comparison, the
 * gallery and action buttons, and liking with the chat message it sends. They also cover a mutual
 * like unlocking media and a follow, dislike with undo across a recreated screen, and a report
 * dialog that refuses an empty reason. Saved records are read back through stored to confirm what
 * reached the backend.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.activity.ChatActivity;
import com.github.johnpersano.supertoasts.SuperActivityToast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static info.melteria.each.NewFriendsFragmentTest.friend;
import static info.melteria.each.NewFriendsFragmentTest.friendsList;
import static info.melteria.each.NewFriendsFragmentTest.knownLocation;
import static info.melteria.each.NewFriendsFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendProfileActivityTest extends AppTestCase {

    /** A file uploaded by a client. */
    static AVFile file(String name) throws Exception {
        // The file's content is its own name's bytes, so each file is non-empty and distinct.
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(local);
        out.write(name.getBytes());
        out.close();
        return AVFile.withAbsoluteLocalPath(name, local.getAbsolutePath());
    }

    /** The profile screen for user, opened as the friends list opens it; the viewer "me" is loaded. */
    private static FriendProfileActivity profile(AVUser user, AVUser me) throws Exception {
        // Every profile is seen from latitude 48.0, longitude 2.0, which fixes the distances
        // asserted below.
        knownLocation(48.0, 2.0);
        StartUpActivity.loadUser(me);
        EachApplication.getInstance().setUserToShow(user);
        return Robolectric.buildActivity(FriendProfileActivity.class,
                new Intent().putExtra("Index", 0)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int border(Activity activity, int tagId) {
        // Each tag view inside the container has the tag number as its id, so 202 finds tag 202;
        // the result is the resource id its border drawable was created from.
        return shadowOf(activity.findViewById(R.id.container).findViewById(tagId).getBackground()).getCreatedFromResId();
    }

    private static List<EMMessage> sent(AVUser to) {
        // Reads the conversation in the chat account currently logged in, keyed by the other
        // user's id.
        return EMChatManager.getInstance().getConversation(to.getObjectId()).getAllMessages();
    }

    @Test
    public void showsProfileComparesTagsAndLikes() throws Exception {
        // bob's own tags are 101, 202 and 210, and he wants 101 and 203; the viewer has 101 and
        // 202 and wants 101 and 202.
        AVUser bob = signUp("bob", 0, 0, 0, tags(101, 202, 210), tags(101, 203));
        bob.put("Age", 30);
        bob.put("Height", 180);
        bob.put("Weight", 70);
        bob.put("Location", point(48.05, 2.0));
        bob.put("TextIntroduction", "Hi there");
        AVFile face = file("face.png");
        bob.put("ProfileImage", face);
        bob.put("ImageGallery", Arrays.asList(file("a.png"), file("b.png")));
        save(chatAccount(bob));
        AVUser me = chatAccount(signUp("me", 0, 0, 0, tags(101, 202), tags(101, 202)));
        final FriendProfileActivity activity = profile(bob, me);

        // bob at latitude 48.05 is 0.05 degrees north of the viewer, about 5.6 km, which the
        // screen shows as 5km.
        assertTrue(text(activity, R.id.basicInfoTextView).matches("(?s)bob.*30 years old,180cm,70kg.*5km away.*"));
        assertEquals("Hi there", text(activity, R.id.introTextView));
        // his tags against what I want, then mine against what he wants
        assertEquals("He matches me 100%", text(activity, R.id.buttonHimToMe));
        assertEquals(R.drawable.border_same, border(activity, 202));
        assertEquals(R.drawable.border_selected, border(activity, 210));
        activity.findViewById(R.id.buttonMeToHim).performClick();
        // From the viewer's side, 101 meets his wanted 101 but 202 misses 203, so 1 of 2 gives
        // 50%; only the viewer's tags are drawn, so 210 is gone.
        assertEquals("U match him 50%", text(activity, R.id.buttonMeToHim));
        assertEquals(R.drawable.border_same, border(activity, 101));
        assertEquals(R.drawable.border_selected, border(activity, 202));
        assertNull(activity.findViewById(R.id.container).findViewById(210));

        final GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // The gallery adapter is set later than the screen's creation, so the count is checked
        // only once the adapter exists.
        await(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagesCard).getVisibility());

        activity.findViewById(R.id.profileImageFab).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), photo.getComponent().getClassName());
        // Only the profile image goes to the full-screen viewer, not the gallery images.
        assertEquals(Arrays.asList(face.getUrl()), photo.getStringArrayListExtra("FileUrls"));
        activity.findViewById(R.id.messageFab).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.getObjectId(), chat.getStringExtra("userId"));

        activity.findViewById(R.id.likeFab).performClick();
        // The like sends a chat message, so that message's arrival marks the like as done.
        await(() -> !sent(bob).isEmpty());
        assertEquals(Arrays.asList(bob), stored("_User", me.getObjectId()).getList("LikeList"));
        Utilities.loginToEaseMob(bob); // the message has reached bob, once
        assertEquals(1, sent(me).size());
        // Seen from bob's account, the message carries the viewer's name, me.
        assertTrue(sent(me).get(0).getBody().getMessage().contains("不才me"));
    }

    @Test
    public void mutualLikeUnlocksAudioAndVideoAndFollows() throws Exception {
        AVUser bob = signUp("bob", 0, 0, 0, tags(101, 202), tags(101));
        bob.put("AudioIntroduction", file("voice.mp3"));
        bob.put("PrivateVideo", file("video.mp4"));
        AVUser me = signUp("me", 0, 0, 0, tags(101, 202), tags(101, 202));
        bob.put("LikeList", Arrays.asList(me));
        // bob already likes the viewer before the screen opens, so the viewer's like makes it
        // mutual.
        bob.saveInBackground();
        FriendProfileActivity activity = profile(bob, me);
        activity.findViewById(R.id.audioFab).performClick();
        // Before the viewer likes him back, the audio button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.likeFab).performClick();
        await(() -> !sent(bob).isEmpty());
        assertTrue(sent(bob).get(0).getBody().getMessage().contains("双方已互赞"));
        activity.findViewById(R.id.audioFab).performClick();
        assertEquals(AudioPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.videoFab).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        AVQuery<AVObject> follows = AVQuery.getQuery("_Follower");
        follows.whereEqualTo("follower", me.getObjectId());
        // The mutual like also saves a _Follower row whose follower is the viewer and whose user
        // is bob.
        assertEquals(bob.getObjectId(), stored(follows).get(0).getString("user"));
    }

    @Test
    public void dislikeShowsTheNextUserAndUndoBringsHimBack() throws Exception {
        // Toasts left over from earlier tests are cleared, so the undo button found below belongs
        // to this test's toast.
        SuperActivityToast.cancelAllSuperActivityToasts();
        friend("bob", 0, 0, 48.3, 101, 202);
        friend("carl", 0, 0, 48.02, 101, 203);
        AVUser me = signUp("me", 0, 0, 0, tags(101, 202), tags(101, 202));
        ListView list = friendsList(me);
        // Row 1 is carl, and the click starts the profile screen whose intent is then taken from
        // the main activity.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity main = (Activity) list.getContext();
        // the screen is turned, so it is made anew
        ActivityController<FriendProfileActivity> controller = Robolectric.buildActivity(FriendProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().recreate();
        Activity activity = controller.get();
        assertTrue(text(activity, R.id.basicInfoTextView).startsWith("carl"));

        // the last row goes, so the previous one is shown, and a second dislike removes that one
        activity.findViewById(R.id.dislikeFab).performClick();
        idle();
        // bob is 0.3 degrees north of the viewer, about 33 km, and matches 100% because his tags
        // 101 and 202 are what the viewer wants.
        assertEquals("bob 33 km 100%", rows(list));
        assertTrue(text(activity, R.id.basicInfoTextView).startsWith("bob"));
        activity.findViewById(R.id.dislikeFab).performClick();
        idle();
        assertEquals("", rows(list));
        // Both dislikes are saved in the viewer's BlackList.
        assertEquals(2, stored("_User", me.getObjectId()).getList("BlackList").size());

        // The toast's undo button restores only the last dislike: bob returns to the list, carl
        // stays blacklisted, and the screen closes.
        activity.findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
        idle();
        assertEquals("bob 33 km 100%", rows(list));
        assertEquals("carl", ((AVUser) stored("_User", me.getObjectId()).getList("BlackList").get(0)).getUsername());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportNeedsAReasonAndIsSaved() throws Exception {
        AVUser bob = signUp("bob", 0, 0, 0, tags(101, 202), tags(101));
        FriendProfileActivity activity = profile(bob, signUp("me", 0, 0, 0, tags(101, 202), tags(101, 202)));
        shadowOf(activity).clickMenuItem(R.id.action_report);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText reason = (EditText) shadowOf(dialog).getView();
        // With the reason empty, the positive button sets an error on the field, keeps the dialog
        // open and saves nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_field_required), reason.getError().toString());
        assertTrue(dialog.isShowing());
        assertTrue(stored(AVQuery.getQuery("ReportedUser")).isEmpty());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_report);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        reason = (EditText) shadowOf(dialog).getView();
        reason.setText("spam");
        // A filled reason saves a ReportedUser record with the reason and the reported user, and a
        // thank-you dialog then appears.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<AVObject> reports = stored(AVQuery.getQuery("ReportedUser"));
        assertEquals("spam", reports.get(0).getString("Reason"));
        assertEquals(bob, reports.get(0).getAVUser("Reported"));
        assertEquals(activity.getString(R.string.title_thank_you),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
