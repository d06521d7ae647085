/*
 * Holds scanner settings as static values: the non-final fields can be reassigned at runtime,
 * while the final ones are fixed compile-time constants.
 */
package es.sellelin.zxing.client.android.camera;

public class ZXingPreferences {

    public static final String KEY_SUPPLEMENTAL = "preferences_supplemental";

    /**
     * Non-final, so any code may change these flags, and later reads see the change.
     */
    public static boolean KEY_AUTO_FOCUS = true;
    public static boolean KEY_INVERT_SCAN = false;

    // 禁止条形码场景模式
    public static boolean KEY_DISABLE_BARCODE_SCENE_MODE = true;
    // 禁止测量模式
    public static boolean KEY_DISABLE_METERING = true;
    // 禁止曝光
    public static boolean KEY_DISABLE_EXPOSURE = true;
    // 禁止连续对焦
    public static boolean KEY_DISABLE_CONTINUOUS_FOCUS = true;

    /**
     * Must be ON, AUTO or OFF in exact case, because FrontLightMode.readPref passes it to
     * Enum.valueOf.
     */
    public static String KEY_FRONT_LIGHT_MODE = "OFF";

    public static final boolean KEY_DISABLE_AUTO_ORIENTATION = true;
    public static final boolean KEY_DECODE_1D_PRODUCT = false;
    public static final boolean KEY_DECODE_1D_INDUSTRIAL = false;
    /**
     * Of the barcode formats listed here, only QR decoding is enabled.
     */
    public static final boolean KEY_DECODE_QR = true;
    public static final boolean KEY_DECODE_DATA_MATRIX = false;
    public static final boolean KEY_DECODE_AZTEC = false;
    public static final boolean KEY_DECODE_PDF417 = false;
    public static final boolean KEY_CUSTOM_PRODUCT_SEARCH = false;
    public static final boolean KEY_PLAY_BEEP = true;
    public static final boolean KEY_VIBRATE = false;
    public static final boolean KEY_COPY_TO_CLIPBOARD = false;
    public static final boolean KEY_REMEMBER_DUPLICATES = false;
    public static final boolean KEY_BULK_MODE = true;
    public static final boolean KEY_AUTO_OPEN_WEB = false;
    public static final String KEY_SEARCH_COUNTRY = "-";
}
