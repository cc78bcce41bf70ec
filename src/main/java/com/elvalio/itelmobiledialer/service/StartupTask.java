package com.elvalio.itelmobiledialer.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.inaani.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the operator's settings for the saved operator code from the provisioning service and
 * saves them as STUN_INFO_<op_code>[_n]. The provisioning addresses are the setting
 * R.string.provisioning_url (comma-separated; the "provisioning_url" preference takes its place when
 * set). The return code given to the callback is the 1-based index of the address that served the
 * settings, 0 when none answered, -1 when the operator code was refused.
 */
public class StartupTask implements Runnable {

    public interface Callback {
        void onComplete(int returnCode);
    }

    private static final String TAG = "StartupTask";
    private static final Object lock = new Object();
    /**
     * Tasks constructed but not yet finished; awaitIdle waits until this is 0.
     */
    private static int running;
    /** Whether the last fetch was refused for an unknown operator code. */
    public static volatile boolean refused;

    private final DialerService service;
    private final Callback callback;

    public StartupTask(DialerService service, Callback callback) {
        this.service = service;
        this.callback = callback;
        // Counted at construction rather than in run, so a waiter sees the task even before an
        // executor starts it. A constructed task must therefore be run, or awaitIdle waits out its
        // whole timeout.
        synchronized (lock) {
            running++;
        }
    }

    /** The file suffix n of STUN_INFO_<op_code>_n for a return code; 0 means no suffix. */
    public static int resolveSuffix(int returnCode) {
        // Examples: 1 gives 0 (no suffix), 2 gives 1, 3 gives 2; 0 and -1 give 0.
        return returnCode > 1 ? returnCode - 1 : 0;
    }

    /** Waits until no StartupTask is fetching; false on timeout. */
    public static boolean awaitIdle(long millis) {
        // One deadline for the whole wait, so wakeups that find tasks still running do not stretch
        // it past millis.
        long end = System.currentTimeMillis() + millis;
        synchronized (lock) {
            while (running > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and reports the wait as not
                    // finished.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void run() {
        int returnCode = 0;
        try {
            returnCode = fetch();
        } finally {
            // In finally so the count drops even when fetch throws; notifyAll wakes every waiter.
            synchronized (lock) {
                running--;
                lock.notifyAll();
            }
        }
        if (returnCode == -1) {
            service.updateDisplayStatus(service.getStatusText(5));
        }
        callback.onComplete(returnCode);
    }

    private int fetch() {
        String opCode = service.getOpCode();
        // Codes shorter than two characters are not fetched and count as no answer (0).
        if (opCode.length() < 2) {
            return 0;
        }
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", 0);
        String setting = prefs.getString("provisioning_url", "");
        if (setting.length() == 0) {
            setting = service.getString(R.string.provisioning_url);
        }
        String[] addresses = setting.split(",");
        for (int i = 0; i < addresses.length; i++) {
            String address = addresses[i].trim();
            // Empty entries, as in "a,,b", are skipped but keep their index, so the return code
            // still gives the position in the setting.
            if (address.length() == 0) continue;
            HttpURLConnection connection = null;
            try {
                // The operator code is appended with "&" when the address already has a query,
                // else with "?".
                URL url = new URL(address + (address.contains("?") ? "&" : "?") + "op_code=" + URLEncoder.encode(opCode, "UTF-8"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // 404 or 403 ends the whole fetch as refused; later addresses are not tried.
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    refused = true;
                    return -1;
                }
                // Any other non-200 answer moves on to the next address.
                if (code != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                byte[] body = readAll(connection.getInputStream());
                // The body is parsed before anything is written, so one that fails to parse never
                // replaces saved settings.
                StunInfo.parse(new ByteArrayInputStream(body));
                int returnCode = i + 1;
                int suffix = resolveSuffix(returnCode);
                String name = "STUN_INFO_" + opCode + (suffix == 0 ? "" : ("_" + suffix));
                // Written beside it, then moved into place: a session starting meanwhile reads whole
                // settings or none (and then waits for this fetch), never a half-written file.
                FileOutputStream out = service.openFileOutput(name + ".part", 0);
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                service.getFileStreamPath(name + ".part").renameTo(service.getFileStreamPath(name));
                // Saved only after the rename, so the suffix always names a file that is complete.
                prefs.edit().putInt("stun_info_suffix", suffix).commit();
                // Cleared only on success; a fetch where no address answers keeps the previous
                // value.
                refused = false;
                return returnCode;
            } catch (IOException e) {
                Log.w(TAG, address + ": " + e.getMessage());
            } finally {
                // Runs on every exit from the try, including the early returns above.
                if (connection != null) connection.disconnect();
            }
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
