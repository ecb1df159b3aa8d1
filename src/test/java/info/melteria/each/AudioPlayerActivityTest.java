/*
 * Robolectric tests for the audio player screen, which streams the URL passed in its Intent
 * through a shadowed MediaPlayer. Each test first registers a duration and a preparation delay for
 * the URL with ShadowMediaPlayer, because the shadow only knows a data source's media info if it
 * is added before the activity sets that source. The first test follows one session from start to
 * teardown: playing, pausing, seeking by touch, then releasing the player and removing the
 * notification. The second test breaks preparation and checks that the loading dialog goes away.
 * Both tests reach the activity's player through the reflective helper at the end.
 */
package info.melteria.each;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioPlayerActivityTest extends AppTestCase {

    @Test
    public void playsPausesAndSeeksTheChannelsAudio() throws Exception {
        String url = Utilities.GetDownloadUrl("talk.mp3");
        // the server's file: 20 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ActivityController<AudioPlayerActivity> controller = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent().putExtra("Title", "Talk").putExtra("URL", url)).setup();
        AudioPlayerActivity player = controller.get();
        idle();
        MediaPlayer media = player(player);
        assertEquals("Talk", player.getTitle());
        // The 20000 ms duration is shown as hours, minutes and seconds, so 20 s reads 00:00:20.
        assertEquals("00:00:20", ((TextView) player.findViewById(R.id.totalTimeLabel)).getText().toString());
        assertTrue(media.isPlaying());
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification exists while audio plays, and it must be gone once the activity is
        // destroyed below.
        assertEquals(1, shadowOf(notifications).size());

        ImageButton play = (ImageButton) player.findViewById(R.id.playButton);
        play.performClick();
        assertTrue(!media.isPlaying());
        assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertTrue(media.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // the finger drags the thumb to three quarters
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // The thumb's track lies between the two paddings, so three quarters of the inner width
        // maps to 0.75 of the 20000 ms range, which is 15000 ms and shows as 00:00:15.
        float x = seekBar.getPaddingLeft() + 0.75f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // The down, move and up events share one x and step 10 ms apart, so the bar sees a
        // complete drag that ends at that point.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 5, 0));
        final TextView current = (TextView) player.findViewById(R.id.currentTimeLabel);
        assertEquals("00:00:15", current.getText().toString());
        // the player's own position then shows, every half second
        await(() -> media.getCurrentPosition() >= 15000 && current.getText().toString().equals("00:00:15")
                && seekBar.getProgress() >= 15000);

        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(notifications).size());
        // The shadow reports END only for a released MediaPlayer, so destroying the screen must
        // release it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
    }

    @Test
    public void streamThatFailsWhilePreparingClosesTheDialog() throws Exception {
        String url = Utilities.GetDownloadUrl("talk.mp3");
        // A 5000 ms preparation delay keeps the player in the preparing state, so the loading
        // dialog is still up when the error arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 5000));
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent().putExtra("URL", url)).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the network fails during the download
        shadowOf(player(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(!dialog.isShowing());
    }

    /**
     * The private mMediaPlayer field is read by reflection, so renaming that field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    static MediaPlayer player(AudioPlayerActivity activity) throws Exception {
        Field field = AudioPlayerActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }
}
