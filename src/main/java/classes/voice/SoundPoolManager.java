/*
 * Plays the device's default ringtone on a loop and a repeating vibration, and stops both on
 * request. One instance per process holds the player and two flags. playRinging and
 * playVibrationRinging do nothing while their flag is set, and stopRinging clears both, since it
 * also stops the vibration. Every flag change runs under the instance lock, and release clears the
 * static reference under the class lock so that a later getInstance builds a fresh object.
 */
package classes.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.jaldetor.util.Logger;

/**
 * 着信音とバイブレーションを管理する
 *
 * One instance is shared by the push service and the voice call screen, so a ring started by one
 * can be stopped by the other. The app has no sound of its own: the ring is the system's default
 * ringtone, looped. release() stops everything and drops the instance; the next getInstance
 * creates a new one.
 */
public class SoundPoolManager {
    private static final String TAG = "SoundPoolManager";

    /** バイブレーションのパターン(待ち時間、振動、休止 ミリ秒) */
    private static final long[] VIBRATION_PATTERN = {0, 1000, 1000};

    /**
     * Set by the first getInstance and cleared by release, both under the class lock that the
     * static synchronized getInstance also takes.
     */
    private static SoundPoolManager instance;

    private Context mContext;
    private MediaPlayer mRingPlayer;
    private boolean mIsRinging = false;
    private boolean mIsVibrating = false;

    private SoundPoolManager(Context context) {
        // Only the application context is kept, so the shared instance holds no reference to the
        // activity or service that created it.
        mContext = context.getApplicationContext();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static synchronized SoundPoolManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPoolManager(context);
        }
        return instance;
    }

    /**
     * 着信音を鳴らす(鳴っている間は何もしない)
     */
    public synchronized void playRinging(Context context) {
        if (mIsRinging) {
            return;
        }
        // The caller's context is used for the data source when one is given; a null context falls
        // back to the stored application context.
        Context ctx = (context != null) ? context : mContext;
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            Logger.d(TAG, "no default ringtone");
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(ctx, uri);
            player.setLooping(true);
            // prepare() runs synchronously, so the caller blocks until the ringtone is loaded or
            // an exception is thrown.
            player.prepare();
            player.start();
            mRingPlayer = player;
            // The player and flag are stored only after start succeeds, so a failure leaves the
            // manager idle and a later call can try again.
            mIsRinging = true;
        } catch (Exception e) {
            // 着信音が再生できなくても着信処理は続ける
            Logger.e(TAG, "playRinging failed: " + e);
            // The partly set-up player is released here because it was never stored in
            // mRingPlayer.
            player.release();
        }
    }

    /**
     * 着信音とバイブレーションを止める(鳴っていなければ何もしない)
     */
    public synchronized void stopRinging() {
        stopVibrationRinging();
        if (mRingPlayer != null) {
            try {
                // stop() can throw IllegalStateException for a player in an unexpected state;
                // release below still runs and the field is cleared either way.
                mRingPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "stopRinging: " + e);
            }
            mRingPlayer.release();
            mRingPlayer = null;
        }
        mIsRinging = false;
    }

    /**
     * 繰り返しのバイブレーションを開始する
     */
    public synchronized void playVibrationRinging() {
        if (mIsVibrating) {
            return;
        }
        Vibrator vibrator = getVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // Repeat index 0 restarts the pattern from its first entry, giving 1000 ms on and 1000 ms
        // off until cancel() is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0));
        } else {
            vibrator.vibrate(VIBRATION_PATTERN, 0);
        }
        mIsVibrating = true;
    }

    /**
     * バイブレーションを止める
     */
    public synchronized void stopVibrationRinging() {
        // cancel() is called only when this manager started the vibration itself.
        if (mIsVibrating) {
            Vibrator vibrator = getVibrator();
            if (vibrator != null) {
                vibrator.cancel();
            }
            mIsVibrating = false;
        }
    }

    /**
     * 全て止めて解放する(次のgetInstanceで新しいインスタンスを作る)
     */
    public void release() {
        stopRinging();
        stopVibrationRinging();
        // The reference is cleared only if it still points to this object, so releasing an older
        // instance does not drop a newer one.
        synchronized (SoundPoolManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private Vibrator getVibrator() {
        return (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
