package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Dial strings for call-through calls.
 */
public class PhoneNumberFormatter {

    /**
     * The number (digits, with a leading "+" kept), dialled through the stored call-through access
     * number when there is one: access + "," (pause) + number. With forUri the result is encoded
     * for a tel: Uri.
     */
    public static String format(String number, SharedPreferences prefs, boolean forUri) {
        String trimmed = number == null ? "" : number.trim();
        // Example: " +1 (555) 010-2000" gives "+15550102000". A "+" is kept only when it comes
        // first after trimming.
        String dial = (trimmed.startsWith("+") ? "+" : "") + trimmed.replaceAll("\\D", "");
        String access = prefs == null ? "" : prefs.getString("access", "");
        if (access != null && access.trim().length() > 0) {
            // The "," is a dialling pause between the access number and the target.
            dial = access.trim() + "," + dial;
        }
        // Uri.encode keeps "+" but encodes "," as "%2C".
        return forUri ? Uri.encode(dial, "+") : dial;
    }
}
