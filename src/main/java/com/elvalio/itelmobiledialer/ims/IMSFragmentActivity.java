/*
 * Runs the IM home screen. A ViewPager holds three fixed pages, three tab labels jump to them, and
 * buttons handle a new group, the user's picture and the user's presence. The conversation and
 * group pages share CursorListFragment and ChatListFragment. A loader runs a raw query on the chat
 * database in the background, a CursorAdapter binds each row through the page's bind method, and a
 * tap goes to the page's open method, which starts SendMessageActivity. Request codes 1001 (new
 * group) and 1003 (picture) return through onActivityResult. The presence choice is kept in the
 * MobileDialer preferences and announced by a local broadcast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.afilechooser.FilePathUtils;
import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The IM home: three pages in a ViewPager, with a tab for each. Left: the conversations (one-to-one
 * and group, newest first, with unread counts); middle: the IM contacts with their presence
 * (ImsContactList); right: the groups, with a button to create one. Each page opens the chat
 * screen for the row tapped.
 */
public class IMSFragmentActivity extends FragmentActivity {

    TextView leftTab, middleTab, rightTab;
    ScrollStartHandler scrollStartHandler;
    ScrollIdleHandler scrollIdleHandler;

    private ViewPager viewPager;
    private Button newGroupButton;
    private Button myStatusButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_fragment_activity);

        leftTab = (TextView) findViewById(R.id.ims_tab_left);
        middleTab = (TextView) findViewById(R.id.ims_tab_middle);
        rightTab = (TextView) findViewById(R.id.ims_tab_right);
        newGroupButton = (Button) findViewById(R.id.ims_new_group);
        viewPager = (ViewPager) findViewById(R.id.ims_pager);

        scrollStartHandler = new ScrollStartHandler(this);
        scrollIdleHandler = new ScrollIdleHandler(this);

        // The pager calls getItem only for pages it has not yet made: 0 gives conversations, 1
        // gives contacts, and any other position gives the groups page.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new ConversationListFragment();
                } else if (position == 1) {
                    return new ImsContactList();
                }
                return new GroupListFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        TabPageChangeListener pageListener = new TabPageChangeListener(this);
        viewPager.addOnPageChangeListener(pageListener);

        // Each tab only moves the pager; page-change handling does the rest.
        leftTab.setOnClickListener(new TabClickListener(viewPager, 0));
        middleTab.setOnClickListener(new TabClickListener(viewPager, 1));
        rightTab.setOnClickListener(new TabClickListener(viewPager, 2));

        newGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IMSFragmentActivity.this, IMSPeopleSelectionActivity.class);
                // The picker opens in group-naming mode with no numbers already taken, and its
                // result comes back under request code 1001.
                intent.putExtra("showgroupname", true);
                intent.putExtra("existingnumbers", new String[0]);
                startActivityForResult(intent, 1001);
            }
        });

        ((Button) findViewById(R.id.ims_my_picture)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                try {
                    // The catch covers devices where no app answers the pick, so the tap only
                    // shows a toast.
                    startActivityForResult(pick, 1003);
                } catch (Exception e) {
                    Toast.makeText(IMSFragmentActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        myStatusButton = (Button) findViewById(R.id.ims_my_status);
        myStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusDialog();
            }
        });
        // Fills in the status button from the stored preferences before the first page shows.
        showMyStatus();

        // A newly added listener is not told about the pager's starting page, so page 0 is
        // reported by hand to set up the first page's state.
        pageListener.onPageSelected(0);
    }

    /** Own presence as the dialer service publishes it: "presence_status" and "presence_note". */
    static final String[] STATUS_VALUES = {"available", "away", "busy"};

    /**
     * The stored status's index in STATUS_VALUES picks the label at the same index in
     * ims_presence_labels, so both must list the same states in the same order. An unknown status
     * keeps the first label. With busy and the note "In a meeting", the text is the third label
     * followed by " - In a meeting".
     */
    private void showMyStatus() {
        SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String status = prefs.getString("presence_status", "available");
        String note = prefs.getString("presence_note", "");
        String[] labels = getResources().getStringArray(R.array.ims_presence_labels);
        String label = labels[0];
        for (int i = 0; i < STATUS_VALUES.length; i++) {
            if (STATUS_VALUES[i].equals(status)) {
                label = labels[i];
            }
        }
        myStatusButton.setText(getString(R.string.ims_my_status, note.length() > 0 ? label + " - " + note : label));
    }

    /**
     * Lets the user choose available/away/busy and a note, stores them where the dialer service
     * reads them and asks the service to publish them.
     */
    void showStatusDialog() {
        final SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String status = prefs.getString("presence_status", "available");
        int checked = 0;
        for (int i = 0; i < STATUS_VALUES.length; i++) {
            if (STATUS_VALUES[i].equals(status)) {
                checked = i;
            }
        }
        // A one-element array lets the anonymous radio listener change the choice. The choice is
        // saved only on OK; Cancel drops it.
        final int[] choice = {checked};
        final EditText noteInput = new EditText(this);
        // Giving the note field an id lets its typed text be kept in the view's saved state.
        noteInput.setId(R.id.ims_status_note);
        noteInput.setHint(R.string.ims_status_note_hint);
        noteInput.setText(prefs.getString("presence_note", ""));
        new AlertDialog.Builder(this)
                .setTitle(R.string.ims_status_title)
                .setSingleChoiceItems(R.array.ims_presence_labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choice[0] = which;
                    }
                })
                .setView(noteInput)
                .setNegativeButton(R.string.ims_cancel, null)
                .setPositiveButton(R.string.ims_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the value at the chosen index and the note without outer spaces,
                        // sends the changestatus extra on the dialer GUI action, and refreshes the
                        // button.
                        prefs.edit().putString("presence_status", STATUS_VALUES[choice[0]])
                                .putString("presence_note", noteInput.getText().toString().trim()).commit();
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("changestatus", true);
                        LocalBroadcastManager.getInstance(IMSFragmentActivity.this).sendBroadcast(intent);
                        showMyStatus();
                    }
                })
                .show();
    }

    /**
     * Uploads the picked picture as the user's profile picture, to the operator's picture server,
     * with the account's name and password.
     */
    void uploadProfilePicture(String path) {
        // The picture server's address comes from SIPProvider's STUN info; without that info, url
        // stays null and the upload stops below with a toast.
        StunInfo settings = SIPProvider.getStunInfo();
        String url = settings == null ? null : settings.profilePictureBaseUrl.toString();
        // The path is checked before the server, so an unusable path is reported even when no
        // server is known. A path that is a web address means the picture is not on the device.
        if (path == null || path.length() == 0 || path.startsWith("http://") || path.startsWith("https://")) {
            Toast.makeText(this, R.string.selected_file_is_not_locally_stored, Toast.LENGTH_LONG).show();
            return;
        }
        if (url == null || url.length() == 0) {
            Toast.makeText(this, R.string.ims_no_picture_server, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The stored username and password go with the upload; both default to empty.
        new ProfilePicManager(this).uploadProfilePic(url, null, prefs.getString("username", ""),
                prefs.getString("password", ""), path);
    }

    /**
     * A group made here starts the chat screen in its create mode, as adding people to a
     * one-to-one chat does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK with data, including backing out, counts as a cancelled pick.
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK && data != null) {
                uploadProfilePicture(FilePathUtils.getPath(this, data.getData()));
            } else {
                Toast.makeText(this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
            // An empty selection starts nothing. Otherwise the numbers go to the chat screen as a
            // String array, with the group name and the create_group flag.
            if (numbers != null && numbers.size() > 0) {
                Intent intent = new Intent(this, SendMessageActivity.class);
                intent.putExtra("selectednumbers", numbers.toArray(new String[numbers.size()]));
                intent.putExtra("groupname", data.getStringExtra("groupname"));
                intent.putExtra("create_group", true);
                startActivity(intent);
            }
        }
    }

    static void onLeftOrMiddleTabSelected(IMSFragmentActivity activity) {
        activity.newGroupButton.setVisibility(View.GONE);
    }

    static void onRightTabSelected(IMSFragmentActivity activity) {
        activity.newGroupButton.setVisibility(View.VISIBLE);
    }

    /** While a page is being dragged the keyboard and the new-group button are put away. */
    static class ScrollStartHandler {
        final IMSFragmentActivity activity;

        ScrollStartHandler(IMSFragmentActivity activity) {
            this.activity = activity;
        }

        void onPageDragStarted() {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.viewPager.getWindowToken(), 0);
            }
            activity.newGroupButton.setVisibility(View.GONE);
        }
    }

    /** When paging settles, the new-group button comes back on the groups page. */
    static class ScrollIdleHandler {
        final IMSFragmentActivity activity;

        ScrollIdleHandler(IMSFragmentActivity activity) {
            this.activity = activity;
        }

        void onPageScrollIdle() {
            // Page 2, the groups page, is the only page that shows the button.
            activity.newGroupButton.setVisibility(activity.viewPager.getCurrentItem() == 2 ? View.VISIBLE : View.GONE);
        }
    }

    static class TabClickListener implements View.OnClickListener {
        final ViewPager pager;
        final int page;

        TabClickListener(ViewPager pager, int page) {
            this.pager = pager;
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            pager.setCurrentItem(page);
        }
    }

    /**
     * The latest message of every conversation, newest first. Group rows carry the group's name;
     * unread counts only received messages not yet read.
     * Reads the chat store's tables directly.
     */
    static Cursor queryConversations(Context context) {
        // The inner select keeps the highest _id of each conversation. One-to-one rows are grouped
        // by 'n' plus the number and group rows by 'g' plus the group id, so equal texts stay
        // apart. The unread subquery matches the group id and, for rows with an empty group id,
        // also the number. The LEFT JOIN keeps one-to-one rows, whose groupname is null. Example:
        // (1, 555, '', unread), (2, 555, '', read), (3, 777, g1, unread), (4, 888, g1, unread)
        // give row 2 with 1 unread and row 4 with 2.
        return ChatDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT m._id, m.number, m.groupid, m.messagecontent, m.date, g.groupname,"
                        + " (SELECT COUNT(*) FROM messages u WHERE u.read = 0 AND u.groupid = m.groupid"
                        + " AND (m.groupid != '' OR u.number = m.number)) AS unread"
                        + " FROM messages m LEFT JOIN chatgroups g ON m.groupid != '' AND g.groupid = m.groupid"
                        + " WHERE m._id IN (SELECT MAX(_id) FROM messages"
                        + " GROUP BY CASE WHEN groupid = '' THEN 'n' || number ELSE 'g' || groupid END)"
                        + " ORDER BY m.date DESC", null);
    }

    /** Every group the user has, active ones first. */
    static Cursor queryGroups(Context context) {
        // subscribed DESC puts rows with 1 before rows with 0; names then sort without regard to
        // case.
        return ChatDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT _id, groupid, groupname, members, subscribed FROM chatgroups"
                        + " ORDER BY subscribed DESC, groupname COLLATE NOCASE", null);
    }

    /** A page whose adapter shows the query's cursor, loaded again when uri changes. */
    abstract static class CursorListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private final Uri uri;
        CursorAdapter adapter;

        CursorListFragment(Uri uri) {
            this.uri = uri;
        }

        abstract Cursor query(Context context);

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Using the application context keeps the background query from holding on to the
            // activity.
            final Context context = getActivity().getApplicationContext();
            return new AbstractCursorLoader(context) {
                @Override
                public Object loadInBackground() {
                    Cursor c = query(context);
                    if (c != null) {
                        // getCount runs the query and fills the cursor here, on the loader's
                        // background thread, instead of later on the main thread when the list
                        // first reads it.
                        c.getCount();
                        // Registers the cursor for change notices on this fragment's uri.
                        setNotificationUri(c, uri);
                    }
                    return c;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter is made in onCreateView before initLoader is called, so it exists by the
            // time results arrive.
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter lets go of the cursor before the loader discards it.
            adapter.swapCursor(null);
        }
    }

    /** Shared by the conversation and group pages: a list filled by a loader on MESSAGE_URI. */
    public abstract static class ChatListFragment extends CursorListFragment {
        ChatListFragment() {
            // Both pages watch MESSAGE_URI, so the group page also reloads when messages change.
            super(ChatDatabase.MESSAGE_URI);
        }

        abstract void bind(View view, Context context, Cursor cursor);

        abstract void open(Cursor cursor);

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.ims_chat_list, container, false);
            ListView list = (ListView) view.findViewById(R.id.ims_chat_list);
            // The empty view replaces the list while the cursor has no rows, which includes the
            // time before the first load.
            list.setEmptyView(view.findViewById(R.id.ims_chat_list_empty));
            // The adapter starts with no cursor and without auto-requery; rows appear when
            // onLoadFinished swaps in the loaded cursor.
            adapter = new CursorAdapter(getActivity(), null, false) {
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    return LayoutInflater.from(context).inflate(R.layout.ims_chat_row, parent, false);
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    bind(view, context, cursor);
                }
            };
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // getItem returns the adapter's cursor moved to the tapped row, so open reads
                    // that row's columns.
                    open((Cursor) adapter.getItem(position));
                }
            });
            // Loader id 0 is scoped to this fragment's own loader manager, so the two pages do not
            // clash.
            getLoaderManager().initLoader(0, null, this);
            return view;
        }

        static String column(Cursor c, String name) {
            // getColumnIndex returns -1 for a name that is not in the page's query, so callers
            // must use the selected column names.
            return c.getString(c.getColumnIndex(name));
        }
    }

    public static class ConversationListFragment extends ChatListFragment {
        @Override
        Cursor query(Context context) {
            return queryConversations(context);
        }

        @Override
        void bind(View view, Context context, Cursor c) {
            String groupId = column(c, "groupid");
            String title;
            // A non-empty group id marks a group row, titled by the joined group name or else the
            // default group name. A one-to-one row shows the contact's name or else the raw
            // number.
            if (groupId != null && groupId.length() > 0) {
                title = column(c, "groupname");
                if (title == null || title.length() == 0) {
                    title = context.getString(R.string.group_default_name);
                }
            } else {
                String number = column(c, "number");
                title = ContactNameResolver.resolveName(context, number);
                if (title == null || title.length() == 0) {
                    title = number;
                }
            }
            String content = column(c, "messagecontent");
            // A file message stores "[file]:" and a path. The 7-character prefix is cut and only
            // the file name is shown, so "[file]:/sdcard/a/b.jpg" previews as b.jpg.
            if (content != null && content.startsWith("[file]:")) {
                content = context.getString(R.string.file_message_preview,
                        new java.io.File(content.substring(7)).getName());
            }
            int unread = c.getInt(c.getColumnIndex("unread"));
            ((TextView) view.findViewById(R.id.ims_chat_title)).setText(title);
            ((TextView) view.findViewById(R.id.ims_chat_detail)).setText(content);
            ((TextView) view.findViewById(R.id.ims_chat_time)).setText(DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT).format(new Date(c.getLong(c.getColumnIndex("date")))));
            TextView badge = (TextView) view.findViewById(R.id.ims_chat_unread);
            // The badge is hidden at zero, and its text is set either way.
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            badge.setText(String.valueOf(unread));
        }

        @Override
        void open(Cursor c) {
            // Group rows leave through openGroup, which also passes the members; one-to-one rows
            // pass only the number.
            Intent intent = new Intent(getActivity(), SendMessageActivity.class);
            String groupId = column(c, "groupid");
            if (groupId != null && groupId.length() > 0) {
                openGroup(this, groupId, column(c, "groupname"));
                return;
            }
            intent.putExtra("number", column(c, "number"));
            startActivity(intent);
        }
    }

    public static class GroupListFragment extends ChatListFragment {
        @Override
        Cursor query(Context context) {
            return queryGroups(context);
        }

        @Override
        void bind(View view, Context context, Cursor c) {
            String name = column(c, "groupname");
            String members = column(c, "members");
            // Members are separated by ';', so "a;b;c" counts 3 and "a;b;" counts 2 because split
            // drops trailing empties. An empty field is tested first because splitting "" gives
            // one element.
            int count = members == null || members.length() == 0 ? 0 : members.split(";").length;
            // Only subscribed = 1 counts as active; any other group shows the left label instead
            // of a participant count.
            boolean active = c.getInt(c.getColumnIndex("subscribed")) == 1;
            ((TextView) view.findViewById(R.id.ims_chat_title)).setText(
                    name == null || name.length() == 0 ? context.getString(R.string.group_default_name) : name);
            ((TextView) view.findViewById(R.id.ims_chat_detail)).setText(active
                    ? context.getString(R.string.group_participants, count)
                    : context.getString(R.string.group_left_label));
            ((TextView) view.findViewById(R.id.ims_chat_time)).setText("");
            // Group rows have no time or unread count, so those views of the shared row layout are
            // blanked.
            view.findViewById(R.id.ims_chat_unread).setVisibility(View.GONE);
        }

        @Override
        void open(Cursor c) {
            openGroup(this, column(c, "groupid"), column(c, "groupname"));
        }
    }

    /**
     * Opens an existing group's chat. The chat screen chooses group mode from "selectednumbers",
     * so the stored members are passed along with the id and name.
     */
    static void openGroup(Fragment from, String groupId, String groupName) {
        Intent intent = new Intent(from.getActivity(), SendMessageActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("groupname", groupName);
        intent.putExtra("selectednumbers", ChatDatabase.getInstance(from.getActivity()).getGroupMembers(groupId));
        from.startActivity(intent);
    }
}
