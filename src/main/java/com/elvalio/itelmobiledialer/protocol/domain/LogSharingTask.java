/*
 * Collects at most the last 200 logcat lines of this process and keeps the final 8000 characters.
 * It then hands them to the current SIPProvider's shareLog. Nothing is sent when no provider is
 * current, when logcat fails to start or read, or when the output is empty. A started logcat
 * process is destroyed once reading ends.
 */
package com.elvalio.itelmobiledialer.protocol.domain;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Sends the app's recent log lines (its own process, as logcat gives them) to the operator's switch,
 * for diagnosing registration trouble.
 */
public class LogSharingTask implements Runnable {

    private static final int MAX_CHARS = 8000;

    @Override
    public void run() {
        SIPProvider provider = SIPProvider.current();
        if (provider == null) {
            return;
        }
        StringBuilder log = new StringBuilder();
        Process process = null;
        try {
            process = new ProcessBuilder("logcat", "-d", "-t", "200", "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
                // Trims from the front so the newest lines are kept; e.g. at 8050 characters the
                // first 50 are dropped.
                if (log.length() > MAX_CHARS) {
                    log.delete(0, log.length() - MAX_CHARS);
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.w("LogSharingTask", "logcat: " + e.getMessage());
            return;
        } finally {
            if (process != null) process.destroy();
        }
        if (log.length() > 0) {
            provider.shareLog(log.toString());
        }
    }
}
