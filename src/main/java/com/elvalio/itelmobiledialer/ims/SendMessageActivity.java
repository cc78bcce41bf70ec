/*
 * Runs a chat screen for either one contact or a group. Message history comes from ChatDatabase
 * through cursor loader 0 into MessageAdapter, which loads 50 rows per page and asks for the next
 * page whenever the top row is bound. Outgoing text, files, media captures and group commands
 * leave as local broadcasts on the dialer GUI action, each carrying a two-string array. A local
 * broadcast receiver updates presence, balance, the registration icon and group state. Static
 * fields hold the chat identity for the screen last created or resumed; onCreate fills them and
 * onResume restores this instance's own copy, while audio attachments play through one shared
 * AudioPlayer whose CountDownTimer refreshes the row's time each second.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserActivity;
import com.elvalio.itelmobiledialer.afilechooser.FilePathUtils;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageFetcher;
import com.elvalio.itelmobiledialer.asyncloading.ImageSize;
import com.elvalio.itelmobiledialer.asyncloading.ImageUtils;
import com.elvalio.itelmobiledialer.customview.AbstractCursorLoader;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.Emoticons;
import com.elvalio.mobiledialer.inaani.R;

import data.chat.local.db.ChatDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

public class SendMessageActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, PopupWindow.OnDismissListener, MultimediaShareFragment.OptionClickListener,
        EmoticonPadFragment.EmoticonListener, SoundRecorderFragment.RecordingListener {

    /**
     * Set by the long-press handlers on a message bubble: the raw message content (including any
     * "[file]:" prefix), the chat's contactNumber rather than the row's sender, and the message
     * time; selectedMessage becomes the "compose" extra when a message is forwarded.
     */
    public static String selectedMessage = "", selectedNumber = "";
    public static Long selectedDate;
    /**
     * True between onResume and onPause of any chat screen, since it is static; onDestroy leaves
     * contactNumber in place while it is true.
     */
    public static boolean isForeground;
    /**
     * Checked and cleared in onDismiss, which then opens the contacts picker with request code 100
     * once the options popup has closed.
     */
    public static boolean pendingContactPick;
    /**
     * Set by sendText before an outgoing message is broadcast, so that the next loader result
     * scrolls with SendScrollRunnable; updateMessages clears it after every non-null result.
     */
    public static boolean pendingSend;

    /**
     * Static, so it holds the number of the chat screen last resumed. onDestroy resets it to ""
     * unless another chat screen is in front.
     */
    public static String contactNumber = "";

    /**
     * Static group state, so it is overwritten when another chat screen is created; onResume puts
     * back this screen's own (kept in ownNumber, ownIsGroup and ownGroupId). A null groupId while
     * isGroup is true means the group is still being created.
     */
    public static boolean isGroup;
    public static String groupId;
    private String ownNumber, ownGroupId;
    private boolean ownIsGroup;

    /**
     * Popup shown next to a long-pressed bubble; this activity is its dismiss listener, which lets
     * a pending contact pick start only after the popup closes.
     */
    public OptionsPopup messageMenu;

    /**
     * Screen rectangles of the last long-pressed incoming and outgoing bubbles, taken from
     * getViewRect.
     */
    private Rect heRect, meRect;
    /**
     * Pixel offsets converted in onCreate from -40dp, 5dp and -190dp; they place the popup above
     * the bubble and, for incoming bubbles, to the left of its right edge.
     */
    private int yOffset, xOffsetMe, xOffsetHe;

    ListView messageList = null;
    private EditText messageInput = null;
    ImageButton sendButton = null;
    ImageButton soundButton = null;
    private ImageButton fileTransferButton;
    private ImageButton emoticonButton = null;
    private FrameLayout emoPadContainer;

    private ImageView menuButton;
    private LinearLayout contactInfoBar = null, showOptionsLayout = null;
    private TextView nameView = null, numberView = null;
    private ImageView stateIcon = null;

    private String groupName;

    /**
     * Normalized member numbers, from the "selectednumbers" extra or reloaded from the database on
     * member broadcasts; refreshMembers reads its length, so it must be non-null when that runs.
     */
    String[] groupMembers = null;

    /**
     * Created on the thread running onCreate, so the info and registration setters posted here run
     * on the main thread, whichever thread calls updateBalance or updateRegistrationImage.
     */
    private Handler handler;

    private MessageAdapter messageAdapter;

    /**
     * Both default to true and are read from the database only when the group id is known; a
     * database value of 1 means true.
     */
    private boolean canEditGroup = true;
    private boolean isGroupActive = true;

    /**
     * Display size in pixels from the default display.
     */
    private int screenWidth, screenHeight;
    /**
     * Widest an attachment may be drawn: screen width minus 150dp. For example, 1080 px at density
     * 3 gives 1080 - 450 = 630 px.
     */
    private int maxBubbleWidth;
    /**
     * Id of the button whose panel is currently loaded in the emoticon container, so pressing the
     * same button again closes the panel.
     */
    private int lastOptionViewId;
    /**
     * A quarter of the display width, e.g. 270 px on a 1080 px screen; used for the image fetcher
     * and for square placeholder thumbnails.
     */
    private int thumbnailSize;

    /**
     * Created lazily in openFile the first time an audio attachment is played, and released in
     * onDestroy.
     */
    AudioPlayer audioPlayer;
    /**
     * Static path of the last capture target: the temporary file made for a photo, or the path a
     * video result reports. onActivityResult sends it on success and deletes it on a cancel.
     */
    private static String capturedMediaPath;

    private String composeText = "";

    ChatDatabase database;

    /**
     * Keyed by the attachment's absolute file path; bindView stores a new entry for each bound
     * audio row, and openFile looks it up to toggle playback.
     */
    Map<String, AudioMessage> audioItems = new HashMap<String, AudioMessage>();
    /**
     * One timer shared by all audio rows. It is replaced on each play and cancelled on stop, on a
     * new play and in onDestroy.
     */
    CountDownTimer progressTimer = null;

    private Bitmap fileIcon;
    private Bitmap audioIcon;
    private Bitmap videoPlaceholder;
    private Bitmap imagePlaceholder;

    /**
     * Rows shown in the first page as decided in updateMessages: the cursor's count when under 50,
     * otherwise 50.
     */
    int displayedCount = 0;
    /**
     * Set when binding the top row requests another page; from then on updateMessages decides how
     * to scroll after each load.
     */
    private boolean loadingMore = false;
    /**
     * Numbers whose profile picture changed, added by the "image_updated" broadcast; bindView
     * reloads such an avatar once and then removes the number.
     */
    private HashSet<String> updatedImagePaths;

    /**
     * Lower bound for the popup's top edge: a bubble reaching higher on screen is clamped to this
     * value before the popup is placed.
     */
    private int minTop;

    /**
     * Maps each number to its display name, falling back to the number itself; filled in onCreate,
     * in refreshMembers and lazily in bindView.
     */
    private HashMap<String, String> displayNames;

    /**
     * Thumbnail loader whose memory cache is a tenth of the maximum heap; told to exit its tasks
     * early in onPause and closed in onDestroy.
     */
    ImageFetcher imageLoader;
    /**
     * 30dp in pixels; used as both width and height for every avatar.
     */
    private int avatarSize;

    View optionsLayout;

    /**
     * Registered in onCreate for the message and dialpad actions and removed in onDestroy. The
     * extras are tested in a fixed order and only the first matching key is handled, so a status
     * change hides any other key in the same intent.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // -1 marks a missing status. The values 1 online, 4 offline, 2 busy and 3 away
                // pick the system presence icon, and any other value leaves the icon as it was.
                int status = extras.getInt("status_changed", -1);

                if (status != -1) {

                    if (status == 1) {
                        stateIcon.setImageResource(android.R.drawable.presence_online);

                    } else if (status == 4) {
                        stateIcon.setImageResource(android.R.drawable.presence_offline);

                    } else if (status == 2) {
                        stateIcon.setImageResource(android.R.drawable.presence_busy);

                    } else if (status == 3) {
                        stateIcon.setImageResource(android.R.drawable.presence_away);
                    }

                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    String toUpdateInfoText = extras.getString("com.elvalio.itelmobiledialer.message.update_balance");
                    updateBalance(toUpdateInfoText);
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {

                    boolean toUpdateImage = extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                    updateRegistrationImage(toUpdateImage);
                } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {

                    // Only a group still waiting for creation takes the id. It is also stored in
                    // ownGroupId so onResume keeps it, and the input disabled in onCreate is
                    // opened again. The checks read the static fields, which hold the state of the
                    // screen last created or resumed.
                    if (isGroup && groupId == null) {
                        groupId = extras.getString("com.elvalio.itelmobiledialer.message.group_created");
                        ownGroupId = groupId;
                        messageInput.setEnabled(true);
                        messageInput.setHint("Enter your text");
                    }
                } else if (extras.containsKey("update_group_name")) {

                    String incomingGroupId = extras.getString("update_group_name");

                    // Group broadcasts act only when their id equals the static groupId; the name
                    // and member list are then reread from the database rather than taken from the
                    // intent.
                    if (incomingGroupId.equals(groupId)) {
                        groupName = database.getGroupName(groupId);
                        nameView.setText(groupName);
                    }
                } else if (extras.containsKey("update_group_members")) {
                    String incomingGroupId = extras.getString("update_group_members");

                    if (incomingGroupId.equals(groupId)) {
                        groupMembers = database.getGroupMembers(groupId);
                        refreshMembers();
                    }
                } else if (extras.containsKey("update_group_info")) {
                    String incomingGroupId = extras.getString("update_group_info");
                    if (incomingGroupId.equals(groupId)) {
                        groupMembers = database.getGroupMembers(groupId);
                        refreshMembers();
                        groupName = database.getGroupName(groupId);
                        nameView.setText(groupName);
                    }

                } else if (extras.containsKey("group_left")) {

                    String incomingGroupId = extras.getString("group_left");
                    if (incomingGroupId.equals(groupId)) {
                        // A member removed from the current group closes this screen; the toast
                        // still uses this activity as its context.
                        finish();
                        Toast.makeText(SendMessageActivity.this, R.string.you_have_been_kicked, Toast.LENGTH_LONG).show();
                    }
                } else if (extras.containsKey("group_joined")) {
                    String incomingGroupId = extras.getString("group_joined");
                    if (incomingGroupId.equals(groupId)) {
                        // Shows the menu and composing area again, which onCreate hides for a
                        // group marked inactive.
                        showSendingIndicator(SendMessageActivity.this);
                    }
                } else if (extras.containsKey("image_updated")) {
                    String number = extras.getString("image_updated");
                    updatedImagePaths.add(number);
                    // Besides scheduling a forced reload of that number's avatar, dropping
                    // "ownimage" makes the next bind of an outgoing row decode the user's own
                    // picture again. notifyDataSetChanged rebinds the visible rows so both take
                    // effect.
                    messageAdapter.thumbnailCache.remove("ownimage");
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Posts through the handler so the info text changes on the main thread even when this is
     * called from another thread.
     */
    public void updateBalance(String balance) {
        handler.post(new InfoTextSetter(this, balance));
    }

    /**
     * true shows the active drawable and false the inactive one, posted through the handler in the
     * same way as updateBalance.
     */
    public void updateRegistrationImage(boolean active) {
        int id;

        if (active) {
            id = R.drawable.active;
        } else {
            id = R.drawable.inactive;
        }

        handler.post(new RegistrationIconSetter(this, id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_message);

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        handler = new Handler();
        database = ChatDatabase.getInstance(this);

        // Null for a one-to-one chat and for a group that the dialer has not yet created.
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");

        if (groupName == null || groupName.length() == 0) {
            groupName = "Group";
        }

        contactNumber = getIntent().getStringExtra("number");

        contactNumber = database.normalizeNumber(contactNumber);

        // True only for a screen opened to start a new group; a delayed broadcast further down
        // then asks the dialer to create it.
        boolean createGroup = getIntent().getBooleanExtra("create_group", false);

        // Popup offsets in pixels; at density 3, for example, yOffset is -120, xOffsetHe -570 and
        // xOffsetMe 15.
        yOffset = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                .getDisplayMetrics());
        xOffsetHe = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources()
                .getDisplayMetrics());
        xOffsetMe = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                .getDisplayMetrics());

        messageMenu = new OptionsPopup(this);
        messageMenu.setOnDismissListener(this);

        displayNames = new HashMap<>();

        // Rereads the raw extra. A null number with a "selectednumbers" array makes this a new
        // group screen, while a number makes it a one-to-one chat stored in normalized form.
        contactNumber = getIntent().getStringExtra("number");
        if (contactNumber == null) {
            String[] selected = getIntent().getStringArrayExtra("selectednumbers");

            if (selected != null) {
                isGroup = true;
                groupMembers = new String[selected.length];
                Log.d("MobileDialer", "Group members ");
                for (int i = 0; i < selected.length; i++) {
                    groupMembers[i] = database.normalizeNumber(selected[i]);
                    Log.d("MobileDialer", "" + groupMembers[i]);
                }
            }
        } else {
            isGroup = false;
            contactNumber = database.normalizeNumber(contactNumber);
        }
        // Snapshot of this screen's identity, since any other chat screen overwrites the static
        // fields; onResume copies these values back.
        ownNumber = contactNumber;
        ownIsGroup = isGroup;
        ownGroupId = groupId;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        Display display2 = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size2 = new Point();
        display2.getSize(size2);
        screenHeight = size2.y;

        maxBubbleWidth = screenWidth - ImageUtils.dpToPx(150, this);
        showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
        showOptionsLayout.setVisibility(View.GONE);

        // Hidden until the emoticon, file or sound button opens a panel in it.
        findViewById(R.id.emo_pad_container).setVisibility(View.GONE);

        messageInput = (EditText) findViewById(R.id.message_out);
        messageInput.setOnEditorActionListener(new MessageEditorActionListener(this));
        // The text watcher is added only for one-to-one chats with file transfer enabled, matching
        // the button setup at the end of onCreate.
        if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroup) {
            messageInput.addTextChangedListener(new MessageTextWatcher(this));
        }

        messageList = (ListView) findViewById(R.id.message_list);

        // Focus goes to the list so the input does not take it, in line with the hidden keyboard.
        messageList.requestFocus();

        // Starts with no cursor; loader 0 supplies one through onLoadFinished and updateMessages.
        // The loader reads the static identity set above, so it must be started after that.
        messageAdapter = new MessageAdapter(null);

        messageList.setAdapter(messageAdapter);
        getSupportLoaderManager().initLoader(0, null, this);

        sendButton = (ImageButton) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new SendClickListener(this));

        emoPadContainer = (FrameLayout) findViewById(R.id.emo_pad_container);

        fileTransferButton = (ImageButton) findViewById(R.id.button_filetransfer);
        fileTransferButton.setOnClickListener(new FileTransferClickListener(this));

        emoticonButton = (ImageButton) findViewById(R.id.button_emoticon);
        emoticonButton.setOnClickListener(new EmoticonClickListener(this));

        soundButton = (ImageButton) findViewById(R.id.button_sound);
        soundButton.setOnClickListener(new SoundClickListener(this));

        stateIcon = (ImageView) findViewById(R.id.state);
        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.number);

        // Groups show no presence icon.
        if (isGroup) {
            stateIcon.setVisibility(View.GONE);
        }

        if (database.getOnlineStatus(contactNumber) == 1) {
            stateIcon.setImageResource(android.R.drawable.presence_online);
        } else {
            stateIcon.setImageResource(android.R.drawable.presence_offline);
        }

        if (!isGroup) {
            // An unknown contact shows the number as the title and the "unknown" string below it;
            // the name map stores the number itself.
            String name = ContactNameResolver.resolveName(this, contactNumber);
            if (name == null || name.equals("")) {
                nameView.setText(contactNumber);
                numberView.setText(R.string.unknown);
                displayNames.put(contactNumber, contactNumber);

            } else {
                nameView.setText(name);
                numberView.setText(contactNumber);
                displayNames.put(contactNumber, name);
            }
        } else {
            refreshMembers();
            // Until the "group_created" broadcast supplies an id, the input stays disabled and its
            // hint says to wait.
            if (groupId == null) {
                nameView.setText(groupName);
                messageInput.setEnabled(false);
                messageInput.setHint("Please wait...");
            } else {

                // An existing group's name is taken from the database, replacing the name from the
                // intent.
                groupName = ChatDatabase.getInstance(this).getGroupName(groupId);
                nameView.setText(groupName);
            }
        }

        // The presence status replaces the online/offline icon chosen above when it is 1 to 4; for
        // any other value the earlier icon stays.
        int presence = database.getPresenceStatus(contactNumber);

        if (presence == 1) {
            stateIcon.setImageResource(android.R.drawable.presence_online);
        } else if (presence == 4) {
            stateIcon.setImageResource(android.R.drawable.presence_offline);
        } else if (presence == 2) {
            stateIcon.setImageResource(android.R.drawable.presence_busy);
        } else if (presence == 3) {
            stateIcon.setImageResource(android.R.drawable.presence_away);
        }

        contactInfoBar = (LinearLayout) findViewById(R.id.contact_info_bar);
        contactInfoBar.setOnClickListener(new ContactInfoClickListener(this));
        menuButton = (ImageView) findViewById(R.id.imageViewMenu);
        menuButton.setOnClickListener(new MenuClickListener(this));

        optionsLayout = findViewById(R.id.include_options_layout);

        TextView addPeople = (TextView) findViewById(R.id.textViewAddPeople);
        TextView leaveChat = (TextView) findViewById(R.id.textViewLeaveChat);
        TextView removePeople = (TextView) findViewById(R.id.textViewRemovePeople);
        TextView changeGroupName = (TextView) findViewById(R.id.textViewChangeGroupName);

        // One-to-one chats keep only "add people"; choosing people there turns the chat into a new
        // group (request code 1001 in onActivityResult).
        if (!isGroup) {
            leaveChat.setVisibility(View.GONE);
            removePeople.setVisibility(View.GONE);
            changeGroupName.setVisibility(View.GONE);
        }

        if (groupId != null) {
            canEditGroup = ChatDatabase.getInstance(this).isGroupEditable(groupId) == 1;
            isGroupActive = ChatDatabase.getInstance(this).isGroupActive(groupId) == 1;
        }

        // An inactive group hides its menu and composing area; a "group_joined" broadcast for this
        // group shows them again.
        if (!isGroupActive) {
            menuButton.setVisibility(View.GONE);
            findViewById(R.id.message_sending_layout).setVisibility(View.GONE);

        }

        // Members can be removed only when the database marks the group editable.
        if (!canEditGroup) {
            removePeople.setVisibility(View.GONE);
        }

        optionsLayout = findViewById(R.id.include_options_layout);

        addPeople.setOnClickListener(new AddMembersClickListener(this));

        removePeople.setOnClickListener(new GroupMembersClickListener(this));

        leaveChat.setOnClickListener(new LeaveGroupClickListener(this));

        changeGroupName.setOnClickListener(new ShowOptionsClickListener(this));

        // Decoded once and reused in bindView as placeholders and generic icons.
        imagePlaceholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.placeholder_medium);
        videoPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.video_placeholder);
        fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_icon_big);
        audioIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file_icon);

        Display display1 = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size1 = new Point();
        display1.getSize(size1);
        // The thumbnail side is a quarter of the display width, e.g. 1080 px gives 270 px.
        thumbnailSize = size1.x / 4;

        messageList.setOnScrollListener(new ImageFetcherScrollListener(this));

        ImageCache.Params params = new ImageCache.Params(this, "thumbs");
        // Cache size in kilobytes, a tenth of the maximum heap. With a 256 MB heap, 0.1 *
        // 268435456 / 1024 = 26214.4, which rounds to 26214.
        params.cacheSize = Math.round(0.1f * Runtime.getRuntime().maxMemory() / 1024);

        imageLoader = new ImageFetcher(this, thumbnailSize, 0);
        imageLoader.setLoadingImage(imagePlaceholder);
        imageLoader.initCache(getSupportFragmentManager(), params);
        imageLoader.setImageFadeIn(true);

        // A forwarded message arrives as the "compose" extra and is placed in the input, ready to
        // send.
        if (getIntent().hasExtra("compose")) {
            composeText = getIntent().getStringExtra("compose");
            messageInput.setText(composeText);
        }

        // These are local broadcasts, so the receiver hears only broadcasts sent within this
        // process.
        IntentFilter receiverFilter = new IntentFilter("com.elvalio.itelmobiledialer.messageintent");
        receiverFilter.addAction("com.elvalio.dialer.dialpad_intent_filter");
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver,
                receiverFilter);
        // Announces that this screen is open, to the dialer service, which then publishes the
        // presence status.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The current balance text and registration state are shown at once; later changes arrive
        // through the receiver.
        handler.post(new InfoTextSetter(this, ITelMobileDialerGUI.balanceText));

        int imageId;
        if (SIPProvider.registered) {
            imageId = R.drawable.active;
        } else {
            imageId = R.drawable.inactive;
        }

        handler.post(new RegistrationIconSetter(this, imageId));

        avatarSize = DurationFormatter.dpToPx(30, this);

        // Waits 100 ms, then asks the dialer to create the group, passing the members joined by
        // ";" and the group name. For example, {"111", "222"} becomes "111;222". The answer
        // arrives as the "group_created" broadcast.
        if (createGroup) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("creategroup", new String[]{DurationFormatter.join(";", groupMembers), groupName});
                    LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(intent);
                }
            }, 100);
        }

        updatedImagePaths = new HashSet<>();


        // One-to-one chats with file transfer start without a send button; all other chats keep
        // only the send button and hide the file and sound buttons.
        if (SIPProvider.getStunInfo().FILE_TRANSFER && !isGroup) {
            sendButton.setVisibility(View.GONE);
            // A text composed in (a forwarded message) shows the send button, as a typed one does.
            new MessageTextWatcher(this).afterTextChanged(messageInput.getText());
        } else {
            fileTransferButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }
    }

    /**
     * Also called from onPrepareOptionsMenu, so the menu key opens or closes the same panel as the
     * menu button.
     */
    final void toggleOptions() {
        if (optionsLayout.getVisibility() == View.GONE) {
            optionsLayout.setVisibility(View.VISIBLE);
        } else {
            optionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the trimmed input. Empty text does nothing, and when the dialer is not registered the
     * text stays and a toast is shown. Text starting with "[file]:" is sent as a file path from
     * index 7, the length of that prefix: "[file]:/x/a.jpg" sends "/x/a.jpg". Other text goes to
     * the contact when groupId is null and to the group otherwise, and pendingSend makes the next
     * load scroll to the new message.
     */
    static void sendText(SendMessageActivity activity) {
        String inputString = activity.messageInput.getText().toString().trim();
        if (SIPProvider.registered) {
            if (!inputString.equals("")) {
                if (inputString.startsWith("[file]:")) {
                    activity.sendFile(inputString.substring(7));
                } else {
                    pendingSend = true;

                    if (groupId == null) {
                        activity.broadcastToDialer("outgoingmessage",
                                activity.database.normalizeNumber(contactNumber), inputString);
                    } else {
                        activity.broadcastToDialer("outgoinggroupmessage",
                                groupId, inputString);
                    }
                }

                activity.messageInput.setText("");
            }
        } else {
            Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the menu button and composing area visible, undoing the hiding done in onCreate for an
     * inactive group.
     */
    static void showSendingIndicator(SendMessageActivity activity) {
        activity.menuButton.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Pressing the button whose panel is open closes it. Any other press opens the container and
     * replaces its fragment with that button's pad (emoticons, file sharing or sound recording),
     * so switching buttons swaps the content.
     */
    static void toggleEmoPad(SendMessageActivity activity, View v) {
        if (activity.lastOptionViewId == v.getId()
                && activity.emoPadContainer.getVisibility() == View.VISIBLE) {
            activity.emoPadContainer.setVisibility(View.GONE);
        } else {

            activity.lastOptionViewId = v.getId();
            activity.emoPadContainer.setVisibility(View.VISIBLE);

            if (v.getId() == R.id.button_emoticon) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.emo_pad_container, new EmoticonPadFragment(), "emopadfragment");
                ft.commit();
            } else if (v.getId() == R.id.button_filetransfer) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.emo_pad_container, new MultimediaShareFragment(),
                        "filetransferfragment");
                ft.commit();
            } else if (v.getId() == R.id.button_sound) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.emo_pad_container, new SoundRecorderFragment(),
                        "soundrecorderfragment");
                ft.commit();
            }
        }
    }

    /**
     * Removes any earlier "dialog" fragment in the same transaction so only one members dialog
     * exists, and adds it to the back stack so back closes it. The dialog gets the numbers, the
     * group name and the static group id.
     */
    static void showMembersDialog(SendMessageActivity activity, String[] numbers) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        MembersDialog dialog = new MembersDialog();
        Bundle args = new Bundle();
        args.putStringArray("numbersArray", numbers);
        args.putString("groupname", activity.groupName);
        args.putString("groupid", groupId);
        dialog.setArguments(args);
        dialog.show(ft, "dialog");
    }

    /**
     * Broadcasts the new name and updates the title at once, without waiting for the dialer to
     * confirm.
     */
    static void changeGroupName(SendMessageActivity activity, String name) {
        activity.broadcastToDialer("changegroupname", groupId, name);
        activity.groupName = name;
        activity.nameView.setText(name);
    }

    /**
     * Creates an empty file in the public Pictures directory, named "JPEG_" plus a GMT timestamp
     * in the form yyyyMMdd_HHmmss, a unique part chosen by createTempFile, and ".jpg". The path is
     * kept in capturedMediaPath for request 101, which sends the file on success and deletes it on
     * cancel. mkdir creates only the last directory level.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeStamp = sdf.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        capturedMediaPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Addresses the file to the normalized contactNumber; the group id is not used here, and the
     * file and sound buttons are shown only in one-to-one chats.
     */
    private void sendFile(String path) {
        if (SIPProvider.registered) {
            broadcastToDialer("outgoingfile",
                    database.normalizeNumber(contactNumber), path);
        } else {
            Toast.makeText(SendMessageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every command to the dialer uses the same action, with the command as the extra key and its
     * two arguments as a string array.
     */
    private void broadcastToDialer(String key, String v1, String v2) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, new String[]{v1, v2});
        LocalBroadcastManager.getInstance(SendMessageActivity.this).sendBroadcast(intent);
    }

    /**
     * For each member, stores the contact name in displayNames, or the number when no name
     * resolves. The subtitle shows the count (three members give "3 participants"), and an empty
     * list hides the input.
     */
    private void refreshMembers() {
        String names = "";
        for (int i = 0; i < groupMembers.length; i++) {
            String name = ContactNameResolver.resolveName(this, groupMembers[i]);
            String separator;
            if (i < groupMembers.length - 1) {
                separator = ", ";
            } else {
                separator = "";
            }
            if (name != null && !name.equals("")) {
                names = names + name + separator;
                displayNames.put(groupMembers[i], name);
            } else {
                names = names + groupMembers[i] + separator;
                displayNames.put(groupMembers[i], groupMembers[i]);
            }
        }
        numberView.setText(groupMembers.length + " participants");
        if (groupMembers.length < 1) {
            messageInput.setVisibility(View.GONE);
        } else {
            messageInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One player shared by all audio rows. current is the item started last, so a new play can
     * stop it first, and the screen stays on during playback.
     */
    class AudioPlayer extends MediaPlayer {
        AudioMessage current = null;

        public AudioPlayer() {
            super();

            this.setScreenOnWhilePlaying(true);
            setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * Saves the position before pausing, so the next playAudio resumes there; reset returns
         * the player to idle so a new data source can be set. It also cancels the shared timer,
         * which an earlier playAudio created.
         */
        public void stopPlayback(AudioMessage item) {
            item.position = getCurrentPosition();
            item.showDuration(item.position);
            pause();
            reset();
            item.playing = false;
            item.pause();
            progressTimer.cancel();
        }

        /**
         * Stops any item still playing, then sets the source, prepares synchronously, seeks to the
         * saved position and starts. The timer runs for the remaining time and copies the player
         * position into the row each second: a 95000 ms clip resumed at 30000 ms runs 65000 ms,
         * about 65 ticks. I/O errors and positions too large for an int (intValueExact throws
         * ArithmeticException) are logged, and playback does not start.
         */
        public void playAudio(final AudioMessage item) {
            try {
                if (isPlaying()) {
                    stopPlayback(current);
                }
                this.current = item;
                setDataSource(item.path);
                setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the player is reset to idle, the saved position goes back
                        // to 0, and the row shows play with the full duration again.
                        reset();
                        item.position = 0;
                        item.showDuration(0);
                        item.pause();

                        item.showDuration(item.duration);
                    }
                });
                // These calls use the audioPlayer field; openFile calls playAudio on that same
                // instance.
                audioPlayer.prepare();
                BigDecimal d = new BigDecimal(item.position);
                final int startPosition = d.intValueExact();
                audioPlayer.seekTo(startPosition);
                audioPlayer.start();

                if (progressTimer != null) {
                    progressTimer.cancel();
                }

                progressTimer = new CountDownTimer(item.duration - startPosition, 1000) {
                    long elapsed = startPosition;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        elapsed += 1000;

                        item.position = getCurrentPosition();
                        item.showDuration(item.position);
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
                item.play();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArithmeticException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Playback state for one audio row: the duration from the file's metadata, the saved position
     * in milliseconds, the row's play icon, label and time views, and whether it is playing.
     */
    class AudioMessage {
        long duration, position;
        ImageView playIcon;
        TextView playText;
        String path;
        TextView durationView;
        boolean playing = false;

        public AudioMessage(String path) {
            duration = 0;
            position = 0;
            this.path = path;
            try {

                // An unreadable source, a missing duration or one that can't be parsed leaves
                // duration at 0.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();

                try {
                    mmr.setDataSource(path);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mmr.release();
                    return;
                }

                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d("Robin", "Duration before parsing - " + durationStr);


                mmr.release();

                this.duration = Long.parseLong(durationStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Switches the row to its pause icon and label; pause switches back and clears playing.
         */
        public void play() {
            playing = true;
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_pause));
            playText.setText(getResources().getString(R.string.pause_audio_im));
        }

        public void pause() {
            playing = false;
            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
            playText.setText(getResources().getString(R.string.play_audio_im));
        }

        /**
         * Shows millis as m:ss between padding and brackets. For 95000, seconds are (95000 %
         * 60000) / 1000 = 35 and minutes 1, giving "   (1:35)   ". Zero or negative values show
         * "0:00".
         */
        public void showDuration(long millis) {

            String timeString = "   (";

            if (millis <= 0) {
                timeString += "0:00";
            } else {
                int seconds = (int) (millis % 60000) / 1000;
                int minutes = (int) millis / 60000;
                String formatted = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
                Log.d("Robin", "Duration after parsing - " + formatted);
                timeString += formatted;
            }

            timeString += ")   ";
            durationView.setText(timeString);
        }

        /**
         * Binds the row's time view and shows the file's total length, read from the metadata
         * again in the same m:ss form; when the file can't be read or parsed it shows "00:00".
         */
        public void bindDurationView(TextView durationView) {
            this.durationView = durationView;

            String timeString = "   (";
            String durationStr = "00:00";

            try {

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                boolean sourceSet = true;

                try {
                    mmr.setDataSource(this.path);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mmr.release();
                    sourceSet = false;
                }

                if (sourceSet) {
                    String rawDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mmr.release();
                    Log.d("Robin", "Duration before parsing - " + rawDuration);
                    long millis = Long.parseLong(rawDuration);
                    int seconds = (int) (millis % 60000) / 1000;
                    int minutes = (int) millis / 60000;
                    String formatted = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
                    Log.d("Robin", "Duration after parsing - " + formatted);

                    durationStr = formatted;
                }
            } catch (Exception e) {
                // duration unavailable, the default is shown
            }

            timeString += durationStr;
            timeString += ")   ";
            durationView.setText(timeString);
        }
    }

    /**
     * Dialog for entering a group name, drawn without a title. Listeners must be set before its
     * view is created, because onCreateView attaches them only then. getGroupName returns null
     * before that, and "Group" for empty input.
     */
    public static class GroupNameDialog extends DialogFragment {

        private EditText groupNameInput;
        private Button cancelButton, okButton;
        private View.OnClickListener cancelListener, okListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_No_Border);
        }

        public String getGroupName() {
            if (groupNameInput != null) {
                if (groupNameInput.getText().toString().length() > 0) {
                    return groupNameInput.getText().toString();
                } else {
                    return "Group";
                }
            } else {
                return null;
            }
        }

        public GroupNameDialog setOnCancelListener(View.OnClickListener listener) {
            cancelListener = listener;
            return this;
        }

        public GroupNameDialog setOnOkListener(View.OnClickListener listener) {
            okListener = listener;
            return this;
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {

            View view = inflater.inflate(
                    R.layout.ims_send_message_change_groupname_dialog_layout, container, false);

            cancelButton = (Button) view.findViewById(R.id.buttonCancel);
            okButton = (Button) view.findViewById(R.id.buttonOK);
            groupNameInput = (EditText) view.findViewById(R.id.editTextGroupName);

            if (okListener != null) {
                okButton.setOnClickListener(okListener);
            }

            if (cancelListener != null) {
                cancelButton.setOnClickListener(cancelListener);
            }

            return view;
        }
    }

    /**
     * View references for one message row, built in newView and stored as the row's tag so
     * bindView skips the lookups.
     */
    static class MessageRowHolder {
        RelativeLayout heBubble, meBubble, multimediaMe, multimediaHe;
        LinearLayout timeHeader;
        ViewGroup audioContentMe, audioContentHe;
        TextView messageHe, timeMe, messageMe, systemMessageText;
        TextView timeHe, timeHeaderText, contactNameHe;
        TextView playPauseMe, playPauseHe, durationMessageMe, durationMessageHe;
        ImageView audioIconMe, audioIconHe;
        ImageView deliveryStatus, contactImageHe, contactImageMe;
    }

    /**
     * Binds message rows from the loader's cursor; updateMessages swaps the cursor in, and
     * automatic requery is off.
     */
    private class MessageAdapter extends CursorAdapter {
        /**
         * Day-level format used to compare neighbouring rows for date headers.
         */
        DateFormat df = new SimpleDateFormat("dd, MMM yyyy");

        /**
         * Avatar bitmaps keyed by number, plus "ownimage" for the user's own picture. A null value
         * records that no picture exists, which containsKey tells apart from a missing entry.
         */
        private HashMap<String, Bitmap> thumbnailCache;

        private Bitmap placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.pic_phonebook_no_image);

        /**
         * Image dimensions keyed by file path, at most 100 entries, so sizes are not read again on
         * each bind.
         */
        private LruCache<String, ImageSize> thumbnailLruCache = new LruCache<>(100);


        /**
         * The cursor argument is not used: the adapter starts empty with automatic requery off.
         */
        public MessageAdapter(Cursor c) {
            super(SendMessageActivity.this, null, false);
            thumbnailCache = new HashMap<>();
        }

        /**
         * Audio files toggle playback of the AudioMessage that bindView registered for the same
         * absolute path; nothing happens if none is registered. Other types open in an external
         * viewer through a FileProvider uri with read permission, and a file with no known type
         * gets a toast.
         */
        void openFile(File f) {
            String fileName = f.getName();
            String type = getMimeType(f);
            Log.d("Tmorel", "File Name " + fileName + " Type " + type);
            if (type != null) {
                if (type.contains("audio")) {
                    try {

                        String filePath = f.getAbsolutePath();
                        Log.i("robin", "filePath: " + filePath);
                        AudioMessage item = audioItems.get(filePath);

                        if (item != null) {
                            if (item.playing) {
                                audioPlayer.stopPlayback(item);
                            } else {
                                if (audioPlayer == null) {
                                    audioPlayer = new AudioPlayer();
                                }

                                audioPlayer.playAudio(item);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Robin", "Exception in opening audio file");
                    }

                } else {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);

                    intent.setDataAndType(FileProvider.getUriForFile(SendMessageActivity.this,
                            getPackageName() + ".fileprovider", f), type);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                }

            } else {
                Log.d("Tmorel", "Showing alert dialog: can not determine file type");
                Toast.makeText(getApplicationContext(), R.string.can_not_determine_file_type,
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Finds the type from the file's extension. The path becomes a file URL, its extension is
         * looked up in the platform MimeTypeMap, and an unknown extension or a failure returns
         * null.
         */
        private String getMimeType(File f) {

            String mimeType;

            try {
                URL u = f.toURI().toURL();
                String path = u.toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return mimeType;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                Log.e("MobileDialer", "Eexeption in determineFileMimeType");
            }

            return null;
        }


        /**
         * Uses the cached avatar unless forceUpdate is set. Otherwise it loads the profile picture
         * at avatar size and caches the result, storing null so later binds show the placeholder
         * without trying again.
         */
        private void loadThumbnail(String number, final MessageRowHolder holder, Context context, boolean forceUpdate) {

            if (thumbnailCache.containsKey(number) && !forceUpdate) {
                Bitmap image = thumbnailCache.get(number);

                if (image != null) {
                    holder.contactImageHe.setImageBitmap(image);
                } else {
                    holder.contactImageHe.setImageBitmap(placeholderBitmap);
                }
            } else {
                int width = avatarSize;
                int height = avatarSize;

                Bitmap image = ProfilePicManager.loadProfilePic(context, number, width, height);

                if (image == null) {
                    thumbnailCache.put(number, null);
                    holder.contactImageHe.setImageBitmap(placeholderBitmap);
                } else {
                    Log.d("MobileDialer", "bitmap he width " + image.getWidth() + " height " + image.getHeight());
                    thumbnailCache.put(number, image);
                    holder.contactImageHe.setImageBitmap(image);
                }
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Rows are recycled, so every view below is set or hidden on each bind to clear what a
            // previous message left.
            final MessageRowHolder holder = (MessageRowHolder) view.getTag();

            final String originalMessage = cursor.getString(cursor
                    .getColumnIndex("messagecontent"));
            final long id = cursor.getLong(cursor.getColumnIndex("_id"));
            final String number = cursor
                    .getString(cursor.getColumnIndex("number"));
            final Long date = cursor.getLong(cursor.getColumnIndex("date"));
            final short messageType = cursor.getShort(cursor
                    .getColumnIndex("messagetype"));

            int deliveryStatus = cursor
                    .getInt(cursor.getColumnIndex("deliverystatus"));
            final String messageContent;

            final String filePath;

            // Attachments are stored as "[file]:" followed by a path; such rows have no text, only
            // a file.
            if (originalMessage.startsWith("[file]:")) {
                messageContent = null;
                filePath = originalMessage.substring(7);
            } else {
                messageContent = originalMessage;
                filePath = null;
            }

            int pos = cursor.getPosition();

            String currentDate = df.format(cursor.getLong(cursor
                    .getColumnIndex("date")));

            String previousDate = "";
            // Moves to the previous row to read its day and then back again, since the rest of the
            // method reads the current row; on the first row the move fails and the header is
            // shown.
            if (cursor.moveToPosition(pos - 1)) {
                previousDate = df.format(cursor.getLong(cursor
                        .getColumnIndex("date")));
            }
            cursor.moveToPosition(pos);

            // A header appears above the first row and wherever the day differs from the row
            // before.
            boolean timeHeaderVisible = previousDate.equalsIgnoreCase("") ? true : !currentDate
                    .equalsIgnoreCase(previousDate);

            if (timeHeaderVisible) {
                String timeText = df.format(cursor.getLong(cursor
                        .getColumnIndex("date")));

                // The day string is compared with today's and with that of now minus 86400000 ms,
                // to show "today" or "yesterday".
                if (timeText.equals(df.format(new Date()))) {
                    timeText = getString(R.string.today);
                } else if (timeText.equals(df.format(new Date(System.currentTimeMillis()
                        - (24 * 60 * 60 * 1000))))) {
                    timeText = getString(R.string.yesterday);
                }

                holder.timeHeader.setVisibility(View.VISIBLE);
                holder.timeHeaderText.setText(timeText);
            } else {
                holder.timeHeader.setVisibility(View.GONE);
            }

            // Message types: 1 is incoming, shown in the left bubble with the sender's name; 0 is
            // outgoing, with a delivery icon; 2 is a system line with no bubble.
            if (messageType == 1) {
                holder.meBubble.setVisibility(View.GONE);
                holder.heBubble.setVisibility(View.VISIBLE);
                holder.systemMessageText.setVisibility(View.GONE);

                if (filePath == null) {
                    holder.messageHe.setText(Emoticons.applyEmoticons(context, messageContent));
                    holder.messageHe.setVisibility(View.VISIBLE);
                } else {
                    holder.messageHe.setVisibility(View.GONE);
                }

                holder.timeHe
                        .setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));


                // Resolved once per number and cached, with the number standing in when no contact
                // name exists.
                String name = displayNames.get(number);

                if (name == null) {
                    name = ContactNameResolver.resolveName(SendMessageActivity.this, number);

                    if (name == null || name.equals("")) {
                        displayNames.put(number, number);

                    } else {
                        displayNames.put(number, name);

                    }
                }

                holder.contactNameHe.setText(displayNames.get(number));

                // Places the popup relative to the bubble's screen rectangle and records the
                // message for the popup's actions; returning false leaves the long click
                // unconsumed.
                holder.heBubble.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        heRect = getViewRect(holder.heBubble);

                        if (heRect.top < minTop) {
                            heRect.top = minTop;
                        }
                        // x is the bubble's right edge plus xOffsetHe, e.g. 900 - 570 = 330 px at
                        // density 3; y is its top plus yOffset.
                        messageMenu.showAtLocation(holder.messageHe, Gravity.NO_GRAVITY,
                                heRect.right + xOffsetHe, heRect.top + yOffset);
                        selectedMessage = originalMessage;
                        selectedNumber = contactNumber;
                        selectedDate = date;
                        return false;
                    }
                });

                // Listeners are replaced on every bind, so each captures this row's path; a
                // missing file gives a toast.
                holder.multimediaHe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (filePath != null) {
                            File f = new File(filePath);
                            if (f.exists()) {
                                openFile(f);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
                holder.audioContentHe.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (filePath != null) {
                            File f = new File(filePath);
                            if (f.exists()) {
                                openFile(f);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
            } else if (messageType == 0) {
                holder.heBubble.setVisibility(View.GONE);
                holder.meBubble.setVisibility(View.VISIBLE);
                holder.systemMessageText.setVisibility(View.GONE);

                if (filePath == null) {
                    holder.messageMe.setText(Emoticons.applyEmoticons(context, messageContent));
                    holder.messageMe.setVisibility(View.VISIBLE);
                } else {
                    holder.messageMe.setVisibility(View.GONE);
                }

                holder.timeMe
                        .setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

                // Delivery codes: 404 failed, 200 delivered, 100 pending, -1 trying. Other codes
                // keep the icon the recycled row already had.
                if (deliveryStatus == 404) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_failed);
                } else if (deliveryStatus == 200) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_success);
                } else if (deliveryStatus == 100) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_pending);
                } else if (deliveryStatus == -1) {
                    holder.deliveryStatus.setImageResource(R.drawable.ims_sending_trying);
                }

                holder.meBubble.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        meRect = getViewRect(holder.meBubble);

                        if (meRect.top < minTop) {
                            meRect.top = minTop;
                        }

                        // Outgoing popups start at the bubble's left edge plus xOffsetMe.
                        messageMenu.showAtLocation(holder.messageMe, Gravity.NO_GRAVITY,
                                meRect.left + xOffsetMe, meRect.top + yOffset);
                        selectedMessage = originalMessage;
                        selectedNumber = contactNumber;
                        selectedDate = date;
                        return false;
                    }
                });

                holder.multimediaMe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (filePath != null) {
                            File f = new File(filePath);
                            if (f.exists()) {
                                openFile(f);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                holder.audioContentMe.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (filePath != null) {
                            File f = new File(filePath);
                            if (f.exists()) {
                                openFile(f);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });

            } else if (messageType == 2) {
                holder.meBubble.setVisibility(View.GONE);
                holder.heBubble.setVisibility(View.GONE);
                holder.systemMessageText.setVisibility(View.VISIBLE);

                holder.systemMessageText.setText(originalMessage);
            }

            if (filePath != null) {
                // Outgoing rows use the right container; incoming rows and any other type use the
                // left one.
                RelativeLayout multi = messageType == 0 ? holder.multimediaMe
                        : holder.multimediaHe;

                // Status 1000 draws a square loading animation instead of the file. Its side is
                // maxBubbleWidth / 2 - 2 * margin with a 30dp margin: for a 630 px bubble at
                // density 3, 315 - 180 = 135 px.
                if (deliveryStatus == 1000) {
                    multi.setVisibility(View.VISIBLE);
                    int margin = ImageUtils.dpToPx(30, SendMessageActivity.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            maxBubbleWidth / 2 - 2 * margin, maxBubbleWidth / 2 - 2 * margin);
                    params.setMargins(margin, margin, margin, margin);

                    ImageView image = new RecyclingImageView(SendMessageActivity.this);
                    image.setLayoutParams(params);

                    // Clearing first removes the image a recycled row held before.
                    multi.removeAllViews();
                    multi.addView(image);

                    DrawableRequestBuilder<Integer> request = Glide.with(SendMessageActivity.this).load(
                            R.drawable.loading_image).centerCrop();
                    request.crossFade();
                    request.into(image);
                } else {
                    File file = new File(filePath);

                    String type = getMimeType(file);

                    int mediaType; // 100 image, 101 video, 102 audio, 103 other file

                    // Chosen by a substring of the MIME type; a file with no type counts as a
                    // generic file.
                    if (type != null) {
                        if (type.contains("image")) {
                            mediaType = 100;
                        } else if (type.contains("video")) {
                            mediaType = 101;
                        } else if (type.contains("audio")) {
                            mediaType = 102;
                        } else {
                            mediaType = 103;
                        }
                    } else {
                        mediaType = 103;
                    }

                    if (mediaType == 100) {
                        boolean sizeReadable = file.exists();

                        multi.setVisibility(View.VISIBLE);

                        ImageView image = new RecyclingImageView(SendMessageActivity.this);
                        RelativeLayout.LayoutParams params;
                        float multiplier = 1;

                        // Scales the image to the bubble width keeping its ratio, then caps the
                        // height at half the screen. A 1260x2520 image with a 630 px bubble gives
                        // ratio 0.5 and height 1260; on a 1920 px screen this is capped to 960,
                        // ratio 960/2520 ≈ 0.381, width ceil(480.0) = 480. A downscaled image is
                        // loaded at 0.4 of that size.
                        if (sizeReadable) {
                            ImageSize size = thumbnailLruCache.get(filePath);

                            if (size == null) {
                                size = ImageUtils.readImageSize(filePath);

                                if (thumbnailLruCache.get(filePath) == null) {
                                    thumbnailLruCache.put(filePath, size);
                                }
                            }

                            float widthRatio = (float) maxBubbleWidth / (float) size.width;

                            int height = (int) Math.ceil(widthRatio * (float) size.height);
                            int width = maxBubbleWidth;
                            float heightRatio = 1;

                            if (height > (screenHeight / 2)) {
                                height = screenHeight / 2;
                                heightRatio = (float) height / (float) size.height;
                                width = (int) Math.ceil(heightRatio * (float) size.width);
                            }

                            if (widthRatio < 1 || heightRatio < 1) {
                                multiplier = 0.4f;
                            }

                            params = new RelativeLayout.LayoutParams(width, height);
                        } else {
                            // A missing file gets a square placeholder of thumbnailSize.
                            params = new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
                        }

                        image.setLayoutParams(params);
                        image.setScaleType(ImageView.ScaleType.FIT_XY);

                        multi.removeAllViews();
                        multi.addView(image);

                        // The load shows a 0.2-size preview first, cross-fades in the full result
                        // and shows the broken-file drawable on error.
                        if (sizeReadable) {
                            Log.d("MobileDialer", "Size multi " + multiplier);
                            DrawableTypeRequest<String> request = Glide.with(SendMessageActivity.this).load(
                                    filePath);
                            request.crossFade();
                            request.error(R.drawable.file_broken);
                            request.sizeMultiplier(multiplier);
                            request.thumbnail(0.2f);
                            request.into(image);
                        } else {
                            image.setImageBitmap(imagePlaceholder);
                        }
                    } else if (mediaType == 101) {
                        // Videos show a square, center-cropped frame with the play icon added
                        // after it, so the icon is drawn on top.
                        boolean sizeReadable = file.exists();

                        multi.setVisibility(View.VISIBLE);

                        ImageView image = new RecyclingImageView(SendMessageActivity.this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        image.setLayoutParams(params);

                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                thumbnailSize, thumbnailSize);

                        ImageView thumb = new ImageView(SendMessageActivity.this);
                        thumb.setLayoutParams(params2);
                        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        multi.removeAllViews();
                        multi.addView(thumb);
                        multi.addView(image);

                        image.setImageResource(R.drawable.av_play_over_video_holo_dark);

                        if (sizeReadable) {
                            DrawableTypeRequest<String> request = Glide.with(SendMessageActivity.this).load(
                                    filePath);
                            request.crossFade();
                            request.error(R.drawable.file_broken);
                            request.sizeMultiplier(0.6F);
                            request.into(thumb);
                        } else {
                            thumb.setImageBitmap(videoPlaceholder);
                        }
                    } else if (mediaType == 102) {
                        // Each bind makes a new AudioMessage tied to this row's icon, label and
                        // time view. It shows the audio layout for the row's direction instead of
                        // the media container and registers the message by path for openFile.
                        AudioMessage audioMessage = new AudioMessage(filePath);
                        if (messageType == 0) {
                            audioMessage.playIcon = holder.audioIconMe;
                            holder.audioIconMe.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
                            audioMessage.playText = holder.playPauseMe;
                            holder.playPauseMe.setText(R.string.play_audio_im);
                            audioMessage.bindDurationView(holder.durationMessageMe);
                            holder.audioContentMe.setVisibility(View.VISIBLE);
                            holder.multimediaMe.setVisibility(View.GONE);
                        } else {
                            audioMessage.playIcon = holder.audioIconHe;
                            holder.audioIconHe.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
                            audioMessage.playText = holder.playPauseHe;
                            holder.playPauseHe.setText(R.string.play_audio_im);
                            audioMessage.bindDurationView(holder.durationMessageHe);
                            holder.audioContentHe.setVisibility(View.VISIBLE);
                            holder.multimediaHe.setVisibility(View.GONE);
                        }

                        audioItems.put(filePath, audioMessage);

                    } else {
                        // Other files show the generic file icon.
                        multi.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);


                        ImageView thumb = new ImageView(SendMessageActivity.this);
                        thumb.setLayoutParams(params2);
                        thumb.setScaleType(ImageView.ScaleType.FIT_XY);

                        multi.removeAllViews();
                        multi.addView(thumb);

                        thumb.setImageBitmap(fileIcon);
                    }

                    // Non-audio attachments hide both audio layouts that a recycled row may show.
                    if (mediaType != 102) {
                        holder.audioContentHe.setVisibility(View.GONE);
                        holder.audioContentMe.setVisibility(View.GONE);
                    }
                }
            } else {
                // Text rows hide every attachment view.
                holder.multimediaMe.setVisibility(View.GONE);
                holder.multimediaHe.setVisibility(View.GONE);
                holder.audioContentHe.setVisibility(View.GONE);
                holder.audioContentMe.setVisibility(View.GONE);
            }

            // Binding the top row means the user reached the oldest loaded message. Unless all are
            // loaded, the page number rises and the loader restarts, asking for pageNumber * 50
            // rows; page 2 asks for 100.
            if (cursor.getPosition() == 0 && !allLoaded) {
                // Loading from database
                pageNumber++;
                loadingMore = true;
                getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
            }

            if (messageType == 1) {
                // An avatar flagged by the "image_updated" broadcast is reloaded once, and then
                // the flag is removed.
                if (updatedImagePaths.contains(number)) {
                    loadThumbnail(number, holder, context, true);
                    updatedImagePaths.remove(number);
                } else {
                    loadThumbnail(number, holder, context, false);
                }

            } else if (messageType == 0) {
                // The own avatar is cached under "ownimage". It comes from the saved profile
                // picture file, or otherwise from the contact photo, scaled to avatar size. A null
                // result is cached too, and the "image_updated" broadcast removes the key to force
                // a new attempt.
                if (thumbnailCache.containsKey("ownimage")) {
                    Bitmap image = thumbnailCache.get("ownimage");

                    if (image != null) {
                        holder.contactImageMe.setImageBitmap(image);
                    } else {
                        holder.contactImageMe.setImageBitmap(placeholderBitmap);
                    }
                } else {
                    int width = avatarSize;
                    int height = avatarSize;

                    Bitmap image = null;
                    Bitmap decoded;

                    File file = ProfilePicManager.getProfilePicFile(context, null);

                    if (file.exists()
                            && (decoded = ProfilePicManager.decodeSampledBitmap(file.getAbsolutePath(), width, height)) != null) {
                        image = ProfilePicManager.scaleBitmap(decoded, width, height);
                    } else {
                        Uri uri = ContactNameResolver.getPhotoUri(context);

                        if (uri == null) {
                            image = null;
                        } else {

                            Bitmap bitmap = null;

                            // The stream closes automatically; a failed open or decode leaves
                            // bitmap null.
                            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                                bitmap = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Bitmap scaled = ProfilePicManager.scaleBitmap(bitmap, width, height);
                            scaled = ProfilePicManager.scaleBitmap(scaled, width, height);

                            image = scaled;
                        }
                    }

                    if (image != null) {
                        Log.d("MobileDialer", "bitmap me width " + image.getWidth() + " height " + image.getHeight());
                        holder.contactImageMe.setImageBitmap(image);
                        thumbnailCache.put("ownimage", image);
                    } else {
                        holder.contactImageMe.setImageBitmap(placeholderBitmap);
                        thumbnailCache.put("ownimage", null);
                    }
                }
            }
        }

        /**
         * Inflates a row, looks up its views once into a holder and stores the holder as the tag;
         * both text views get LinkMovementMethod so links in messages can be tapped.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.ims_message_row, null);

            MessageRowHolder holder = new MessageRowHolder();

            holder.heBubble = (RelativeLayout) view.findViewById(R.id.he);
            holder.meBubble = (RelativeLayout) view.findViewById(R.id.me);
            holder.timeHeader = (LinearLayout) view.findViewById(R.id.time_header);
            holder.timeHeaderText = (TextView) view.findViewById(R.id.time_header_text);
            holder.messageHe = (TextView) view.findViewById(R.id.message_he);
            holder.messageHe.setMovementMethod(LinkMovementMethod.getInstance());
            holder.timeHe = (TextView) view.findViewById(R.id.time_he);
            holder.messageMe = (TextView) view.findViewById(R.id.message_me);
            holder.messageMe.setMovementMethod(LinkMovementMethod.getInstance());
            holder.timeMe = (TextView) view.findViewById(R.id.time_me);
            holder.deliveryStatus = (ImageView) view.findViewById(R.id.delivery_status);

            holder.contactImageMe = (ImageView) view.findViewById(R.id.contact_image_me);
            holder.contactImageHe = (ImageView) view.findViewById(R.id.contact_image_he);
            holder.systemMessageText = (TextView) view
                    .findViewById(R.id.system_message_text_view);
            holder.contactNameHe = (TextView) view.findViewById(R.id.contact_name_he);
            holder.multimediaMe = (RelativeLayout) view
                    .findViewById(R.id.message_multimedia_me);
            holder.multimediaHe = (RelativeLayout) view
                    .findViewById(R.id.message_multimedia_he);
            holder.audioContentMe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_me);
            holder.audioContentHe = (LinearLayout) view.findViewById(R.id.audio_file_content_layout_he);
            holder.audioIconMe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_me);
            holder.audioIconHe = (ImageView) view.findViewById(R.id.audio_play_pause_icon_he);
            holder.playPauseMe = (TextView) view.findViewById(R.id.play_pause_textview_me);
            holder.playPauseHe = (TextView) view.findViewById(R.id.play_pause_textview_he);
            holder.durationMessageMe = (TextView) view.findViewById(R.id.duration_and_message_textview_me);
            holder.durationMessageHe = (TextView) view.findViewById(R.id.duration_and_message_textview_he);
            view.setTag(holder);

            return view;
        }
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view or a failed lookup.
     * For example, location (40, 600) and size 500 x 120 give (40, 600, 540, 720).
     */
    public Rect getViewRect(View v) {
        int[] location = new int[2];
        Rect rect = null;

        if (v == null) {
            return null;
        }

        try {
            v.getLocationOnScreen(location);
        } catch (NullPointerException npe) {
            return null;
        }

        rect = new Rect();
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + v.getWidth();
        rect.bottom = rect.top + v.getHeight();
        return rect;
    }

    /**
     * Paging state: pageNumber counts pages of 50 rows, and cursorCount is set by the loader's
     * background query. previousCount and lastPageNumber belong to the previous result and show
     * when a larger page brought no new rows.
     */
    private int pageNumber = 1;
    int cursorCount = 0;
    private int previousCount = 0;
    private int lastPageNumber = 1;
    private boolean allLoaded = false;

    /**
     * Swaps the new cursor in, then decides how to scroll. With 120 messages, page 1 returns 50
     * rows and no scroll logic runs. Reaching the top loads page 2 with 100 rows, more than the
     * previous 0, so LoadMoreScrollRunnable runs; page 3 returns 120, still more. Page 4 returns
     * 120 again, so allLoaded is set and AllLoadedScrollRunnable runs. After a send,
     * SendScrollRunnable runs instead.
     */
    public void updateMessages(final Cursor data) {
        if (data != null) {
            messageAdapter.changeCursor(data);
            // Fewer than 50 rows means the whole history fits in the first page.
            if (cursorCount < 50) {
                displayedCount = cursorCount;
                allLoaded = true;
            } else {
                displayedCount = 50;
                allLoaded = false;
            }

            Log.d("Position", "" + displayedCount);

            if (loadingMore) {

                if (pendingSend) {
                    messageList.post(new SendScrollRunnable(this));

                    previousCount = data.getCount();
                } else if (pageNumber != lastPageNumber && cursorCount != previousCount) {
                    messageList.post(new LoadMoreScrollRunnable(this));

                    previousCount = data.getCount();
                } else if (pageNumber != lastPageNumber && cursorCount == previousCount) {
                    allLoaded = true;

                    messageList.post(new AllLoadedScrollRunnable(this));
                } else if (pageNumber == lastPageNumber && cursorCount == previousCount) {
                    allLoaded = true;
                }
            }

            // Cleared after every result, so a send affects only the next load.
            pendingSend = false;
            lastPageNumber = pageNumber;
        }
    }

    /**
     * Marks the screen as not in front and tells the image loader to stop pausing, to exit its
     * tasks early and to flush its cache.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isForeground = false;
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        toggleOptions();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores this screen's identity in the static fields before anything else runs, since
     * another chat screen may have changed them; loading and the group checks then use this
     * screen's values.
     */
    @Override
    protected void onResume() {
        isForeground = true;
        contactNumber = ownNumber;
        isGroup = ownIsGroup;
        groupId = ownGroupId;
        super.onResume();
        showOptionsLayout.setVisibility(View.GONE);
        imageLoader.setExitTasksEarly(false);
    }

    /**
     * Clears contactNumber only when no chat screen is in front, then releases the player, stops
     * the timer and closes the thumbnail cache.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        if (!isForeground) {
            contactNumber = "";
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        super.onDestroy();

        imageLoader.closeCache();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateMessages(data);
    }

    /**
     * Drops the cursor so the adapter no longer reads from it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        messageAdapter.changeCursor(null);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Records in a static flag that the user is leaving the app.
        AppForeground.userLeaving = true;
    }

    /**
     * The background query reads the static identity. A one-to-one chat, or a group without an id
     * yet, loads by contactNumber; otherwise it loads by groupId, limited to pageNumber * 50 rows.
     * The cursor is registered for notifications on ChatDatabase.MESSAGE_URI; a SQL error returns
     * null, which updateMessages ignores.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        @SuppressWarnings("rawtypes")
        AbstractCursorLoader loader = new AbstractCursorLoader(this) {
            @Override
            public Object loadInBackground() {
                Cursor cursor = null;

                try {
                    if (!isGroup || groupId == null) {
                        cursor = database.getMessages(contactNumber, pageNumber
                                * 50);
                    } else {
                        cursor = database.getGroupMessages(groupId, pageNumber
                                * 50);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    cursorCount = cursor.getCount();
                    setNotificationUri(cursor, ChatDatabase.MESSAGE_URI);
                }
                return cursor;
            }
        };

        return loader;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 1001 people to add, 1002 people to remove, 100 contact to forward to, 101
        // photo capture, 102 file chooser, 103 video capture, 104 gallery image.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {

                final ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");

                final String groupName = data.getStringExtra("groupname");

                // In a group, the new numbers go to the dialer joined by ";". In a one-to-one
                // chat, this screen closes and a new one starts for a group of the chosen numbers
                // plus the current contact, with create_group set; {"222"} and "111" give {"222",
                // "111"}.
                if (isGroup) {
                    broadcastToDialer("addgroupmember", groupId,
                            DurationFormatter.join(";",
                                    numbers.toArray(new String[numbers.size()])));
                } else {
                    finish();
                    numbers.add(contactNumber);

                    Log.d("MobileDialer", "Selected numbers " + numbers);

                    Intent intent = new Intent(this, SendMessageActivity.class);

                    intent.putExtra("selectednumbers",
                            numbers.toArray(new String[numbers.size()]));

                    intent.putExtra("groupname", groupName);
                    intent.putExtra("create_group", true);

                    startActivity(intent);
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                final ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");

                broadcastToDialer("removegroupmember", groupId,
                        DurationFormatter.join(";", numbers.toArray(new String[numbers.size()])));

            }
        } else if (requestCode == 100) {
            // Forwarding message
            if (resultCode == RESULT_OK) {

                ContactPicker contactPicker = ContactPicker.getInstance();

                // The contact's number keeps only its digits, so "+12 345-6" becomes "123456"; the
                // new screen gets the selected message as text to send.
                String number = contactPicker.getPhoneNumber(getApplicationContext(), data.getData());

                if (number != null) {
                    Intent intent = new Intent(this, SendMessageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    intent.putExtra("number", number.replaceAll("\\D", ""));
                    intent.putExtra("compose", selectedMessage);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (capturedMediaPath != null) {
                    // The media scanner is told about the photo so it appears in the gallery, and
                    // then the file is sent; with no recorded path only an error toast appears.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    try {
                        File f = new File(capturedMediaPath);
                        Uri contentUri = Uri.fromFile(f);
                        mediaScanIntent.setData(contentUri);
                        this.sendBroadcast(mediaScanIntent);
                    } catch (Exception e) {
                        Log.e("MobileDialer", "Eexption in adding Image or video to gallery");
                        e.printStackTrace();
                    }

                    Log.d("MobileDialer", "On activity result ok for image capture");
                    Log.d("MobileDialer", "Current photo path : " + capturedMediaPath);
                    sendFile(capturedMediaPath);
                } else {
                    Toast.makeText(SendMessageActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled,
                        Toast.LENGTH_SHORT).show();
                // Deletes the empty file that createImageFile made for the cancelled photo.
                if (capturedMediaPath != null) {
                    try {
                        File f = new File(capturedMediaPath);
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("MobileDialer", "Image capture canceled");
            }
        } else if (requestCode == 102) {

            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // The chosen uri is turned into a file path and sent; the path is also shown in a
                // toast.
                String filePath = FilePathUtils.getPath(SendMessageActivity.this, uri);

                sendFile(filePath);
                Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.file_selection_cancelled, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                Log.d("MobileDialer", "On activity result ok for Video capture");
                Uri videoUri = data.getData();
                String[] filePathColumn = {MediaStore.Video.Media.DATA};
                Cursor cursor = null;
                String videoPath;
                try {
                    // The video's file path is read from the DATA column of the returned uri, and
                    // the cursor is closed even when the lookup throws.
                    cursor = getContentResolver().query(videoUri, filePathColumn, null, null, null);
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    cursor.moveToFirst();
                    videoPath = cursor.getString(columnIndex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                capturedMediaPath = videoPath;
                Log.d("MobileDialer", "Current video path " + capturedMediaPath);
                sendFile(capturedMediaPath);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), R.string.video_capture_cancelled,
                        Toast.LENGTH_SHORT).show();
                if (capturedMediaPath != null) {
                    try {
                        File f = new File(capturedMediaPath);
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d("MobileDialer", "Video capture canceled");
            }
        } else if (requestCode == 104) {
            // Choosing image from phone storage
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                Log.d("MobileDialer", "Uri " + uri);

                String filePath = FilePathUtils.getPath(SendMessageActivity.this, uri);

                Log.d("MobileDialer", "File path " + filePath);

                // Empty paths and remote URLs are refused, since only local files can be sent.
                if (filePath == null || filePath.length() == 0 || filePath.startsWith("http://") || filePath.startsWith("https://")) { // file is not stored locally
                    Toast.makeText(SendMessageActivity.this, R.string.selected_file_is_not_locally_stored, Toast.LENGTH_LONG).show();
                } else {
                    sendFile(filePath);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(SendMessageActivity.this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        }

        // Runs after any request code: a result carrying "Return Action" set to
        // "PickFromMultipleContactsForText" opens a chat with the picked number and the selected
        // message as text.
        if (data == null) {
            return;
        }

        if (data.hasExtra("Return Action")
                && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForText")) {
            String number = data.getStringExtra("NumberPicked");
            Intent intent = new Intent(this, SendMessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            intent.putExtra("number", number.replaceAll("\\D", ""));
            intent.putExtra("compose", selectedMessage);
            startActivity(intent);
        }
    }

    /**
     * Back closes the emoticon container first, then the options panel, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.emo_pad_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.emo_pad_container).setVisibility(View.GONE);
        } else if (optionsLayout.getVisibility() == View.VISIBLE) {
            optionsLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDismiss() {
        // The contact pick starts only after the popup has closed, and only when
        // pendingContactPick was set; its result returns as request 100.
        if (pendingContactPick) {
            pendingContactPick = false;
            Intent intentPickContact = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            SendMessageActivity.this.startActivityForResult(intentPickContact, 100);
        }
    }

    @Override
    public void onOptionClicked(int id) {
        // Option ids: 0 photo, 1 video, 2 gallery image, 3 file chooser, 4 no action.
        if (id == 0) {
            // camera
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Runs only when a camera app exists. The photo goes to the file from createImageFile
            // through a FileProvider uri with write permission, and a failure to create the file
            // starts nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    Log.e("MobileDialer", e + "");
                }

                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(takePictureIntent, 101);

                }
            }
        } else if (id == 1) {
            // video
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                // The camera names its own video file, so a cancelled capture has none to delete.
                capturedMediaPath = null;
                startActivityForResult(takeVideoIntent, 103);
            }
        } else if (id == 4) {
            // audio share
        } else if (id == 3) {
            // file
            Intent intent = new Intent(this, FileChooserActivity.class);
            startActivityForResult(intent, 102);
        } else if (id == 2) {
            // gallery
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                startActivityForResult(pickPhoto, 104);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEmoticonPicked(int id) {
        // Appends the emoticon's code to the end of the input; id indexes Emoticons.list.
        Emoticon emoticon = Emoticons.list.get(id);
        messageInput.setTextKeepState(messageInput.getText() + emoticon.code);
    }

    @Override
    public void onRecordingFinished(String filePath) {
        // A null path is ignored; otherwise the panel closes and the recording is sent as a file.
        if (filePath != null) {
            Log.d("MobileDialer", "Audio file path " + filePath);
            emoPadContainer.setVisibility(View.GONE);
            sendFile(filePath);
        }
    }
}
