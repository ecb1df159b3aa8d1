/*
 * Robolectric tests for PrivateSpaceActivity, a timeline of statuses from the signed-in user and
 * the users they follow. openAlicesSpace builds the shared fixture: three accounts, mutual follows
 * between two of them, a status from each, then the activity opened as the last user logged in.
 * The row helpers scroll the RecyclerView so the asked-for holder exists. The tests cover
 * publishing through PublishActivity, delivery to a follower's inbox, reloading by swipe, and the
 * taps on a row's image, a row's speaker, the toolbar and the up arrow.
 */
package info.melteria.each;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.InboxStatusFindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivateSpaceActivityTest extends AppTestCase {

    /**
     * space, list and bob are set only by openAlicesSpace, so every test must call it before using
     * them.
     */
    private PrivateSpaceActivity space;
    private RecyclerView list;
    private AVUser bob;

    private static void follow(AVUser follower, AVUser user) throws Exception {
        // A one-slot array lets the anonymous callback report back to this method. The slot turns
        // true only on success, so a failed follow leaves await waiting.
        final boolean[] done = new boolean[1];
        follower.followInBackground(user.getObjectId(), new FollowCallback() {
            @Override
            public void done(AVObject link, AVException e) {
                done[0] = e == null;
            }
        });
        await(() -> done[0]);
    }

    /** Logs in as the named user and, if text is given, posts it (with an image URL or null) as that user's status. */
    private static void as(String name, String text, String image) throws Exception {
        // Slot 0 tracks the login and slot 1 the post. The fixed password secret1 means only
        // accounts created with it can be used here.
        final boolean[] done = new boolean[2];
        AVUser.logInInBackground(name, "secret1", new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                done[0] = e == null;
            }
        });
        await(() -> done[0]);
        // With no text the method only logs in, which changes the current user; the refresh test
        // uses this to switch back to alice without posting.
        if (text == null) return;
        AVStatus status = new AVStatus();
        status.setMessage(text);
        if (image != null) status.setImageUrl(image);
        // The status goes to the followers' inboxes, so a follow made after this call would not
        // bring it into anyone's timeline.
        AVStatus.sendStatusToFollowersInBackground(status, new SaveCallback() {
            @Override
            public void done(AVException e) {
                done[1] = e == null;
            }
        });
        await(() -> done[1]);
    }

    /** alice follows bob and bob follows alice; bob and carol (followed by nobody) have posted. */
    private void openAlicesSpace() throws Exception {
        bob = signUp("bob", 0, 0, 0, tags(101), tags(102));
        AVUser alice = signUp("alice", 1, 0, 1, tags(101), tags(102));
        File face = MyProfileFragmentTest.png(new File(EachApplication.getInstance().getCacheDir(), "alice.png"), 40, 40);
        alice.put("ProfileImage", AVFile.withAbsoluteLocalPath("alice.png", face.getPath()));
        save(alice);
        signUp("carol", 1, 0, 1, tags(101), tags(102));
        // The follows come before the posts so the statuses reach the followers. Alice logs in
        // last, so the activity opens as her. Carol has no followers, which keeps her status off
        // alice's timeline.
        follow(alice, bob);
        follow(bob, alice);
        as("bob", "Hello from bob", null);
        as("carol", "Hello from carol", null);
        as("alice", "Mine", null);
        space = Robolectric.buildActivity(PrivateSpaceActivity.class).setup().get();
        list = (RecyclerView) space.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out view, so
        // the scroll and idle() must come first.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void publishedStatusReachesTheTimelineAndFollowers() throws Exception {
        openAlicesSpace();
        idle();
        // Two rows: alice's own "Mine", newest, at 0 and bob's status at 1. Carol's status is
        // absent.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("alice", rowText(0, R.id.textViewUserName));
        assertEquals("bob", rowText(1, R.id.textViewUserName));
        assertEquals("Hello from bob", rowText(1, R.id.textViewContent));
        assertEquals(View.GONE, row(1).findViewById(R.id.imageView).getVisibility());

        // alice's row reused for bob, who has no picture, no longer shows hers
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        final ImageView face = (ImageView) holder.itemView.findViewById(R.id.imageViewProfile);
        await(() -> picasso(face.getDrawable()));
        final Drawable alices = face.getDrawable();
        // Binding bob's data into the holder that showed alice checks that a row with no profile
        // picture replaces the old picture and does not keep it.
        list.getAdapter().onBindViewHolder(holder, 1);
        await(() -> picasso(face.getDrawable()) && face.getDrawable() != alices);

        space.findViewById(R.id.fabNew).performClick();
        ShadowActivity.IntentForResult request = shadowOf(space).getNextStartedActivityForResult();
        assertEquals(111, request.requestCode);
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, request.intent).setup().get();
        EditText text = (EditText) publish.findViewById(R.id.editText);
        publish.findViewById(R.id.publishButton).performClick();
        // Publishing with empty text sets the required-field error and leaves PublishActivity
        // open, so nothing reaches the timeline.
        assertEquals(publish.getString(R.string.error_field_required), String.valueOf(text.getError()));
        assertFalse(publish.isFinishing());

        publish.findViewById(R.id.imageButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        File picked = MyProfileFragmentTest.png(new File(publish.getCacheDir(), "sun.png"), 40, 30);
        // The picked image is a 40 by 30 PNG given as a file URI, the same file whose bytes are
        // compared with the upload at the end.
        shadowOf(publish).receiveResult(pick.intent, PublishActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        text.setText("Sunny day");
        publish.findViewById(R.id.publishButton).performClick();
        await(publish::isFinishing);
        assertEquals(PublishActivity.RESULT_OK, shadowOf(publish).getResultCode());

        // Only the OK result handed back to the space makes it reload; the new status then appears
        // first because the rows run newest first.
        shadowOf(space).receiveResult(request.intent, PublishActivity.RESULT_OK, null);
        await(() -> list.getAdapter().getItemCount() == 3);
        idle();
        assertEquals("alice", rowText(0, R.id.textViewUserName));
        assertEquals("Sunny day", rowText(0, R.id.textViewContent));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageView).getVisibility());
        assertEquals("Hello from bob", rowText(2, R.id.textViewContent));

        // bob, a follower of alice, has it in his timeline with its uploaded image
        final List<AVStatus>[] bobs = new List[1];
        AVStatus.inboxQuery(bob, AVStatus.INBOX_TYPE.TIMELINE.toString()).findInBackground(new InboxStatusFindCallback() {
            @Override
            public void done(List<AVStatus> statuses, AVException e) {
                bobs[0] = statuses;
            }
        });
        await(() -> bobs[0] != null);
        // The newest status is taken as the last item of bob's inbox list. The image URL it
        // carries is parsed to a local path, and that file must match the picked file byte for
        // byte.
        AVStatus sunny = bobs[0].get(bobs[0].size() - 1);
        assertEquals("Sunny day", sunny.getMessage());
        assertArrayEquals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(new File(Uri.parse(sunny.getImageUrl()).getPath()).toPath()));
    }

    @Test
    public void refreshShowsNewStatusWhoseImageAndSpeakerOpen() throws Exception {
        openAlicesSpace();
        // Bob posts a status with an image URL, and alice logs back in without posting, so the
        // refresh loads alice's timeline with bob's new status in it.
        as("bob", "Look", "file:///sdcard/look.png");
        as("alice", null, null);
        // The listener is private in SwipeRefreshLayout, so reflection reaches it and onRefresh is
        // called to reload without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(space.findViewById(R.id.swipe_container))).onRefresh();
        // Three rows after the reload, newest first: bob's "Look" at 0, alice's "Mine" at 1 and
        // bob's earlier greeting at 2.
        await(() -> list.getAdapter().getItemCount() == 3);
        idle();
        assertEquals("Look", rowText(0, R.id.textViewContent));

        row(0).findViewById(R.id.imageView).performClick();
        Intent full = shadowOf(space).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer gets a list holding just this status's image URL, with position 0
        // in that list.
        assertEquals(0, full.getIntExtra("position", -1));
        assertEquals(Collections.singletonList("file:///sdcard/look.png"), full.getStringArrayListExtra("FileUrls"));

        row(1).findViewById(R.id.imageViewProfile).performClick(); // alice's own
        assertNull(shadowOf(space).getNextStartedActivity());
        // Tapping bob's picture opens his profile with the chat button enabled. The user to show
        // is passed through the application object, not through the intent.
        row(0).findViewById(R.id.imageViewProfile).performClick();
        Intent profile = shadowOf(space).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("EnableChatButton", false));
        assertEquals(bob, EachApplication.getInstance().getUserToShow());

        // the bar is the app's dark one, and its up arrow goes back to the main screen
        assertEquals(space.getResources().getColor(R.color.primary_material_dark),
                ((ColorDrawable) space.findViewById(R.id.toolbar).getBackground()).getColor());
        shadowOf(space).clickMenuItem(android.R.id.home);
        assertTrue(space.isFinishing());
    }
}
