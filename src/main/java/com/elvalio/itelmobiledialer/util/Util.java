package com.elvalio.itelmobiledialer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device and build details for the dialer information and signup.
 */
public class Util {

    /** MD5 (lower-case hex) of the installed app package, or "" when it cannot be read. */
    public static String getChecksum(Context context) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads the whole installed package file, so the time taken grows with the package
            // size.
            InputStream in = new FileInputStream(context.getApplicationInfo().sourceDir);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two hex digits, high nibble first; masking with 0xF drops the
                // sign extension. The 16-byte digest gives 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return "";
        }
    }

    /**
     * The device IMEI. Where the system does not give it to apps (Android 10 and later, or no
     * permission), the device's ANDROID_ID is used instead.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getImei exists from API 26; older versions use getDeviceId.
                imei = Build.VERSION.SDK_INT >= 26 ? tm.getImei() : tm.getDeviceId();
            }
        } catch (SecurityException e) {
            imei = null;
        }
        // An empty IMEI also falls back to ANDROID_ID.
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Never returns null.
        return imei == null ? "" : imei;
    }
}
