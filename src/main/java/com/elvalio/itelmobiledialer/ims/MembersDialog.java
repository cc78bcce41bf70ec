/*
 * Shows a dialog listing the numbers passed under "numbersArray", titled with the "groupname"
 * argument and the count. Labels are built once in onCreateView, and a tap starts
 * SendMessageActivity for that number and closes the dialog.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

/**
 * Lists a group's members by contact name (or number). Tapping a member opens a one-to-one chat
 * with that member.
 */
public class MembersDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the layout supplies its own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_No_Border);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ims_members_dialog, container, false);

        Bundle args = getArguments();
        // Missing arguments or a missing array give an empty list instead of a null array.
        final String[] numbers = args != null && args.getStringArray("numbersArray") != null
                ? args.getStringArray("numbersArray") : new String[0];
        String groupName = args != null ? args.getString("groupname") : null;

        TextView title = (TextView) view.findViewById(R.id.members_dialog_title);
        // The format receives the group name, or an empty string, and the member count.
        title.setText(getString(R.string.group_members_title, groupName == null ? "" : groupName, numbers.length));

        String[] labels = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            String name = ContactNameResolver.resolveName(getActivity(), numbers[i]);
            // A resolved name is shown as "name  (number)"; without one, the bare number is shown.
            labels[i] = (name == null || name.length() == 0) ? numbers[i] : name + "  (" + numbers[i] + ")";
        }

        ListView list = (ListView) view.findViewById(R.id.members_list);
        // labels and numbers share indexes, so a row position maps straight back to its number.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                intent.putExtra("number", numbers[position]);
                startActivity(intent);
                // Dismisses after starting the chat so the dialog does not remain when the user
                // returns.
                dismiss();
            }
        });
        return view;
    }
}
