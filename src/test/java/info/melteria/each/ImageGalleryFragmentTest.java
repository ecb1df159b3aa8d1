/*
 * Tests the gallery screen PublicHolderActivity shows for FragmentMode 0. openGallery saves a user
 * whose ImageGallery field lists uploaded PNGs, opens the screen and keeps its grid in a field;
 * storedGallery reads the list back from the backend. One test walks the normal grid, where the
 * tile after the images starts a chooser and a picked file is uploaded and appended. The other
 * uses delete mode, where select-all plus one uncheck decide what leaves both the user's list and
 * the file store.
 */
package info.melteria.each;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageGalleryFragmentTest extends AppTestCase {

    private AVUser alice;
    private AVFile[] files;
    private PublicHolderActivity holder;
    private GridView grid;

    /** alice, whose gallery holds this many uploaded images, opens her gallery (mode 0). */
    private void openGallery(int images) throws Exception {
        alice = signUp("alice", 1, 0, 1, tags(101), tags(102));
        files = new AVFile[images];
        for (int i = 0; i < images; i++) {
            File png = MyProfileFragmentTest.png(new File(EachApplication.getInstance().getCacheDir(), i + ".png"), 20, 20);
            files[i] = AVFile.withAbsoluteLocalPath(i + ".png", png.getPath());
            // Each file is saved before the user, so the ImageGallery list refers to files already
            // in the backend.
            save(files[i]);
        }
        alice.put("ImageGallery", Arrays.asList(files));
        save(alice);
        holder = Robolectric.buildActivity(PublicHolderActivity.class,
                new Intent().putExtra("FragmentMode", 0)).setup().get();
        idle();
        grid = (GridView) holder.findViewById(R.id.gridView);
    }

    private List<AVFile> storedGallery() throws Exception {
        return stored("_User", alice.getObjectId()).getList("ImageGallery");
    }

    @Test
    public void showsImagesOpensThemFullScreenAndAddsAPickedOne() throws Exception {
        openGallery(2);
        assertEquals("alice", holder.getTitle().toString());
        assertEquals(3, grid.getAdapter().getCount()); // two images and the add tile
        // Position 1 is the second image. The viewer is asked to start there and is given every
        // image url in gallery order.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent full = shadowOf(holder).getNextStartedActivity();
        assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("position", -1));
        assertEquals(Arrays.asList(files[0].getUrl(), files[1].getUrl()), full.getStringArrayListExtra("FileUrls"));

        // Position 2, just after the two images, is the add tile, which starts a chooser for a
        // result.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ShadowActivity.IntentForResult pick = shadowOf(holder).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // a picked image whose file can't be found adds nothing
        shadowOf(holder).receiveResult(pick.intent, PublicHolderActivity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        idle();
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        pick = shadowOf(holder).getNextStartedActivityForResult();
        File picked = MyProfileFragmentTest.png(new File(holder.getCacheDir(), "new.png"), 20, 20);
        shadowOf(holder).receiveResult(pick.intent, PublicHolderActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The upload is asynchronous. The grid reaching 4 (three images plus the tile) marks it
        // done, and the stored file keeps the picked file's name, new.png.
        await(() -> grid.getAdapter().getCount() == 4);
        List<AVFile> gallery = storedGallery();
        assertEquals(3, gallery.size());
        assertEquals("new.png", gallery.get(2).getString("name"));
    }

    @Test
    public void deleteModeSelectAllDeletesAllButTheUnchecked() throws Exception {
        openGallery(15); // more than the screen shows
        shadowOf(holder).clickMenuItem(R.id.action_delete);
        idle();
        assertEquals(View.VISIBLE, holder.findViewById(R.id.buttonsContainer).getVisibility());
        assertEquals(15, grid.getAdapter().getCount()); // no add tile while selecting
        shadowOf(holder).clickMenuItem(R.id.action_select_all);
        idle();
        CheckBox first = (CheckBox) grid.getChildAt(0).findViewById(R.id.checkBox);
        assertTrue(first.isChecked() && ((CheckBox) grid.getChildAt(1).findViewById(R.id.checkBox)).isChecked());
        first.performClick(); // keep the first image
        // scrolling reuses the first row's view for another image and then for the first again
        View row = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        // Rebinding the reused view to position 0 shows it unchecked, so the checked state follows
        // the position, not the recycled CheckBox.
        assertFalse(((CheckBox) grid.getAdapter().getView(0, row, grid).findViewById(R.id.checkBox)).isChecked());
        holder.findViewById(R.id.deleteButton).performClick();
        idle();
        // Only files[0] was left unchecked, so the stored gallery shrinks to it alone.
        assertEquals(Arrays.asList(files[0]), storedGallery());
        // files[14] was checked by select-all without being on screen, and it is gone from the
        // _File store as well.
        assertNull(stored("_File", files[14].getObjectId()));
        assertEquals(2, grid.getAdapter().getCount()); // one image and the add tile
    }
}
