/*
 * Checks the layers ImageCacheManager answers a user's profile image from. A first request
 * downloads and sizes the image, repeats come from memory, and once the memory entries and the
 * remote file are gone the answer comes from disk. Every request reports through a listener made
 * by listener(), which resets the shared result and answered fields, and answer() waits on those
 * fields. Failing cases (a zero size, a user without an image, a deleted entry) answer with null.
 */
package info.melteria.each;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.easemob.chat.utils.ImageCache;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ImageCacheManagerTest extends AppTestCase {

    private ImageCacheManager cache;
    private AVUser alice;

    /** The result a listener got: a bitmap, or null after onFail; unset while waiting. */
    private Bitmap[] result;
    /**
     * Set by either callback, so answer() can tell a failure's null result from no answer yet.
     */
    private boolean answered;

    private ImageCacheManager.OnGetBitmapListener listener() {
        answered = false;
        result = new Bitmap[1];
        return new ImageCacheManager.OnGetBitmapListener() {
            @Override
            public void onSucceed(Bitmap b) {
                result[0] = b;
                answered = true;
            }

            @Override
            public void onFail() {
                answered = true;
            }
        };
    }

    private Bitmap answer() throws Exception {
        await(() -> answered);
        return result[0];
    }

    /** alice has a 200x100 profile image; the cache is read as another screen would, through a copy of her from the backend. */
    @Before
    public void aliceWithProfileImage() throws Exception {
        // The static manager field is cleared before getInstance so a manager left by an earlier
        // test isn't reused.
        setStatic(ImageCacheManager.class, "objCacheManager", null);
        cache = ImageCacheManager.getInstance();
        alice = signUp("alice", 1, 0, 1, tags(101), tags(102));
        File png = MyProfileFragmentTest.png(new File(EachApplication.getInstance().getCacheDir(), "a.png"), 200, 100);
        alice.put("ProfileImage", AVFile.withAbsoluteLocalPath("alice.png", png.getPath()));
        alice.saveInBackground();
        alice = (AVUser) stored("_User", alice.getObjectId());
    }

    @Test
    public void downloadsThenAnswersFromMemoryThenFromDisk() throws Exception {
        final ImageView view = new ImageView(EachApplication.getInstance());
        cache.loadProfileImage(view, 50, 50, alice);
        await(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth()); // sampled down by 2, still covering 50x50
        assertEquals(50, shown.getHeight());

        cache.getProfileImage(alice, 50, 50, listener());
        // No await here: a memory hit calls onSucceed before getProfileImage returns, so the very
        // same Bitmap object is already in result.
        assertSame(shown, result[0]); // from memory, at once

        String id = alice.getObjectId();
        // Keys are the object id with width and height appended, 50 and 50 giving "5050". Removing
        // that entry and the bare-id entry forces the next request past memory.
        ImageCache.getInstance().remove(id + "5050");
        ImageCache.getInstance().remove(id);
        alice.getAVFile("ProfileImage").deleteEventually(); // no download possible any more
        cache.getProfileImage(alice, 50, 50, listener());
        assertEquals(100, answer().getWidth()); // from disk
        cache.getProfileImage(alice, 20, 20, listener());
        assertEquals(20, answer().getWidth()); // the full image from disk, scaled
    }

    @Test
    public void zeroSizeNoImageAndDeletedEntriesFail() throws Exception {
        // A zero width fails synchronously, so answered is already true without waiting.
        cache.getProfileImage(alice, 0, 50, listener());
        assertEquals(true, answered);
        assertNull(result[0]);
        cache.getProfileImage(signUp("bob", 0, 0, 0, tags(101), tags(102)), 50, 50, listener());
        assertNull(answer());

        cache.getProfileImage(alice, 50, 50, listener());
        assertEquals(100, answer().getWidth());
        String key = alice.getObjectId() + "5050";
        // After deleteBitmapFromCache the key has no bitmap left, and getBitmapFromCache reports
        // onFail.
        cache.deleteBitmapFromCache(key);
        cache.getBitmapFromCache(key, listener());
        assertNull(answer());
    }
}
