/*
 * Lists presence rows in a cursor-backed list fragment. The constructor gives the base the
 * presence URI, onCreateView builds the list and starts loader 1, and query supplies the presence
 * cursor. bindView turns each row into name, note, presence icon and a cached picture. The static
 * current lets onProfileImageUpdated refresh the visible page.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

import java.util.HashMap;

/**
 * The IM contacts page of the IM home: every contact whose presence the switch reports, with
 * name, status note, presence icon and profile picture. A tap opens the one-to-one chat.
 */
public class ImsContactList extends IMSFragmentActivity.CursorListFragment {

    /** The page on screen, if any; told when a contact's picture has been downloaded. */
    private static ImsContactList current;

    /**
     * Cache of pictures by number; null results are stored as well, so each number is loaded once
     * until onProfileImageUpdated removes it.
     */
    private final HashMap<String, Bitmap> pictures = new HashMap<>();

    public ImsContactList() {
        super(ChatDatabase.PRESENCE_URI);
    }

    /**
     * Drops only that number's cached picture and redraws, so bindView reloads it.
     */
    public static void onProfileImageUpdated(String number) {
        ImsContactList list = current;
        if (list != null && list.adapter != null) {
            list.pictures.remove(number);
            list.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ims_contact_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.ims_contact_list);
        list.setEmptyView(view.findViewById(R.id.ims_contact_list_empty));
        adapter = new ContactAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // CursorAdapter.getItem moves the cursor to the row and returns it, so the number
                // column is read for the tapped row.
                Cursor c = (Cursor) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                intent.putExtra("number", c.getString(c.getColumnIndex("number")));
                startActivity(intent);
            }
        });
        // Loader id 1 with this fragment as its callbacks.
        getLoaderManager().initLoader(1, null, this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps a newer page's registration if it resumed before this one paused.
        if (current == this) {
            current = null;
        }
    }

    @Override
    Cursor query(Context context) {
        // Each call returns a fresh presence cursor from the chat database.
        return ChatDatabase.getInstance(context).getPresenceCursor();
    }

    /** Presence icon for the states 1 online, 2 busy, 3 away; anything else is offline. */
    static int presenceIcon(int state) {
        switch (state) {
            case 1:
                return R.drawable.presence_available;
            case 2:
                return R.drawable.presence_busy;
            case 3:
                return R.drawable.presence_away;
            default:
                return R.drawable.presence_offline;
        }
    }

    private class ContactAdapter extends CursorAdapter {
        ContactAdapter(Context context) {
            // Starts without a cursor and with auto-requery off, so rows appear only after a
            // cursor is handed to the adapter.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.ims_contact_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String number = cursor.getString(cursor.getColumnIndex("number"));
            int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
            // An empty or null note falls back to the number on the second line.
            String note = cursor.getString(cursor.getColumnIndex("presencenote"));

            String name = ContactNameResolver.resolveName(context, number);
            ((TextView) view.findViewById(R.id.ims_contact_name)).setText(
                    name == null || name.length() == 0 ? number : name);
            ((TextView) view.findViewById(R.id.ims_contact_note)).setText(
                    note == null || note.length() == 0 ? number : note);
            ((ImageView) view.findViewById(R.id.ims_contact_presence)).setImageResource(presenceIcon(state));

            // containsKey is used so a cached null still counts as loaded.
            if (!pictures.containsKey(number)) {
                int size = ImageUtils.dpToPx(40, context);
                pictures.put(number, ProfilePicManager.loadProfilePic(context, number, size, size));
            }
            Bitmap picture = pictures.get(number);
            ImageView image = (ImageView) view.findViewById(R.id.ims_contact_image);
            if (picture != null) {
                image.setImageBitmap(picture);
            } else {
                image.setImageResource(R.drawable.pic_phonebook_no_image);
            }
        }
    }
}
