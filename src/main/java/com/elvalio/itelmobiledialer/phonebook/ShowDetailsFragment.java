/*
 * Fragment form of the contact details screen. It shows a contact's photo, name, favourite star
 * and numbers, and each number row offers call, SMS, IMS and video actions that go out as local
 * broadcasts. The contact comes from fragment arguments or a saved-state bundle in onCreateView,
 * or later through showContact, which swaps in another contact. Both paths read name and _id,
 * refresh the star, fill the list and load the photo. The static hasNoArguments and dataShown
 * flags record whether a contact was available at creation and whether showContact has run. Which
 * row buttons appear depends on SIP registration, the chat database and the STUN capability flags.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.video.VideoCallSupport;
import com.elvalio.mobiledialer.inaani.R;
import data.chat.local.db.ChatDatabase;
import data.chat.local.db.PhoneNumberItem;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener {
    private ImageButton favouriteButton = null;
    private ImageButton editButton = null;
    private String contactName = null;
    /**
     * Null until a contact is loaded. It is -1 when the bundle had no _id.
     */
    private Long contactId = null;
    private ListView numberList;
    /**
     * Holds a digits-only number. getView overwrites it for every row it binds, and a row tap
     * overwrites it again.
     */
    private String selectedNumber = "";
    private LinearLayout optionsLayout = null;
    private ImageButton callButton = null;
    private ImageButton smsButton = null;
    private ImageButton imsButton = null;
    private ImageView contactImage = null;
    private Bitmap photo = null;
    private View rootView;
    /**
     * The bundle of the contact being shown. onSaveInstanceState saves it under dataKey so a
     * recreated fragment can show the same contact.
     */
    private Bundle arguments;
    /**
     * Static, so all instances share it. It is true when onCreateView found neither arguments nor
     * a saved bundle.
     */
    public static boolean hasNoArguments = false;
    /**
     * Static, and set to true by showContact.
     */
    public static boolean dataShown = false;
    private TextView displayNameView;
    ParallaxScrollView scrollView;

    /**
     * The receiver reads the extras but does nothing with them yet; it is registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
        }
    };

    /**
     * Passes the id as a string, which is "null" when no contact is loaded. Any exception falls
     * back to the unstarred icon instead of propagating.
     */
    private void updateFavouriteState() {

        boolean isFavourite = false;
        try {
            isFavourite = ContactNameResolver.isFavourite(getActivity(), contactId+"");
        }catch (Exception e){
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
        }
        if (isFavourite) {
            favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        } else {
            favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
        }

    }

    /**
     * Same broadcast as the activity version: one extra named by the command, sent through
     * LocalBroadcastManager.
     */
    private void sendDialerIntent(String command, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(command, value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Looks up the contact's PHOTO_URI, opens and decodes that image, and stores the result in the
     * photo field. A negative id, a missing row, a null URI or an unopenable stream leaves the
     * photo null and the image view unchanged. Unboxing contactId needs it to be set, and both
     * callers set it by reading _id first.
     */
    private void loadContactPhoto() {

        Bitmap photo = null;
        Context context = getActivity();
        long contactid = contactId;

        if (contactid >= 0) {

            Uri photoUri = null;
            String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI};
            // The id is a long, so the selection is just _ID=<number>, for example _ID=42.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + "=" + contactid, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
                String imageuri = cursor.getString(col);
                if (imageuri != null) {
                    photoUri = Uri.parse(imageuri);
                }
            }
            // The cursor is closed whether or not a row was found, and before the photo stream is
            // opened.
            if (cursor != null) {
                cursor.close();
            }
            InputStream input = null;
            if (photoUri != null) {
                try {
                    input = new BufferedInputStream(context.getContentResolver().openInputStream(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // decodeStream returns null for data it cannot decode, which leaves the current image
            // in place.
            if (input != null) {
                photo = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.photo = photo;

        if (photo != null) {
            contactImage.setImageBitmap(photo);
        }

        // showContact can run when the scroll view has not been looked up yet, because
        // onCreateView finds it only when arguments exist.
        if (scrollView == null) {
            scrollView = rootView.findViewById(R.id.scrollView);
        }
        // The parallax image is attached even when no photo was found.
        scrollView.setParallaxImage(contactImage);
    }


    /**
     * Shows another contact in a view that already exists. onCreateView must have run first,
     * because this method uses displayNameView, numberList and rootView. Storing args in arguments
     * lets onSaveInstanceState keep the new contact across recreation.
     */
    public void showContact(Bundle args) {
        dataShown = true;
        arguments = args;
        contactName = args.getString("name");
        // A missing _id becomes -1, which loadContactPhoto treats as having no photo.
        contactId = args.getLong("_id", -1);

        updateFavouriteState();

        ArrayList<PhoneNumberItem> numbers = ContactNameResolver.getPhoneNumbers(getActivity(), contactId + "");

        displayNameView.setText(contactName);

        numberList.setAdapter(new NumberRowAdapter(getActivity(), R.layout.phonebook_number_row, numbers));

        loadContactPhoto();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.phonebook_show_details, container, false);

        // Fragment arguments take precedence. A bundle saved under dataKey is used only when there
        // are no arguments.
        Bundle args;
        if (getArguments() != null) {
            args = getArguments();
        } else if (savedInstanceState != null) {
            args = savedInstanceState.getBundle("dataKey");
        } else {
            args = null;
        }

        // With neither source, the view is built empty and waits for showContact.
        hasNoArguments = (args == null);

        if (!hasNoArguments) {
            arguments = args;
            contactName = args.getString("name");
            contactId = args.getLong("_id", -1);
        }

        Handler handler = new Handler(getActivity().getMainLooper());

        optionsLayout = rootView.findViewById(R.id.show_options_layout);
        callButton = optionsLayout.findViewById(R.id.call_button);
        callButton.setOnClickListener(this);
        smsButton = optionsLayout.findViewById(R.id.sms_button);
        smsButton.setOnClickListener(this);
        imsButton = optionsLayout.findViewById(R.id.ims_button);
        imsButton.setOnClickListener(this);

        optionsLayout.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        displayNameView = rootView.findViewById(R.id.display_name);
        numberList = rootView.findViewById(R.id.phoneno);
        favouriteButton = rootView.findViewById(R.id.fav);
        editButton = rootView.findViewById(R.id.edit);


        favouriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<ContentProviderOperation> operation = new ArrayList<>();

                // Each click reads the stored starred state and writes the opposite value. The
                // update matches the contact row by _ID.
                if (!ContactNameResolver.isFavourite(getActivity(), "" + contactId)) {
                    operation.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                            .withValue(ContactsContract.Contacts.STARRED, "1").build());

                    Log.d("Favourite", "Adding");
                } else {
                    operation.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
                            .withSelection(ContactsContract.Contacts._ID + "=?", new String[]{String.valueOf(contactId)})
                            .withValue(ContactsContract.Contacts.STARRED, "0").build());

                    Log.d("Favourite", "Removing");
                }

                try {
                    // An exception from applyBatch is only printed. updateFavouriteState then
                    // redraws from the provider, so the star shows the state that was actually
                    // stored.
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operation);// apply the operation which was added above

                    Log.d("Status", "Successfull");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateFavouriteState();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a contact is shown there is nothing to edit.
                if (contactId == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // Appends the numeric id to the contacts content URI and hands it to whatever
                // activity handles ACTION_EDIT.
                Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                intent.setData(lookupUri);
                startActivity(intent);
            }
        });

        contactImage = rootView.findViewById(R.id.contact_image);


        // Here the photo is loaded before the favourite state and the number list. showContact
        // runs the same steps in a different order.
        if (!hasNoArguments) {
            scrollView = rootView.findViewById(R.id.scrollView);
            loadContactPhoto();
        }

        if (!hasNoArguments) {
            updateFavouriteState();
            ArrayList<PhoneNumberItem> numbers = ContactNameResolver.getPhoneNumbers(getActivity(), contactId + "");
            displayNameView.setText(contactName);
            numberList.setAdapter(new NumberRowAdapter(getActivity(), R.layout.phonebook_number_row, numbers));
        }

        return rootView;

    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a shown contact is saved. onCreateView reads it back under the same key when no
        // arguments are set.
        if (arguments != null) {
            outState.putBundle("dataKey", arguments);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {

        // The option buttons send the stored number and then hide the options panel. The fragment
        // stays open.
        selectedNumber = selectedNumber.replaceAll("\\D", "");
        switch (v.getId()) {
            case R.id.call_button:
                this.sendDialerIntent("startcall", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
            case R.id.sms_button:
                this.sendDialerIntent("startsms", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
            case R.id.ims_button:
                this.sendDialerIntent("startims", selectedNumber);
                Log.d("Call", selectedNumber);
                break;
        }
        optionsLayout.setVisibility(View.GONE);
    }

    public void onCall(View view) {
    }

    public void onChat(View view) {
    }

    public void onSMS(View view) {
    }

    /**
     * Binds PhoneNumberItems to phonebook_number_row views and reuses recycled rows through the
     * NumberRowViews tag. On every bind it sets each button's visibility from the current
     * registration and capability state.
     */
    private class NumberRowAdapter extends ArrayAdapter<PhoneNumberItem> {

        public NumberRowAdapter(Context context, int textViewResourceId, ArrayList<PhoneNumberItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NumberRowViews holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.phonebook_number_row, parent, false);
                holder = new NumberRowViews();
                holder.numberText = convertView.findViewById(R.id.number);
                holder.typeText = convertView.findViewById(R.id.type);
                holder.callFreeIcon = convertView.findViewById(R.id.callfree);
                holder.smsButton = convertView.findViewById(R.id.sms_button);
                holder.imsButton = convertView.findViewById(R.id.ims_button);
                holder.videoCallButton = convertView.findViewById(R.id.video_call_button);
                holder.dividerOne = convertView.findViewById(R.id.divider_one);
                holder.dividerTwo = convertView.findViewById(R.id.divider_two);
                holder.dividerThree = convertView.findViewById(R.id.divider_three);
                convertView.setTag(holder);
            } else {
                holder = (NumberRowViews) convertView.getTag();
            }

            // The raw number is kept on the holder so the row click can read it back from the
            // tapped view's tag.
            holder.number = getItem(position).number;
            holder.numberText.setText(getItem(position).number);
            holder.typeText.setText(getItem(position).typeLabel);

            final int numberType = getItem(position).type;

            // A row gets the app icon and the IMS button when SIP is registered and the chat
            // database holds the number's digits-only form.
            if (SIPProvider.registered && ChatDatabase.getInstance(getActivity()).containsNumber(holder.number.replaceAll("\\D", ""))) {
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
                holder.imsButton.setVisibility(View.VISIBLE);
                holder.dividerTwo.setVisibility(View.VISIBLE);

                // Video is offered only on those rows, and only when video support is enabled and
                // the STUN info allows video.
                if (VideoCallSupport.enabled && SIPProvider.getStunInfo().VIDEO) {
                    holder.videoCallButton.setVisibility(View.VISIBLE);
                    holder.dividerThree.setVisibility(View.VISIBLE);
                } else {
                    holder.videoCallButton.setVisibility(View.GONE);
                    holder.dividerThree.setVisibility(View.GONE);
                }

            } else {
                // A recycled row may still show the IMS and video buttons of an app user, so they
                // are hidden here.
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
                holder.imsButton.setVisibility(View.GONE);
                holder.dividerTwo.setVisibility(View.GONE);
                holder.videoCallButton.setVisibility(View.GONE);
                holder.dividerThree.setVisibility(View.GONE);
            }

            // The SMS button follows registration and the operator's SMS flag.
            if( SIPProvider.registered && SIPProvider.getStunInfo().SMS ) {
            	holder.smsButton.setVisibility(View.VISIBLE);
                holder.dividerOne.setVisibility(View.VISIBLE);
            } else {
                holder.smsButton.setVisibility(View.GONE);
                holder.dividerOne.setVisibility(View.GONE);
            }

            // Keeps only digits, so "(555) 010-9999" gives "5550109999". The shared field then
            // holds the number of the row bound most recently.
            selectedNumber = holder.number.replaceAll("\\D", "");
            // each row's buttons act on that row's own number
            final String rowNumber = selectedNumber;


            // IMS and video pass the digits through the chat database's resolveNumber before
            // broadcasting. SMS sends the digits unchanged.
            holder.imsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowDetailsFragment.this.sendDialerIntent("startims",
                            ChatDatabase.getInstance(getActivity()).resolveNumber(rowNumber));
                }
            });

            holder.videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowDetailsFragment.this.sendDialerIntent("startvideocall",
                            ChatDatabase.getInstance(getActivity()).resolveNumber(rowNumber));
                }
            });

            holder.smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowDetailsFragment.this.sendDialerIntent("startsms", rowNumber);
                }
            });

            // A tap on the row itself starts a call with the resolved number. The number is read
            // from the tapped view's tag, not from the captured rowNumber.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NumberRowViews numberRowHolder = (NumberRowViews) v.getTag();
                    selectedNumber = numberRowHolder.number;
                    selectedNumber = selectedNumber.replaceAll("\\D", "");
                    ShowDetailsFragment.this.sendDialerIntent("startcall",
                            ChatDatabase.getInstance(getActivity()).resolveNumber(selectedNumber));
                }
            });

            return convertView;
        }

    }

    /**
     * Caches one row's views and raw number. getView resets the icon and every button and divider
     * visibility on each bind, so recycled rows carry no earlier state over.
     */
    static class NumberRowViews {
        TextView numberText;
        TextView typeText;
        ImageButton smsButton;
        ImageButton imsButton;
        ImageButton videoCallButton;
        View dividerOne;
        View dividerTwo;
        View dividerThree;
        ImageView callFreeIcon;
        String number;
    }

}
