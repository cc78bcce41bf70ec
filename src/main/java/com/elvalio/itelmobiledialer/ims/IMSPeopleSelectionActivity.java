/*
 * Lets the user choose phone numbers and returns them to the caller as the activity result.
 * onCreate fills numbers from the intent, either the given members or the presence cursor minus
 * those members, and then builds the views. PeopleAdapter draws rows from numbers and selected,
 * and its check boxes and the add button change selected. Pictures are loaded lazily per number
 * into pictures. onProfileImageUpdated reaches the resumed instance through the static current and
 * drops that entry so the next draw reloads it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Picks people for a group. Normally it offers the IM contacts (those whose presence the switch
 * reports) that are not in "existingnumbers", and a number typed in can be added to the list;
 * with "showonlygroupmembers" it offers exactly "existingnumbers", to choose members to remove.
 * "showgroupname" shows a name box for a group being made. The result carries "selectednumbers"
 * (ArrayList of String) and "groupname".
 */
public class IMSPeopleSelectionActivity extends Activity {

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while an instance is in the
     * foreground.
     */
    private static IMSPeopleSelectionActivity current;

    /**
     * Row order of the list; also the order of the returned selection.
     */
    private final List<String> numbers = new ArrayList<>();
    /**
     * Checked numbers. Only numbers already in numbers are ever added here.
     */
    private final HashSet<String> selected = new HashSet<>();
    /**
     * Per-number picture cache. A null value is stored too, so a number without a picture is not
     * looked up again on every redraw.
     */
    private final HashMap<String, Bitmap> pictures = new HashMap<>();
    private PeopleAdapter adapter;
    private EditText groupNameInput;
    private EditText numberInput;

    /**
     * Removing the cached entry makes the next getView call ProfilePicManager again for that
     * number; other numbers keep their cached pictures.
     */
    public static void onProfileImageUpdated(String number) {
        IMSPeopleSelectionActivity activity = current;
        if (activity != null && activity.adapter != null) {
            activity.pictures.remove(number);
            activity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_people_selection);

        boolean showGroupName = getIntent().getBooleanExtra("showgroupname", false);
        boolean onlyMembers = getIntent().getBooleanExtra("showonlygroupmembers", false);
        String[] existing = getIntent().getStringArrayExtra("existingnumbers");
        // A missing extra is treated like an empty one, so members mode then shows an empty list.
        if (existing == null) {
            existing = new String[0];
        }

        ChatDatabase database = ChatDatabase.getInstance(this);
        if (onlyMembers) {
            // Members are shown exactly as given, without normalizing.
            numbers.addAll(Arrays.asList(existing));
        } else {
            HashSet<String> exclude = new HashSet<>();
            for (String number : existing) {
                // Normalizes each existing member before comparing, so a member is skipped only
                // when a presence row's number equals its normalized form.
                exclude.add(database.normalizeNumber(number));
            }
            Cursor c = database.getPresenceCursor();
            try {
                while (c != null && c.moveToNext()) {
                    String number = c.getString(c.getColumnIndex("number"));
                    // Null and empty numbers from the cursor are dropped.
                    if (number != null && number.length() > 0 && !exclude.contains(number)) {
                        numbers.add(number);
                    }
                }
            } finally {
                // Closes the cursor even if reading a row throws.
                if (c != null) {
                    c.close();
                }
            }
        }

        groupNameInput = (EditText) findViewById(R.id.people_group_name);
        groupNameInput.setVisibility(showGroupName ? View.VISIBLE : View.GONE);

        numberInput = (EditText) findViewById(R.id.people_number_input);
        Button addNumber = (Button) findViewById(R.id.people_add_number);
        if (onlyMembers) {
            numberInput.setVisibility(View.GONE);
            // Only hides the inputs; the click listener below is still attached but cannot be
            // reached while the button is gone.
            addNumber.setVisibility(View.GONE);
        }
        addNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = ChatDatabase.getInstance(IMSPeopleSelectionActivity.this)
                        .normalizeNumber(numberInput.getText().toString());
                // A typed number that normalizes to null or empty is ignored, and the input keeps
                // its text.
                if (number != null && number.length() > 0) {
                    // A typed number already in the list is not added twice, but it is still
                    // checked.
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                    }
                    selected.add(number);
                    numberInput.setText("");
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ListView list = (ListView) findViewById(R.id.people_list);
        list.setEmptyView(findViewById(R.id.people_list_empty));
        adapter = new PeopleAdapter();
        list.setAdapter(adapter);

        ((Button) findViewById(R.id.people_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ((Button) findViewById(R.id.people_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses to finish with an empty selection and stays open.
                if (selected.isEmpty()) {
                    Toast.makeText(IMSPeopleSelectionActivity.this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Walks numbers rather than selected, so the result follows list order. For
                // example, if the list is a, b, c and c then a are checked, the result is [a, c].
                ArrayList<String> result = new ArrayList<>();
                for (String number : numbers) {
                    if (selected.contains(number)) {
                        result.add(number);
                    }
                }
                Intent data = new Intent();
                data.putStringArrayListExtra("selectednumbers", result);
                String name = groupNameInput.getText().toString().trim();
                // The name box is GONE unless showgroupname is set, so its text is empty and the
                // default name is sent.
                data.putExtra("groupname", name.length() > 0 ? name : getString(R.string.group_default_name));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the field only if no other instance has already taken it in its own onResume.
        if (current == this) {
            current = null;
        }
    }

    private class PeopleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it matches the index into numbers.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.ims_people_row, parent, false);
            final String number = numbers.get(position);

            String name = ContactNameResolver.resolveName(IMSPeopleSelectionActivity.this, number);
            ((TextView) view.findViewById(R.id.people_name)).setText(
                    name == null || name.length() == 0 ? number : name);
            ((TextView) view.findViewById(R.id.people_number)).setText(number);

            // containsKey rather than a null check lets cached nulls count as already loaded.
            if (!pictures.containsKey(number)) {
                int size = ImageUtils.dpToPx(40, IMSPeopleSelectionActivity.this);
                pictures.put(number, ProfilePicManager.loadProfilePic(IMSPeopleSelectionActivity.this, number, size, size));
            }
            Bitmap picture = pictures.get(number);
            ImageView image = (ImageView) view.findViewById(R.id.people_image);
            if (picture != null) {
                image.setImageBitmap(picture);
            } else {
                image.setImageResource(R.drawable.pic_phonebook_no_image);
            }

            CheckBox check = (CheckBox) view.findViewById(R.id.people_check);
            // The recycled row may still hold the previous number's listener. Removing it first
            // stops setChecked from changing that number's selection.
            check.setOnCheckedChangeListener(null);
            check.setChecked(selected.contains(number));
            check.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(android.widget.CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        selected.add(number);
                    } else {
                        selected.remove(number);
                    }
                }
            });
            return view;
        }
    }
}
