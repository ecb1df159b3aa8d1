/*
 * Tests the channel list. A channel whose Content is an audio file name opens the audio player,
 * and one whose Content is HTML opens an article screen once a background download finishes. The
 * channel helper saves Channel records from defaults plus extra pairs, and imageFile produces a
 * real PNG so the article has a decodable background. The article path runs twice, first cancelled
 * from its dialog and then to completion.
 */
package info.melteria.each;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import static info.melteria.each.ActivitiesFragmentTest.holderList;
import static info.melteria.each.ActivitiesFragmentTest.rowText;
import static info.melteria.each.ActivitiesFragmentTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelsFragmentTest extends AppTestCase {

    /**
     * Uses the same pattern as the business helper: 12 default entries with the extra pairs
     * appended, so one extra pair gives 14 entries.
     */
    static AVObject channel(String title, int contentType, String content, int orientation, Object... more)
            throws Exception {
        Object[] fields = {"Title", title, "ContentType", contentType, "Content", content, "Category", 1,
                "Language", "all", "SexualOrientation", orientation};
        fields = java.util.Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, fields, fields.length - more.length, more.length);
        return save("Channel", fields);
    }

    static AVFile imageFile() throws Exception {
        // A 64 by 64 bitmap filled red and compressed to PNG at quality 100, so decoding it yields
        // a real bitmap.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(EachApplication.getInstance().getCacheDir(), "background.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return AVFile.withAbsoluteLocalPath("background.png", file.getPath());
    }

    @Test
    public void articleAndAudioOpenFromTheList() throws Exception {
        UserInfo.getInstance().initBasicInfo(signUp("gus", 0, 0, 0, tags(101), tags(102)));
        channel("Coming out", 0, "<p>Be 100% yourself</p>", 0, "BackgroundImage", imageFile());
        channel("Talk", 1, "talk.mp3", 0);
        // Dating is saved with orientation 1, while gus signs up with 0; only rows 0 and 1 are
        // used below.
        channel("Dating", 0, "<p>Hidden</p>", 1);
        RecyclerView list = holderList(5, 2);
        assertEquals("Channels", ((android.app.Activity) list.getContext()).getTitle());
        assertEquals("Coming out", rowText(list, 0, R.id.titleLabel));
        // Category 1 is shown as this fixed label.
        assertEquals("同志生活", rowText(list, 0, R.id.categoryLabel));

        Intent audio = tapRow(list, 1);
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("Talk", audio.getStringExtra("Title"));
        // The URL is the download address built from the Content file name, the same one
        // Utilities.GetDownloadUrl gives in the audio player tests.
        assertEquals("http://localhost:8080/talk.mp3", audio.getStringExtra("URL"));

        final android.app.Activity holder = (android.app.Activity) list.getContext();
        // a background download cancelled from its dialog opens nothing
        tapRow(list, 0);
        // Cancelling the dialog must stop the download, so after idle no activity has been
        // started.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(shadowOf(holder).getNextStartedActivity());
        tapRow(list, 0);
        // A one-element array lets the lambda store the intent, because getNextStartedActivity
        // removes the intent it returns and it must be kept on the poll that finds it.
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(holder).getNextStartedActivity()) != null);
        ArticleActivity article = org.robolectric.Robolectric.buildActivity(ArticleActivity.class, next[0]).setup().get();
        assertEquals("Coming out", article.getTitle());
        ShadowWebView web = shadowOf((android.webkit.WebView) article.findViewById(R.id.webView));
        assertEquals("<p>Be 100% yourself</p>", web.getLastLoadDataWithBaseURL().data);
        // The downloaded PNG ends up as the web view's background.
        assertTrue(article.findViewById(R.id.webView).getBackground() instanceof BitmapDrawable);
    }
}
