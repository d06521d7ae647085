/*
 * Derives a device identifier string by hashing three device values into a UUID: the telephony
 * device id or ANDROID_ID, the Wi-Fi MAC address, and ANDROID_ID again. Any of these that is null
 * is replaced by a fixed fallback word.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class IDUtils {
    /**
     * On API 26 and later the first value is ANDROID_ID. Earlier, it is the telephony device id,
     * or ANDROID_ID when that is null.
     */
    public static String getDeviceID(Context context) {
        String tmDevice = "";
        TelephonyManager androidTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tmDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            tmDevice = (androidTelephonyManager.getDeviceId() != null) ? androidTelephonyManager.getDeviceId() : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        Log.i("IDUtils", "tmDevice: " + tmDevice);

        String tmSerial = getDeviceMac(context);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        tmDevice = (tmDevice == null) ? "noDeviceId" : tmDevice;
        tmSerial = (tmSerial == null) ? "noMac" : tmSerial;
        androidId = (androidId == null) ? "noAndroidId" : androidId;
        // The high 64 bits hold androidId's hash. In the low 64 bits, tmDevice's hash fills the
        // upper half, and tmSerial's hash is sign-extended before the OR, so a negative serial
        // hash sets all the upper 32 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }

    private static String getDeviceMac(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String macAddress = info.getMacAddress();
        return macAddress;
    }
}
