package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.TypedValue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Duration and date texts, and small helpers for the screens.
 */
public class DurationFormatter {

    /**
     * A call duration as "m:ss", or "h:mm:ss" from one hour. durationInSec is the duration in whole
     * seconds; when it is not positive the seconds are taken from duration (milliseconds).
     */
    public static String formatDuration(long duration, int durationInSec) {
        // Example: durationInSec 0 and duration 3725000 ms give 3725 s, so "1:02:05"; 59000 ms
        // gives "0:59". A negative duration counts as 0 and gives "0:00".
        long seconds = durationInSec > 0 ? durationInSec : Math.max(duration, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Date and time of an epoch-milliseconds time, in the device's short format. */
    public static String formatTime(long time) {
        // Uses the device's default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    /** Whether the operator settings offer an update (they carry an update URL only then). */
    public static boolean isUpdateAvailable() {
        StunInfo info = SIPProvider.getStunInfo();
        // autoUpdateUrl is an array; an empty array counts as no update.
        return info != null && info.autoUpdateUrl != null && info.autoUpdateUrl.length > 0;
    }

    /**
     * A null array gives ""; a null element is appended as "null".
     */
    public static String join(String separator, String[] parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Copies src to dst, creating dst's folder and replacing dst. */
    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening dst
            // throws.
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            // An existing dst is truncated and then overwritten.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the file; with a non-empty buffer it never returns
                // 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close out before in, and close in even when opening
                // dst fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
