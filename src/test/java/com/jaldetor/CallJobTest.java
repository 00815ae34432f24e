package com.jaldetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import classes.voice.SoundPoolManager;
import com.jaldetor.fcm.FirebaseMessagingService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the call and push tests share: the ringtone the device plays, pushes, and waits on the main looper. */
public abstract class CallJobTest extends JobTest {
    protected final List<MediaPlayer> players = new ArrayList<>();
    protected Application app;
    protected NotificationManager notifications;
    protected AudioManager audio;

    @Before
    public void device() {
        app = (Application) context;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void silence() {
        SoundPoolManager.getInstance(context).release();
    }

    /** The ringtone is playing, or the device vibrates for a call. */
    protected boolean ringing() {
        boolean playing = !players.isEmpty() && players.get(players.size() - 1).isPlaying();
        return playing || shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** A push as FCM hands it to the app's messaging service: the data's keys and values. */
    protected void push(String... data) {
        Intent intent = new Intent(context, FirebaseMessagingService.class);
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Bounded wait for work on background threads, running what they post to the main looper. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
