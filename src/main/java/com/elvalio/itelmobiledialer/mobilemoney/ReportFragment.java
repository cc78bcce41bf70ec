/*
 * Shows how many stored transfers still await a final status and lists their ids. The text is
 * refreshed in onResume, and again whenever a "money_transfer_action" broadcast arrives while the
 * fragment is resumed. The receiver is registered in onResume and unregistered in onPause, so
 * updates arrive only while the page is in front. The check-status button hands its clicks to
 * CheckStatusClickListener.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

/**
 * First page of the money screen: the stored transfers still awaiting a final status, and the
 * "check status" button.
 */
public class ReportFragment extends Fragment {

    public static boolean statusRequested = false;
    /**
     * Null until onCreateView has run, which is why the receiver checks it before posting.
     */
    private TextView reportText;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // posted, so the activity's receiver has stored the new status first
            if (reportText != null) {
                reportText.post(new Runnable() {
                    @Override
                    public void run() {
                        showStoredTransfers();
                    }
                });
            }
        }
    };

    public ReportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_report, container, false);
        reportText = (TextView) view.findViewById(R.id.money_report_text);
        Button checkStatusButton = (Button) view.findViewById(R.id.check_status);
        checkStatusButton.setOnClickListener(new CheckStatusClickListener(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showStoredTransfers();
        IntentFilter filter = new IntentFilter("money_transfer_action");
        // From API 33 a runtime receiver must say whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits it to this app. Older versions instead require senders to
        // hold a permission named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statusReceiver, filter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onPause() {
        // This must pair with the registration in onResume, because unregisterReceiver throws for
        // a receiver that is not registered.
        getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }

    void showStoredTransfers() {
        // A posted refresh can run after the fragment has left its activity; getActivity() is then
        // null and the database lookup has no context.
        if (getActivity() == null) {
            return;
        }
        // The count and the joined list both come from this one array, e.g. {"17", "23"} gives 2
        // and "17, 23".
        String[] ids = ChatDatabase.getInstance(getActivity()).getStoredAccounts();
        if (ids.length == 0) {
            reportText.setText(R.string.no_transfers_awaiting_status);
        } else {
            reportText.setText(getString(R.string.transfers_awaiting_status, ids.length,
                    TextUtils.join(", ", ids)));
        }
    }
}
