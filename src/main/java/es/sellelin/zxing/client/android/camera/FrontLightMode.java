/*
 * Turns the front-light setting string into ON, AUTO or OFF, reading it from ZXingPreferences
 * rather than the given SharedPreferences.
 */
package es.sellelin.zxing.client.android.camera;

import android.content.SharedPreferences;

public enum FrontLightMode {
    ON, AUTO, OFF;

    private static FrontLightMode parse(final String modeString) {
        // Null gives OFF; any other string must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        return modeString == null ? OFF : valueOf(modeString);
    }

    public static FrontLightMode readPref(final SharedPreferences sharedPrefs) {
        return parse(ZXingPreferences.KEY_FRONT_LIGHT_MODE);
    }
}
