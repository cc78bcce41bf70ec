package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;
import data.chat.local.db.PhoneNumberItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the phone book list: the contact's name and, for contacts with a number of an app user,
 * that user's presence. The cursor is the one the side index is built from
 * (ContactNameResolver.getContactsCursor / searchContacts), so list positions match the index.
 */
class ContactListAdapter extends CursorAdapter {

    // Presence by contact id; 0 = no app user among the contact's numbers. Cleared when presence
    // or the contacts change.
    private final HashMap<Long, Integer> presenceByContact = new HashMap<Long, Integer>();

    ContactListAdapter(Context context) {
        // Starts with no cursor and no auto-requery; cursors arrive later through changeCursor.
        super(context, null, false);
    }

    /**
     * Kept in the row's tag so bindView skips findViewById on recycled rows.
     */
    static class ContactRowHolder {
        TextView name;
        ImageView presence;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
        ContactRowHolder holder = new ContactRowHolder();
        holder.name = (TextView) view.findViewById(R.id.contact_name);
        holder.presence = (ImageView) view.findViewById(R.id.contact_presence);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactRowHolder holder = (ContactRowHolder) view.getTag();
        holder.name.setText(getName(cursor));

        // Looked up once per contact id and then served from the cache until clearPresence.
        int presence = getPresence(context, getId(cursor));
        if (presence == 1) {
            holder.presence.setImageResource(R.drawable.contact_presence_online);
        } else if (presence == 2) {
            holder.presence.setImageResource(R.drawable.contact_presence_busy);
        } else if (presence == 3) {
            holder.presence.setImageResource(R.drawable.contact_presence_away);
        } else if (presence == 4) {
            holder.presence.setImageResource(R.drawable.contact_presence_offline);
        }
        // Any value outside 1..4 hides the icon. INVISIBLE keeps its space, so names stay aligned
        // whatever the presence.
        holder.presence.setVisibility(presence >= 1 && presence <= 4 ? View.VISIBLE : View.INVISIBLE);
    }

    static String getName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
    }

    static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(Contacts._ID));
    }

    /**
     * Presence of the first of the contact's numbers that belongs to an app user (1 online,
     * 2 busy, 3 away, 4 offline), or 0 when none does.
     */
    int getPresence(Context context, long contactId) {
        Integer cached = presenceByContact.get(contactId);
        if (cached != null) {
            return cached;
        }
        int presence = 0;
        // Null, meaning no numbers, leaves presence at 0.
        ArrayList<PhoneNumberItem> numbers = ContactNameResolver.getPhoneNumbers(context, contactId + "");
        if (numbers != null) {
            ChatDatabase database = ChatDatabase.getInstance(context);
            for (PhoneNumberItem item : numbers) {
                // Only digits are compared. For example, "+44 20 7946 0000" becomes
                // "442079460000".
                String digits = item.number == null ? "" : item.number.replaceAll("\\D", "");
                // A number with no digits is skipped. The first number known to the database
                // decides, and later ones are ignored.
                if (digits.length() > 0 && database.containsNumber(digits)) {
                    presence = database.getPresenceStatus(database.resolveNumber(digits));
                    break;
                }
            }
        }
        // A result of 0 is cached too, so contacts without app users are not queried again on
        // every bind.
        presenceByContact.put(contactId, presence);
        return presence;
    }

    void clearPresence() {
        presenceByContact.clear();
    }

    /**
     * List position of the first contact whose name is filed under the given index letter
     * ("#" for names starting with a digit), or -1.
     */
    int getPositionForIndex(String letter) {
        Cursor cursor = getCursor();
        if (cursor == null || letter == null) {
            return -1;
        }
        // Moves the shared cursor. CursorAdapter repositions it before each bind, so rows are
        // unaffected.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor.moveToPosition(i)) {
                String name = getName(cursor);
                // Case-insensitive, so a label "a" still finds "Anna". Empty or null names are
                // skipped.
                if (name != null && name.length() > 0 && letter.equalsIgnoreCase(indexLetter(name))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The side index's label for a name: its first character upper-cased, or "#" for a digit.
     */
    static String indexLetter(String name) {
        // Precondition: name is non-empty; charAt(0) throws on "".
        char first = name.charAt(0);
        // Only ASCII '0' to '9' map to "#"; digits of other scripts get their own label.
        if (first >= '0' && first <= '9') {
            return "#";
        }
        // Upper-cases in the default locale, for example "émile" gives "É".
        return name.substring(0, 1).toUpperCase();
    }
}
