/*
 * Collects the phone's own line numbers from every active subscription (API 22 and later) and then
 * from the TelephonyManager line-1 number, merging them into one trimmed list without duplicates.
 * A single shared instance keeps the application context, so the first caller's context is the one
 * used.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SIM line numbers.
 */
public class TelephonyInfo {
    private static TelephonyInfo instance;

    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo(context);
        }
        return instance;
    }

    /**
     * The line numbers the SIMs report (each once; some SIMs report none), or null when they
     * cannot be read.
     */
    public ArrayList<String> getAccountNumbers() {
        // An empty result means the numbers were readable but none were reported; null is kept for
        // a failed permission check.
        ArrayList<String> numbers = new ArrayList<String>();
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = sm == null ? null : sm.getActiveSubscriptionInfoList();
                if (subscriptions != null) {
                    for (SubscriptionInfo info : subscriptions) {
                        add(numbers, info.getNumber());
                    }
                }
            }
            // Checked after the subscriptions; when it repeats one of their numbers, add skips it.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                add(numbers, tm.getLine1Number());
            }
        } catch (SecurityException e) {
            // Numbers already gathered are discarded when a permission check fails.
            return null;
        }
        return numbers;
    }

    private static void add(ArrayList<String> numbers, String number) {
        // Null and blank numbers are skipped, and comparison uses the trimmed text, so " 5550100 "
        // and "5550100" are kept once, as "5550100".
        if (number != null && number.trim().length() > 0 && !numbers.contains(number.trim())) {
            numbers.add(number.trim());
        }
    }
}
