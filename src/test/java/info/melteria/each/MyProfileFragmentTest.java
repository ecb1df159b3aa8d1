/*
 * Exercises the profile page of MainActivity: the number dialogs for age, height and weight, video
 * recording with upload, play and delete, the buttons that open other screens, feedback, and
 * log-out. openProfile builds MainActivity, moves its pager to position 2 and keeps the
 * MyProfileFragment found among the attached fragments. view then looks widgets up in that
 * fragment's view. The video test registers MediaProvider under the media store authority plus a
 * camera activity that resolves the capture intent. png, which writes a blank image of a given
 * size, is used by the other tests in the package too.
 */
package info.melteria.each;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileFragmentTest extends AppTestCase {

    /**
     * Kept so a test can recreate the activity, as a screen turn does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MyProfileFragment profile;

    /** MainActivity scrolled to its profile page. */
    private void openProfile() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        // The loop keeps the last MyProfileFragment it finds; profile stays null if none is
        // attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyProfileFragment) profile = (MyProfileFragment) f;
        }
    }

    private <T extends android.view.View> T view(int id) {
        // The cast is unchecked. A wrong type fails with ClassCastException where the caller
        // assigns the result, not here.
        return (T) profile.getView().findViewById(id);
    }

    static File png(File file, int width, int height) throws Exception {
        // Parent folders are created first so a file under any new folder can be written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank ARGB_8888 at the requested size. PNG is lossless and ignores the
            // quality of 100, so the file decodes back to exactly width by height pixels.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void numberDialogsRefuseEmptyAndNonDigitInput() throws Exception {
        AVUser alice = signUp("alice", 1, 0, 1, tags(101), tags(102));
        openProfile();
        // the screen is turned; the kept profile page then works for the new activity
        main = controller.recreate().get();
        idle();
        // Each row holds the button, the text typed, the text the button then shows, and the user
        // field the number is stored in.
        Object[][] cases = {{R.id.ageButton, "35", "35", "Age"}, {R.id.heightButton, "172", "172cm", "Height"},
                {R.id.weightButton, "60", "60kg", "Weight"}};
        for (Object[] c : cases) {
            Button button = view((Integer) c[0]);
            button.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            assertSame(main, owner);
            EditText input = (EditText) shadowOf(dialog).getView();
            String[][] refused = {{"", main.getString(R.string.error_field_required)},
                    {"1a", main.getString(R.string.error_not_number)}};
            // An empty entry and one with a non-digit are each refused with their own error, and
            // the dialog stays open.
            for (String[] r : refused) {
                input.setText(r[0]);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                assertTrue(dialog.isShowing());
                assertEquals(r[1], String.valueOf(input.getError()));
            }
            input.setText((String) c[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(dialog.isShowing());
            // A valid number closes the dialog. Height and weight show with cm and kg, while the
            // stored field gets the plain integer.
            assertEquals(c[2], button.getText().toString());
            assertEquals(Integer.parseInt((String) c[1]), stored("_User", alice.getObjectId()).getInt((String) c[3]));
        }
    }

    @Test
    public void recordedVideoIsUploadedPlayedAndDeleted() throws Exception {
        AVUser alice = signUp("alice", 1, 0, 1, tags(101), tags(102));
        openProfile();
        // Registered under MediaStore's authority, MediaProvider receives the media store calls
        // made while recording.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Record";
        // The capture intent has a matching activity, so the video button can start recording.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        view(R.id.videoButton).performClick();
        ShadowActivity.IntentForResult record = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        // The app says where the recording goes through EXTRA_OUTPUT, and the test writes the
        // bytes there as a camera would.
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(Utilities.getRealPathFromURI(main, output)).toPath(), "video".getBytes());
        shadowOf(main).receiveResult(record.intent, MainActivity.RESULT_OK, new Intent().setData(output));
        await(() -> stored("_User", alice.getObjectId()).getAVFile("PrivateVideo") != null);
        AVFile video = stored("_User", alice.getObjectId()).getAVFile("PrivateVideo");
        // The uploaded file is named after the user with an .mp4 ending and holds the bytes
        // written.
        assertEquals("alice.mp4", video.getString("name"));
        assertEquals("video", new String(video.getData()));

        view(R.id.videoButton).performClick(); // record, delete, play
        idle();
        // Item 2 plays the video: an ACTION_VIEW intent on the uploaded file's url.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(video.getUrl(), play.getDataString());

        // the next recording, saved where asked with no data returned, fails to upload offline: the old video stays
        network(false);
        view(R.id.videoButton).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        record = shadowOf(main).getNextStartedActivityForResult();
        output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(Utilities.getRealPathFromURI(main, output)).toPath(), "video 2".getBytes());
        shadowOf(main).receiveResult(record.intent, MainActivity.RESULT_OK, null);
        idle();
        // The failed upload leaves the user's PrivateVideo pointing at the old file.
        assertEquals(video, stored("_User", alice.getObjectId()).getAVFile("PrivateVideo"));
        // The old file record also stays in the store.
        assertNotNull(stored("_File", video.getObjectId()));
        network(true);

        view(R.id.videoButton).performClick();
        idle();
        // Item 1 deletes the video. The field is cleared asynchronously, and the file record
        // leaves the store.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> stored("_User", alice.getObjectId()).getAVFile("PrivateVideo") == null);
        assertNull(stored("_File", video.getObjectId()));
    }

    @Test
    public void buttonsOpenTheirScreensSendFeedbackAndLogOut() throws Exception {
        AVUser alice = chatAccount(signUp("alice", 1, 0, 1, tags(101), tags(102)));
        // The chat log-in happens before the page opens, so the log-out below has a chat session
        // to end.
        Utilities.loginToEaseMob(alice);
        assertEquals(alice.getObjectId(), EMChatManager.getInstance().getCurrentUser());
        openProfile();
        // Each row pairs a profile button with the FragmentMode its PublicHolderActivity screen
        // opens in.
        int[][] modes = {{R.id.textButton, 2}, {R.id.galleryButton, 0}, {R.id.myTagsButton, 1}};
        for (int[] m : modes) {
            view(m[0]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(PublicHolderActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(m[1], intent.getIntExtra("FragmentMode", -1));
        }
        view(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        view(R.id.feedbackButton).performClick();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(feedback).getView()).setText("Nice app");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one Feedback object is saved, holding the typed text and the current user.
        List<AVObject> saved = stored(AVQuery.getQuery("Feedback"));
        assertEquals(1, saved.size());
        assertEquals("Nice app", saved.get(0).getString("content"));
        assertEquals(alice, saved.get(0).getAVUser("user"));

        view(R.id.logoutButton).performClick();
        // Log-out completes within the click: both sessions are cleared, LoginActivity is started
        // and the activity finishes.
        assertNull(AVUser.getCurrentUser());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The device's media store: a scanned file gets a content uri whose DATA column is its path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Paths in the order they were recorded. A path's uri number is its position here plus
         * one.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            paths.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + paths.size()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Maps the last segment back to a path, so 1 reads paths.get(0). Projection, selection
            // and order are ignored, and a segment that isn't a number or lies past the list
            // throws instead of returning a cursor.
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; there is nothing to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations change nothing and answer null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
