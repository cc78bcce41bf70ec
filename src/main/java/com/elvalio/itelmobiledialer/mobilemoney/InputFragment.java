package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.inaani.R;

/**
 * The transfer form: country, receiver, amount and reference. "Continue" asks the server to check
 * the amount; the reply arrives as amount_action.
 */
public class InputFragment extends Fragment {

    public static boolean amountRequested = false;
    public static ProgressDialog inputProgressDialog = null;

    private Spinner countrySpinner;
    private EditText phoneInput, nameInput, amountInput, referenceInput;

    public InputFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_input, container, false);
        countrySpinner = (Spinner) view.findViewById(R.id.money_country);
        phoneInput = (EditText) view.findViewById(R.id.money_receiver_phone);
        nameInput = (EditText) view.findViewById(R.id.money_receiver_name);
        amountInput = (EditText) view.findViewById(R.id.money_amount);
        referenceInput = (EditText) view.findViewById(R.id.money_reference);
        view.findViewById(R.id.money_continue).setOnClickListener(v -> requestAmountCheck());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
        ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(activity,
                android.R.layout.simple_spinner_item, activity.countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // back from the confirm form: the country of the transfer being prepared stays chosen
        for (int i = 0; i < activity.countries.size(); i++) {
            if (activity.countries.get(i).code.equals(MoneyTransferActivity.transferDetails.country)) {
                countrySpinner.setSelection(i);
            }
        }
    }

    void requestAmountCheck() {
        final MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
        Country country = (Country) countrySpinner.getSelectedItem();
        String phone = phoneInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        String amount = amountInput.getText().toString().trim();
        if (country == null || phone.length() == 0 || name.length() == 0 || amount.length() == 0) {
            Toast.makeText(activity, R.string.please_fill_transfer_form, Toast.LENGTH_LONG).show();
            return;
        }
        if (amountRequested) {
            return;
        }
        final TransferDetails details = MoneyTransferActivity.transferDetails;
        details.country = country.code;
        details.currency = country.currency;
        details.phoneNumber = phone;
        details.recipientName = name;
        details.amount = amount;
        details.reference = referenceInput.getText().toString().trim();
        amountRequested = true;

        MobileMoneySession.progressDialog.dismiss();
        MobileMoneySession.progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.please_wait));
        MobileMoneySession.progressDialog.setCancelable(true);
        inputProgressDialog = MobileMoneySession.progressDialog;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return MoneyTransferActivity.session.send("sendTransferRequest",
                        MoneyRequestFactory.buildTransferRequest(
                            MobileMoneySession.clientId, MobileMoneySession.secret, MoneySocketSender.userName,
                            details.amount, details.phoneNumber, details.recipientName, details.country,
                            details.reference));
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (!sent) {
                    amountRequested = false;
                    MobileMoneySession.progressDialog.dismiss();
                    Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
