package es.sellelin.zxing.client.android;

import android.app.Activity;
import android.media.ToneGenerator;

/**
 * Error tone for a code that cannot be read as a ticket.
 */
public final class BeepWrongManager extends BeepManager {

    public BeepWrongManager(Activity activity) {
        super(activity, ToneGenerator.TONE_SUP_ERROR, 500);
    }
}
