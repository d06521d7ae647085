package es.sellelin.zxing.client.android;

import android.app.Activity;
import android.media.ToneGenerator;

/**
 * Double beep for a scan that is read but carries a warning.
 */
public final class BeepWarningManager extends BeepManager {

    public BeepWarningManager(Activity activity) {
        super(activity, ToneGenerator.TONE_PROP_BEEP2, 300);
    }
}
