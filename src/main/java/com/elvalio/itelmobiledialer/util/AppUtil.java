package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Random;

/**
 * Network state, local address, app files and number helpers.
 */
public class AppUtil {
    private static final Random random = new Random();

    /** The first non-loopback IPv4 address of an interface that is up, else "127.0.0.1". */
    public static String getLocalIpAddress() {
        try {
            // getNetworkInterfaces can return null when there are none, and Collections.list then
            // throws NullPointerException, hence the catch.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // IPv6 addresses are skipped; the first IPv4 address found wins.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interfaces
        }
        return "127.0.0.1";
    }

    /** Whether the app's private files dir holds a file of this name. */
    public static boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The number as the server names users: digits only, without a "00" or "+" prefix. A national
     * number (leading 0) gets the country prefix of the user's own number, which is as long as the
     * own number exceeds the national part (1 to 3 digits). Text that is not a phone number (a user
     * name) is only trimmed. Same rule as the chat store's normalizeNumber.
     */
    public static String normalizeNumber(String number, String localUsername) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        // Anything with letters or other symbols is a user name and is returned trimmed.
        if (!trimmed.matches("[+0-9 ()./-]+")) {
            return trimmed;
        }
        String digits = trimmed.replaceAll("\\D", "");
        // "00 99 123" gives digits "0099123" and returns "99123".
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        // A leading "+" keeps the digits as they are, leading 0 included. With own number
        // "991234567" (9 digits) and "01112222", the national part "1112222" has 7 digits, so the
        // prefix is 2 and the result is "991112222".
        if (digits.startsWith("0") && !trimmed.startsWith("+") && localUsername != null) {
            String national = digits.substring(1);
            int prefixLength = localUsername.length() - national.length();
            if (localUsername.matches("[1-9][0-9]*") && prefixLength >= 1 && prefixLength <= 3) {
                return localUsername.substring(0, prefixLength) + national;
            }
        }
        return digits;
    }

    /** A random non-negative int. */
    public static int nextRandom() {
        // The range is 0 to Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
