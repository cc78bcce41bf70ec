/*
 * Shows one contact's name, favourite star and phone numbers, and turns a tap into a local
 * broadcast for the dialer. onCreate reads the contact name and id from the launching intent,
 * wires the option buttons and fills the number list through ContactNameResolver. The star button
 * flips the contact's starred flag in the contacts provider and then redraws from the provider. A
 * tap on a number row or an option button strips non-digits from the selected number, broadcasts a
 * command with it, sets a result code and finishes. Row listeners and option buttons share the
 * selectedNumber field.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;
import data.chat.local.db.PhoneNumberItem;

import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements View.OnClickListener
{
	private ImageButton favouriteButton = null;
	private String contactName = null;
	private String contactId = null;
	private ListView numberList;
	private String selectedNumber = "";
	private LinearLayout optionsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showdetails);
		contactName = this.getIntent().getStringExtra("name");
		// The id arrives as a string extra and is passed unchanged to the favourite check, the
		// starred update and the phone number query.
		contactId = this.getIntent().getStringExtra("_id");

		optionsLayout = findViewById(R.id.show_options_layout);
		callButton = optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);

		// The options panel starts hidden. While it is showing, onBackPressed closes it instead of
		// leaving the activity.
		optionsLayout.setVisibility(View.GONE);

		LinearLayout show = findViewById(R.id.show_details);

		favouriteButton = findViewById(R.id.fav);

		favouriteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();

				// The current starred state is read from the provider on every click, so each
				// click toggles it: a contact that is not a favourite gets STARRED 1, and any
				// other contact gets 0.
				if(!ContactNameResolver.isFavourite(ShowDetailsActivity.this,contactId))
				{
					operation.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
							.withSelection(ContactsContract.Contacts._ID + "=?",new String[]{String.valueOf(contactId)})
							.withValue(ContactsContract.Contacts.STARRED, "1").build());

					Log.d("Favourite", "Adding");
				}
				else
				{
					operation.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
							.withSelection(ContactsContract.Contacts._ID + "=?",new String[]{String.valueOf(contactId)})
							.withValue(ContactsContract.Contacts.STARRED,"0").build());

					Log.d("Favourite", "Removing");
				}

				try
				{
					// A failed batch is only printed. The icon is redrawn from the provider
					// afterwards, so it keeps showing the state that was actually stored.
					getContentResolver().applyBatch(ContactsContract.AUTHORITY,operation);// apply the operation which was added above

					Log.d("Status","Successfull");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				updateFavouriteIcon();

			}
		});

		// Sets the star to match the stored state before the user touches it.
		updateFavouriteIcon();

		ArrayList<PhoneNumberItem> numbers= ContactNameResolver.getPhoneNumbers(this, contactId);
		TextView displayName = (TextView)findViewById(R.id.display_name);
		numberList = (ListView)findViewById(R.id.phoneno);

		displayName.setText(contactName);

		numberList.setAdapter(new NumberListAdapter(this, R.layout.number_row,numbers));
	}

	/**
	 * Queries the provider on every call instead of caching, so the icon reflects whatever the
	 * last applyBatch left.
	 */
	private void updateFavouriteIcon()
	{
		if(ContactNameResolver.isFavourite(this,contactId))
			favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		else
			favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_off);

	}


	/**
	 * Sends one extra named by the command, for example startcall mapped to the digits. Only
	 * receivers registered through LocalBroadcastManager for this action in the same process get
	 * it.
	 */
	private void sendDialerIntent(String command, String value)
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(command, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		if( optionsLayout.getVisibility() == View.VISIBLE ) {
			optionsLayout.setVisibility(View.GONE);
			numberList.setClickable(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each option button sends its own command with the stored number, sets its own result code
	 * for the caller and closes the activity.
	 */
	@Override
	public void onClick(View v) {

		// Keeps only digits, so "+1 (555) 010-9999" becomes "15550109999".
		selectedNumber = selectedNumber.replaceAll("\\D", "");
		switch(v.getId()) {
			case R.id.call_button:
				setResult(500);
				sendDialerIntent("startcall", selectedNumber);
				finish();
				Log.d("Call", selectedNumber);
				break;
			case R.id.sms_button:
				setResult(501);
				sendDialerIntent("startsms", selectedNumber);
				finish();
				Log.d("Call", selectedNumber);
				break;
			case R.id.ims_button:
				setResult(502);
				sendDialerIntent("startims", selectedNumber);
				finish();
				Log.d("Call", selectedNumber);
				break;
		}
	}

	/**
	 * Binds each PhoneNumberItem to a number_row view and reuses recycled rows through the
	 * NumberRowHolder stored as the view tag.
	 */
	private class NumberListAdapter extends ArrayAdapter<PhoneNumberItem>
	{

		public NumberListAdapter(Context context, int textViewResourceId,ArrayList<PhoneNumberItem> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NumberRowHolder holder;
			if( convertView == null ){
				convertView = getLayoutInflater().inflate(R.layout.number_row, parent, false);
				holder = new NumberRowHolder();
				holder.numberText = (TextView)convertView.findViewById(R.id.number);
				holder.typeText = (TextView)convertView.findViewById(R.id.type);
				convertView.setTag(holder);
			} else {
				holder = (NumberRowHolder)convertView.getTag();
			}

			// The raw number is kept on the holder so the row's click listener can read it back
			// from the tapped view's tag.
			holder.number = getItem(position).number;
			holder.numberText.setText(getItem(position).number);
			holder.typeText.setText(getItem(position).typeLabel);


			final int numberType= getItem(position).type;


			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NumberRowHolder numberRowHolder = (NumberRowHolder) v.getTag();
					// A tapped row sends shownumber with the digits-only number, sets result code
					// 500 and closes the activity.
					selectedNumber = numberRowHolder.number;
					selectedNumber = selectedNumber.replaceAll("\\D", "");
					setResult(500);
					sendDialerIntent("shownumber", selectedNumber);
					finish();
				}
			});

			return convertView;
		}

	}

	/**
	 * Caches a row's two text views and its raw number, so a recycled view needs no further
	 * findViewById lookups.
	 */
	static class NumberRowHolder
	{
		TextView numberText;
		TextView typeText;
		String number;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Sets the shared AppForeground.paused flag each time this activity pauses.
		AppForeground.paused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}


}
