/*
 * Opens the full-screen viewer on three local PNG files, starting at index 1. It checks that the
 * pager holds the shown page and both neighbours as children, drags one page forward, and waits
 * until every child shows a bitmap Picasso loaded.
 */
package info.melteria.each;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

public class FullScreenViewActivityTest extends AppTestCase {

    @Test
    public void swipesThroughImagesFromTheGivenPosition() throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each 30x20 image is written to the cache directory under its index, and its file uri
            // is what the viewer receives in FileUrls.
            File png = MyProfileFragmentTest.png(new File(EachApplication.getInstance().getCacheDir(), i + ".png"), 30, 20);
            urls.add(Uri.fromFile(png).toString());
        }
        FullScreenViewActivity activity = Robolectric.buildActivity(FullScreenViewActivity.class,
                new Intent().putExtra("position", 1).putStringArrayListExtra("FileUrls", urls)).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getChildCount()); // the shown page and both neighbours

        pager.beginFakeDrag();
        // A leftward drag of 70% of the pager's width moves forward one page, from index 1 to 2.
        pager.fakeDragBy(-0.7f * pager.getWidth());
        pager.endFakeDrag();
        assertEquals(2, pager.getCurrentItem());
        // Picasso loads asynchronously, so the test polls until all three children hold real
        // bitmaps.
        await(() -> loaded(pager, 0) && loaded(pager, 1) && loaded(pager, 2));
    }

    /** The page shows a bitmap Picasso loaded, not its placeholder or error drawable. */
    private static boolean loaded(ViewPager pager, int child) {
        return picasso(((ImageView) pager.getChildAt(child)).getDrawable());
    }
}
