/*
 * Shows a small dialog-styled screen whose title, message, buttons and optional inputs are picked
 * by the string extra "Action", then hands the user's choice back through setResult with RESULT_OK
 * and a "Return Action" extra. onCreate reads the extras, fills the views and wires both buttons.
 * The positive button builds its reply in the shared resultIntent field and finishes only while
 * resultValid is true, so an empty operator code or no chosen number keeps the dialog open. For
 * the pick actions, a bundled phone list is split into a first entry shown as the message and the
 * remaining entries shown as checkbox rows. NumberAdapter and the positive button share
 * checkedStates, whose indices match the row positions, and the checkbox listener keeps at most
 * one flag true.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.inaani.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends Activity{

    private TextView messageTextView;
    private TextView confirmTextView;
    private TextView positiveButton;
    private TextView negativeButton;
    private EditText operatorCodeEdit;
    private ListView phoneListView;

    private Bundle extras;
    /**
     * Entries of the bundled "PhoneList" after the first one is removed; adapter rows and
     * checkedStates indices both follow this list's order.
     */
    private List<String> phoneList = null;
    /**
     * First entry of the bundled list, shown in the message view for the pick actions; stays empty
     * when no list was passed.
     */
    private String firstPhone = "";
    /**
     * Filled from phoneList by the positive button, where an empty value keeps the dialog open;
     * once set it keeps its value across later presses.
     */
    private String selectedNumber = "";
    /**
     * Gates finishing in the positive button: starts true, turns false on an empty operator code
     * or when no number is chosen.
     */
    private boolean resultValid = true;
    /**
     * Shared by the positive button and onBackPressed, so extras put on it by one press are still
     * there on later presses.
     */
    private Intent resultIntent = new Intent();

    /**
     * One flag per adapter row, filled with false by NumberAdapter's constructor; index i refers
     * to phoneList.get(i).
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    private Bundle listOfNumbers;

    private NumberAdapter adapter;


    @Override
    public void onBackPressed() {
        // For these two alerts back is answered like an explicit exit, so the caller receives
        // RESULT_OK with Return Action "Exit" instead of the default back handling.
        if (extras.get("Action").equals("OperatorCodeAlert") || extras.get("Action").equals("ConnectToNetworkAlert")) {
            resultIntent.putExtra("Return Action", "Exit");
            this.setResult(RESULT_OK, resultIntent);
            finish();
        }
        else {
            // Other actions use the default back behaviour, which finishes without this method
            // setting a result.
            super.onBackPressed();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView or the framework throws;
        // the transparent window background leaves only the layout's own drawing visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rounded_corner_dialog_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        messageTextView = (TextView) findViewById(R.id.dialog_message_textview);
        confirmTextView = (TextView) findViewById(R.id.dialog_confirm_textview);
        operatorCodeEdit = (EditText) findViewById(R.id.operator_code);
        phoneListView = (ListView) findViewById(R.id.phoneno);
        // Every later branch calls extras.get("Action").equals, so the launching intent must carry
        // an "Action" string.
        extras = getIntent().getExtras();

        if(getIntent().hasExtra("ListOfNumbers"))
        {
            listOfNumbers = getIntent().getBundleExtra("ListOfNumbers");
            phoneList = new LinkedList<>();
            phoneList = (List<String>) listOfNumbers.getSerializable("PhoneList");
            // get(0) runs without a size check, so the serialized "PhoneList" must hold at least
            // one entry. Example: [A, B, C] gives firstPhone A and rows B and C, with
            // checkedStates [false, false].
            firstPhone = phoneList.get(0);
            phoneList.remove(0);
            // Built from the shortened list, so adapter positions line up with the phoneList
            // indices the positive button reads.
            adapter = new NumberAdapter(this,R.layout.multiple_number_row,phoneList);
            phoneListView.setVisibility(View.VISIBLE);
            phoneListView.setAdapter(adapter);
        }

        negativeButton = (TextView) findViewById(R.id.dialog_negetive_textview);
        // Labels or hides the negative button per action; actions not named in this chain keep the
        // label from the layout.
        if (extras.get("Action").equals("ConnectToNetworkAlert")) {
            negativeButton.setText(R.string.network_dialog_work_offlie);
        }
        else if (extras.get("Action").equals("OperatorCodeAlert")) {
            negativeButton.setVisibility(View.GONE);
        }

        else if(extras.get("Action").equals("PickFromMultipleContactsForText") ||
                extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
                extras.get("Action").equals("PickFromMultipleContactsForCall") ||
                extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
        {
            negativeButton.setText(R.string.cancel);
        }
        else if(extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
        {
            negativeButton.setVisibility(View.GONE);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A fresh Intent rather than the resultIntent field, so nothing the positive
                // button added travels with a negative reply; actions other than the three below
                // return with no Return Action.
                Intent resultIntent = new Intent();
                if (extras.get("Action").equals("ConnectToNetworkAlert")) {
                    resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
                }
                else if (extras.get("Action").equals("SignUpPinAlert") || extras.get("Action").equals("SignUpConfirmAlert")) {
                    resultIntent.putExtra("Return Action", "ResetNumberView");
                }
                // RESULT_OK is used for the negative choice too, so callers tell the buttons apart
                // only by Return Action.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        positiveButton = (TextView) findViewById(R.id.dialog_positive_textview);

        // Actions not named in this chain keep the positive label from the layout.
        if (extras.get("Action").equals("ConnectToNetworkAlert")) {
            positiveButton.setText(R.string.network_dialog_connect);
        }
        else if (extras.get("Action").equals("OperatorCodeAlert") ||
                extras.get("Action").equals("PickFromMultipleContactsForText")||
                extras.get("Action").equals("PickFromMultipleContactsForInvite")||
                extras.get("Action").equals("PickFromMultipleContactsForCall")||
                extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")||
                extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            positiveButton.setText(R.string.ok_button);
        }

        positiveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Each branch records which action was confirmed; an Action not listed here still
                // finishes with RESULT_OK and whatever resultIntent already holds.
                if (extras.get("Action").equals("Exit")) {
                    resultIntent.putExtra("Return Action", "Exit");
                }
                else if (extras.get("Action").equals("CredentialAlert")) {
                    resultIntent.putExtra("Return Action", "CredentialAlert");
                }
                else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
                    resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
                }
                else if (extras.get("Action").equals("OperatorCodeAlert")) {
                    // An empty code sets resultValid false so the dialog stays open for another
                    // try; a later non-empty code turns it back to true.
                    if (operatorCodeEdit.getText().toString().length() > 0) {
                        resultIntent.putExtra("Return Action", "OperatorCodeAlert");
                        resultIntent.putExtra("Operator Code", operatorCodeEdit.getText().toString());
                        if (resultValid == false) {
                            resultValid = true;
                        }
                    }
                    else {
                        resultValid = false;
                    }
                }
                else if (extras.get("Action").equals("SignUpPinAlert")) {
                    resultIntent.putExtra("Return Action", "SignUpPinAlert");
                }
                else if (extras.get("Action").equals("SignUpConfirmAlert")) {
                    resultIntent.putExtra("Return Action", "SignUpConfirmAlert");
                }
                else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
                    resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
                }
                else if (extras.get("Action").equals("PickFromMultipleContactsForText")||
                        extras.get("Action").equals("PickFromMultipleContactsForInvite")||
                        extras.get("Action").equals("PickFromMultipleContactsForCall")||
                        extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")||
                        extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")
                        ) {

                    // Takes the first true flag; since checkedStates indices match phoneList
                    // positions, a true flag at index 1 with rows [B, C] selects C.
                    for(int i=0;i<checkedStates.size();i++){
                        if(checkedStates.get(i)==true){

                            selectedNumber = phoneList.get(i);
                            break;
                        }
                    }

                    // Empty means no row was checked on this or any earlier press, so the dialog
                    // stays open.
                    if (selectedNumber.length() == 0) {
                        resultValid = false;
                    }
                    else {
                        resultValid = true;
                        if(extras.get("Action").equals("PickFromMultipleContactsForText"))
                            resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");
                        else if(extras.get("Action").equals("PickFromMultipleContactsForInvite"))
                            resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");
                        else if(extras.get("Action").equals("PickFromMultipleContactsForCall"))
                            resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");
                        else if(extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
                            resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
                        else if(extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
                            resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
                        // The entry is sent exactly as it appears in the list, not in its
                        // digit-only form.
                        resultIntent.putExtra("NumberPicked", selectedNumber);

                    }
                }

                // Finishing is skipped while resultValid is false, leaving the dialog on screen
                // with its current input.
                if (resultValid == true) {
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        // The code field is shown only for OperatorCodeAlert, the one branch of the positive
        // button that reads it.
        if (extras.get("Action").equals("OperatorCodeAlert")) {
            operatorCodeEdit.setVisibility(View.VISIBLE);
        }

        if (extras != null) {
            if (extras.get("Action").equals("Exit")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.exit_title);
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.exit_confirmation);
            } else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.network_dialog_title);
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.network_dialog_content);
            } else if (extras.get("Action").equals("CredentialAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.empty_credential_title);
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.empty_credential_alert);
            } else if (extras.get("Action").equals("OperatorCodeAlert")) {
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.operator_code);
            } else if (extras.get("Action").equals("SignUpPinAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.continue_button);

                confirmTextView.setVisibility(View.VISIBLE);
                Object number = extras.get("Number");
                // Here the number fills the first format argument and the app name the second; the
                // SMS variant below passes them in the opposite order.
                String continueMessage = String.format(getString(R.string.signup_message_send_pass_by_ivr), number, getString(R.string.app_name));
                confirmTextView.setText(continueMessage);
            }
            else if (extras.get("Action").equals("SignUpConfirmAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.continue_button);

                confirmTextView.setVisibility(View.VISIBLE);

                String continueMessage = String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), extras.get("Number"));
                confirmTextView.setText(continueMessage);
            }
            else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
            {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(getString(R.string.multiple_line_number_dialogue_title));
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.select_a_number_to_subscribe);
            }
            else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID"))
            {
                messageTextView.setVisibility(View.VISIBLE);
                // The cost is inserted as given in the "AjuraNumberCost" extra, with no
                // formatting.
                messageTextView.setText("This Ajura number will cost " + extras.getString("AjuraNumberCost") + " per month.");
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.do_you_want_to_continue);
            }
            else if (extras.get("Action").equals("PickFromMultipleContactsForText") ||
                    extras.get("Action").equals("PickFromMultipleContactsForInvite")||
                    extras.get("Action").equals("PickFromMultipleContactsForCall")||
                    extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {

                // The title line appears only when a phone list supplied a first entry.
                if (firstPhone.length() > 0) {
                    messageTextView.setVisibility(View.VISIBLE);
                    messageTextView.setText(firstPhone);
                }

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.select_a_number);
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Lists the remaining phone numbers, each with a checkbox whose state lives in checkedStates
     * rather than in the recycled row views.
     */
    private class NumberAdapter extends ArrayAdapter<String> {

        public NumberAdapter(Context context, int textViewResourceId,
                             List<String> objects) {
            super(context, textViewResourceId, objects);

            // Appends one false per row to the shared list, so every row starts unchecked and
            // index i of checkedStates matches position i.
            for (int i=0; i<objects.size(); ++i) {
                checkedStates.add(false);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // row view was not yet created
            if (convertView == null) {
                //Inflate the view
                convertView = getLayoutInflater().inflate(R.layout.multiple_number_row, parent, false);
                // Use the view holder pattern to save the references to the row's components
                holder = new ViewHolder();
                // References are looked up once per inflated row and kept in the tag, so recycled
                // rows skip findViewById.
                holder.phoneText = (TextView) convertView.findViewById(R.id.phone_number);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_select);
                convertView.setTag(holder);
            }
            else{
                // Get the holder for the row's components from the tag
                holder = (ViewHolder) convertView.getTag();
            }

            holder.phoneText.setText(getItem(position));
            // Keeps only the digits of the entry, e.g. "+1 (555) 010-2" becomes "15550102", for
            // the comparison with selectedNumber in the listener.
            holder.digits = getItem(position).replaceAll("\\D", "");
            // Only one number can be checked at a time
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // get the clicked checkbox's row tag
                    View view = (View)buttonView.getParent();
                    // Relies on the checkbox being a direct child of the row view that carries the
                    // ViewHolder tag.
                    ViewHolder viewHolder = (ViewHolder) view.getTag();

                    // Checking a row whose digits differ from selectedNumber makes it the only
                    // true flag and redraws the list so other boxes show unchecked; any other
                    // change clears this row's flag. Example: flags [false, true], checking row 0
                    // gives [true, false], and the redraw's setChecked(false) on row 1 lands in
                    // the else branch.
                    if (isChecked && selectedNumber.equals(viewHolder.digits) == false) {
                        checkedStates.set(position, true);
                        for(int i=0;i<checkedStates.size();i++){
                            if(i!=position){
                                checkedStates.set(i, false);
                            }
                        }
                        notifyDataSetChanged();
                    }
                    else {
                        checkedStates.set(position, false);
                    }
                }
            });
            // The listener is replaced before setChecked, so a change fired here on a recycled row
            // updates this row's position, not the one the view showed before.
            holder.checkBox.setChecked(checkedStates.get(position));
            return convertView;
        }
    }

    /**
     * Holds a row's views and its digit-only number; stored as the row view's tag so getView and
     * the checkbox listener can both reach it.
     */
    static class ViewHolder {
        TextView phoneText;
        CheckBox checkBox;
        String digits;
    }

}
