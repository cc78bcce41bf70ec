package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.inaani.R;

/**
 * Shows the checked transfer with the server's quote; "Confirm" sends it. The replies (pending,
 * then the final status) arrive as money_transfer_action.
 */
public class ConfirmFragment extends Fragment {

    public static ProgressDialog transferProgressDialog = null;

    private TextView nameView, phoneView, countryView, amountView, quoteView;

    public ConfirmFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_confirm, container, false);
        nameView = (TextView) view.findViewById(R.id.confirm_receiver_name);
        phoneView = (TextView) view.findViewById(R.id.confirm_receiver_phone);
        countryView = (TextView) view.findViewById(R.id.confirm_country);
        amountView = (TextView) view.findViewById(R.id.confirm_amount);
        quoteView = (TextView) view.findViewById(R.id.confirm_quote);
        view.findViewById(R.id.money_confirm).setOnClickListener(v -> sendTransfer());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
        TransferDetails details = MoneyTransferActivity.transferDetails;
        String countryName = details.country;
        for (Country country : activity.countries) {
            if (country.code.equals(details.country)) {
                countryName = country.name;
            }
        }
        nameView.setText(details.recipientName);
        phoneView.setText(details.phoneNumber);
        countryView.setText(countryName);
        amountView.setText(details.amount);
        quoteView.setText(MoneyTransferActivity.lastResponse.extra);
    }

    void sendTransfer() {
        final MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
        if (MoneyTransferActivity.transferInProgress) {
            return;
        }
        final TransferDetails details = MoneyTransferActivity.transferDetails;
        MoneyTransferActivity.transferInProgress = true;
        transferProgressDialog = ProgressDialog.show(activity, "", getString(R.string.transfer_in_progress));

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return MoneyTransferActivity.session.send("sendConfirmTransferRequest",
                        MoneyRequestFactory.buildConfirmTransferRequest(
                            MobileMoneySession.clientId, MobileMoneySession.secret, MoneySocketSender.userName,
                            details.amount, details.phoneNumber, details.recipientName, details.currency,
                            details.country, details.reference));
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (!sent) {
                    MoneyTransferActivity.transferInProgress = false;
                    if (transferProgressDialog != null) {
                        transferProgressDialog.dismiss();
                        transferProgressDialog = null;
                    }
                    Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
