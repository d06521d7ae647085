/*
 * Opens the inspector login screen after five taps on a hidden control, each coming less than 500
 * ms after the one before. Subclasses call checkTouches from their click handlers.
 */
package es.ralrenor.sirde.activities.driver;

import android.content.Intent;

import es.ralrenor.sirde.activities.ExitConfirmActivity;
import es.ralrenor.sirde.activities.inspector.InspectorLoginActivity;

public class InspectorAccessActivity extends ExitConfirmActivity {

    protected static final int DELAY = 500;
    protected int touchCount;
    protected long lastTouch;

    /**
     * Comprueba si se han dado 5 toques seguidos que serían para entrar en modo de inspección
     */
    protected void checkTouches() {
        long now = System.currentTimeMillis();
        if(touchCount==0 || now-lastTouch<DELAY) {
            touchCount++;
            lastTouch=now;
        }
        else {
            // A slow tap resets the count to zero instead of one, and lastTouch is left unchanged.
            // So the next tap starts a new run through the touchCount==0 branch.
            touchCount = 0;
        }

        // For example, taps at 0, 300, 600, 900 and 1200 ms raise the count to 5 and open the
        // login screen. The count is cleared first, so further taps start from zero.
        if(touchCount >= 5) {
            touchCount = 0;
            Intent loginIntent = new Intent(this, InspectorLoginActivity.class);
            startActivity(loginIntent);
        }
    }

}
