/*
 * Plays one audio stream whose URL comes from the launching intent, with a play/pause button, a
 * seek bar, elapsed and total time labels, and an optional blurred background image. onCreate
 * reads the extras. Only when a URL is present does it wire the button and call initPlaying, which
 * prepares the player asynchronously behind a progress dialog; onPrepared then starts playback by
 * itself. While playing, a Timer task fires every 500 ms and posts a message to handleProgress,
 * which moves the seek bar and the elapsed label on the main thread. mMediaPlayer and mTimer are
 * shared by all these callbacks, and onDestroy stops the timer, drops queued messages and releases
 * the player.
 */
package info.melteria.each;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.npi.blureffect.Blur;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerActivity extends ActionBarActivity {

    /**
     * Both come from intent extras. The title also fills the notification text, and without a URL
     * nothing is prepared and the play button is never wired.
     */
    private String title;
    private String url;

    private TextView currentTimeLabel;
    private TextView totalTimeLabel;
    private SeekBar seekBar;
    private ImageButton playButton;
    private RelativeLayout relativeLayout;
    private ProgressDialog mProgressDialog;

    /**
     * Replaced with a new Timer on every start, because a cancelled Timer cannot be scheduled
     * again; only the latest one is kept for cancelling.
     */
    private Timer mTimer;
    /**
     * Created with the activity and released in onDestroy. Seek bar progress and max use the same
     * milliseconds that this player reports.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * the timer thread never touches views directly. Each message copies the player's current
     * position into the seek bar and the elapsed label.
     */
    Handler handleProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = mMediaPlayer.getCurrentPosition();
            seekBar.setProgress(position);
            currentTimeLabel.setText(getTimeString(position));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        currentTimeLabel = (TextView)findViewById(R.id.currentTimeLabel);
        totalTimeLabel = (TextView) findViewById(R.id.totalTimeLabel);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        playButton = (ImageButton)findViewById(R.id.playButton);
        relativeLayout = (RelativeLayout)findViewById(R.id.container);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // setProgress from handleProgress and from onPrepared also reaches this listener,
                // but with fromUser false, so only user drags seek. Without this check every
                // progress tick would seek the player to where it already is.
                if (fromUser) {
                    mMediaPlayer.seekTo(progress);
                    currentTimeLabel.setText(getTimeString(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("Title");
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
            url = intent.getStringExtra("URL");

            // A Bitmap extra. When it is absent nothing is blurred and the layout keeps its own
            // background.
            final Bitmap backgroundImage = intent.getParcelableExtra("BackgroundImage");
            setBackgroundImage(backgroundImage);
        }

        if (url != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles on the player's real state rather than on the icon. Starting sets
                    // the pause icon and a fresh 500 ms progress timer; pausing sets the play icon
                    // and cancels the timer so the bar stops moving.
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                        playButton.setImageResource(R.drawable.pause);

                        mTimer = new Timer();
                        mTimer.schedule(newTimerTask(), 0, 500);
                    } else {
                        playButton.setImageResource(R.drawable.play);
                        mMediaPlayer.pause();
                        mTimer.cancel();
                    }
                }
            });

            initPlaying();
        }
    }

    private void setBackgroundImage(final Bitmap bitmap) {
        if (bitmap != null) {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // Blurs with radius 20; the blurred copy, not the passed bitmap,
                                  // becomes the container background.
                                  Bitmap blurredBM = Blur.fastblur(AudioPlayerActivity.this, bitmap, 20);
                                  relativeLayout.setBackgroundDrawable(new BitmapDrawable(blurredBM));
                              }
                          });
        }
    }

    private TimerTask newTimerTask() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Skips the tick while the seek bar is pressed, so the thumb does not jump back
                // under the user's finger. It also skips it when the player is paused or finished,
                // so no stale position is posted.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()
                        && !seekBar.isPressed()) {
                    handleProgress.sendEmptyMessage(0);
                }
            }
        };
        return timerTask;
    }

    /**
     * The data source and both listeners are set before prepareAsync, so onPrepared cannot fire
     * before its listener exists. If setDataSource fails, the player stays idle and prepareAsync
     * throws IllegalStateException, which the last catch shows as a toast. A failed preparation
     * reaches the error listener.
     */
    private void initPlaying() {
        // Routes playback through the music volume stream; it is set while the player is still
        // idle, before the data source.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mMediaPlayer.setDataSource(url);
        } catch (IllegalArgumentException e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // The duration in milliseconds becomes the seek bar maximum, so progress maps one
                // to one onto player positions; a duration of 3725000 is shown as 01:02:05.
                int duration = mMediaPlayer.getDuration();
                totalTimeLabel.setText(getTimeString(duration));
                seekBar.setMax(duration);
                seekBar.setProgress(0);

                playButton.setImageResource(R.drawable.pause);
                // Keep CPU active when playing
                mMediaPlayer.setWakeMode(AudioPlayerActivity.this,
                        PowerManager.PARTIAL_WAKE_LOCK);
                mMediaPlayer.start();

                mTimer = new Timer();
                mTimer.schedule(newTimerTask(), 0, 500);
                // Only tracks longer than 15000 ms (15 seconds) post the notification.
                // onCompletion and onDestroy both remove it by the same id.
                if (duration > 15000) {
                    setNotification();
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Resets the UI to its start state and leaves the player in its completed state; a
                // later start from the button plays the track again from the beginning.
                playButton.setImageResource(R.drawable.play);
                if (mTimer != null) {
                    mTimer.cancel();
                }
                seekBar.setProgress(0);
                currentTimeLabel.setText("00:00:00");
                clearNotification();
            }
        });

        // A stream that can't be prepared closes the dialog and shows the error code.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_other) + what,
                        Toast.LENGTH_LONG).show();
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        });

        try {
            // The dialog is shown before prepareAsync so that the onPrepared or onError callback
            // that dismisses it finds it set. It is indeterminate, with no progress value.
            mProgressDialog = ProgressDialog.show(AudioPlayerActivity.this,
                    getString(R.string.title_downloading),
                    getString(R.string.title_please_wait),
                    true);
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each truncated rather than rounded and
     * zero-padded to two digits. For 3725000: 1 hour, 125000 ms left gives 2 minutes, 5000 ms left
     * gives 5 seconds, so the result is 01:02:05. Hours above 99 just widen the first field.
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        int hours = (int) (millis / (1000 * 60 * 60));
        int minutes = (int) ((millis % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        buf.append(String.format("%02d", hours))
                .append(":")
                .append(String.format("%02d", minutes))
                .append(":")
                .append(String.format("%02d", seconds));

        return buf.toString();
    }

    private void setNotification() {
        // Tapping the notification returns to this activity; CLEAR_TOP together with SINGLE_TOP
        // reuses the running instance instead of stacking a new one.
        Intent intent = new Intent(this, AudioPlayerActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pi = PendingIntent.getActivity(this, 0,
                intent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Each")
                        .setContentText(title)
                        .setContentIntent(pi);

        // Id 2 is shared with clearNotification, which cancels by the same literal. Posting again
        // with id 2 replaces the earlier notification.
        int mNotificationId = 2;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, notification.build());
    }

    private void clearNotification() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer stops further progress messages once the activity is gone, and the
        // released player frees its resources.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A progress message still queued would read the released player.
        handleProgress.removeMessages(0);
        mMediaPlayer.release();
        // Runs even when no notification was posted, for example for tracks of 15 seconds or less;
        // cancelling an id that is not shown has no effect.
        clearNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to both analytics SDKs in matching pairs, so each can time
        // the user's stay on this screen.
        AVAnalytics.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        MobclickAgent.onResume(this);
    }
}
