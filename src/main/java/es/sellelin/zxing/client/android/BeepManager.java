/*
 * Plays a tone and vibrates the device, each only if a preference flag allows it. updatePrefs
 * reads the flags and lazily creates a ToneGenerator on the music stream. playBeepSoundAndVibrate
 * then uses that generator and the flags, and does nothing until updatePrefs has run, since both
 * flags start false. close releases the generator. Subclasses choose the tone and its length
 * through the protected constructor. All three public methods are synchronized on the same
 * instance, because they share the generator and the flags.
 */
package es.sellelin.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

import es.sellelin.zxing.client.android.camera.ZXingPreferences;

/**
 * Beeps and vibrates on a valid scan. The sound is a ToneGenerator tone, so no sound file is
 * needed; BeepWarningManager and BeepWrongManager play other tones.
 */
public class BeepManager {

    private static final String TAG = BeepManager.class.getSimpleName();
    /**
     * Length in milliseconds passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private final int tone;
    private final int toneDuration;
    /**
     * Null until beeping is enabled, and null again if creation failed or after close; a later
     * updatePrefs with beeping on creates a new one.
     */
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this(activity, ToneGenerator.TONE_PROP_BEEP, 150);
    }

    protected BeepManager(Activity activity, int tone, int toneDuration) {
        this.activity = activity;
        this.tone = tone;
        this.toneDuration = toneDuration;
    }

    public synchronized void updatePrefs() {
        // The flags come from static fields on each call, so calling again picks up changes.
        // Turning beeping off does not release an existing generator.
        playBeep = ZXingPreferences.KEY_PLAY_BEEP;
        vibrate = ZXingPreferences.KEY_VIBRATE;
        if (playBeep && toneGenerator == null) {
            // The volume keys adjust the beep volume while scanning.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not create the tone generator", e);
                // Left null, so playBeepSoundAndVibrate skips the sound but still vibrates if that
                // is enabled.
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(tone, toneDuration);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Cleared so that a second close does nothing and updatePrefs can create a fresh
            // generator.
            toneGenerator = null;
        }
    }
}
