/*
 * Builds the "More" page, a grid of feature buttons, and runs the action behind each button.
 * onCreate reads the server feature flags (StunInfo) once, adds a button for each enabled feature
 * and sizes the grid from the screen's shape and the number of buttons. MenuAdapter draws square
 * cells with that width. Each icon click reads the action code from the cell's holder and passes
 * it to handleMenuItem, which either broadcasts a command to the dialer, opens another screen or
 * shows a toast. The page expects to live inside RootActivity, because top-up and the back key
 * cast its parent to that type.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneySession;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.mobiledialer.inaani.R;
import app.util.common.shared.AppUtils;

import java.util.ArrayList;

public class MorePageActivity extends Activity {
	
	/**
	 * One grid entry. The label is read through the enclosing activity's getString, so entries can
	 * only be built once the activity has resources, as in onCreate. action is the code that
	 * handleMenuItem switches on.
	 */
	private class MoreMenuItem {
		private String label;
		private int iconRes; 
		private int action;

		public MoreMenuItem(int caption, int drawableRes, int action) {
			this.label = getString(caption);
			this.iconRes = drawableRes;
			this.action = action;
		}
	}
	
	/**
	 * Dispatches on the codes given to the items in onCreate; a code with no case does nothing.
	 * Most cases first require SIPProvider.registered and show the not-registered toast when it is
	 * false.
	 */
	static void handleMenuItem(final MorePageActivity activity, int action) {
		switch (action) {
			case 11: // voice mail
				if (SIPProvider.registered) {
					// Voice mail, IVR and support send the same kind of local broadcast on the
					// dialer GUI channel and differ only in the extra key; the value is empty.
					Intent intent = AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "callvoicemail", "");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				} else {
					Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
				}
				break;
			case 10: // about
				activity.startActivity(new Intent(activity, AboutActivity.class));
				break;
			case 900: // settings
				// Request code 900 is the value onActivityResult checks, so saving the settings
				// screen with OK starts registration again.
				activity.startActivityForResult(new Intent(activity, Options.class), 900);
				break;
			case 6: // IVR
				if (SIPProvider.registered) {
					Intent intent = AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "callivr", "");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				} else {
					Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
				}
				break;
			case 8: // support
				if (SIPProvider.registered) {
					Intent intent = AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "callsupport", "");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				} else {
					Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
				}
				break;
			case 1: // SMS
				// The feature flag is checked before registration, so when SMS is disabled the
				// "not available" message appears even while unregistered.
				if (activity.stunInfo.SMS) {
					if (!SIPProvider.registered) {
						Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
					} else {
						// The dialpad opens the SMS screen and sends its result to the service.
						LocalBroadcastManager.getInstance(activity).sendBroadcast(AppUtils.intentWithExtra("com.elvalio.dialer.dialpad_intent_filter", "newsms", ""));
					}
				} else {
					Toast.makeText(activity, R.string.sms_not_available, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2: // invite
				activity.startActivity(new Intent(activity, InviteFriendsActivity.class));
				break;
			case 7: // rates
				if (SIPProvider.registered) {
					Intent intent = new Intent(activity, RateActivity.class);
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
				}
				break;
			case 3: // top-up
				if (SIPProvider.registered) {
					if (activity.stunInfo.TOPUP) {
						((RootActivity) activity.getParent()).refreshService();
						Intent intent = new Intent(activity, TopUpLogReportActivity.class);
						activity.startActivity(intent);
					} else {
						Toast.makeText(activity, R.string.topup_not_available, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
				}
				break;
			case 4: // VAS
				Toast.makeText(activity, "VAS_ACTION", Toast.LENGTH_LONG).show();
				break;
			case 12: // mobile money
				SharedPreferences preferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
				// Starts the money session with the saved credentials and the server address and
				// port from StunInfo before the screen opens; missing preferences become empty
				// strings.
				MobileMoneySession.start(preferences.getString("username", ""), preferences.getString("password", ""), activity.stunInfo.moneyTransferIP.toString(), activity.stunInfo.moneyTransferPort);
				activity.startActivity(new Intent(activity, MoneyTransferActivity.class));
				break;
			case 5: // balance check
				if (SIPProvider.registered) {
					SharedPreferences preferences2 = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
					String url = null;
					String prefix = SIPProvider.loginUrlPrefix;
					// "Login.do" is appended straight onto the prefix, so the prefix has to end
					// with its own path separator. The resulting URL is handed to whatever app
					// handles ACTION_VIEW.
					url = prefix + "Login.do?username=" + preferences2.getString("username", "")
					+ "&password=" + preferences2.getString("password", "");
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}
    /**
     * A snapshot taken in onCreate. Both the button list and handleMenuItem read it, so a flag
     * that changes later only takes effect when the activity is recreated.
     */
    private StunInfo stunInfo;
    /**
     * Set in onCreate before the adapter is attached; getView uses it for both the width and the
     * height of each cell.
     */
    private int columnWidth;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepage_layout);
		
		stunInfo = SIPProvider.getStunInfo();
		
		ArrayList<MoreMenuItem> items = new ArrayList<MoreMenuItem>();
		
		// The order in which items are added is the order of the grid. Invite and About are always
		// present, so the grid has at least two entries.
		if (stunInfo.SMS) {
			items.add(new MoreMenuItem(R.string.menu_sms, R.drawable.send_sms, 1));
		}
		
		items.add(new MoreMenuItem(R.string.menu_invite, R.drawable.send_invite, 2));
		
		if (stunInfo.TOPUP) {
			items.add(new MoreMenuItem(R.string.menu_topup, R.drawable.topup, 3));
		}
		
		if (stunInfo.VAS) {
			items.add(new MoreMenuItem(R.string.menu_vas, R.drawable.vas, 4));
		}
		
		// An extension only produces a button when its array has more than one element; null or
		// one element hides it.
		if (stunInfo.IVR_EXTENSION != null && stunInfo.IVR_EXTENSION.length > 1) {
			items.add(new MoreMenuItem(R.string.menu_ivr, R.drawable.ivr, 6));
		}
		
		if (stunInfo.SUPPORT_EXTENSION != null && stunInfo.SUPPORT_EXTENSION.length > 1) {
			items.add(new MoreMenuItem(R.string.menu_support, R.drawable.support, 8));
		}
		
		if (stunInfo.VOICE_MAIL_EXTENSION != null && stunInfo.VOICE_MAIL_EXTENSION.length > 1) {
			stunInfo.VOICE_MAIL_EXTENSION.toString();
			items.add(new MoreMenuItem(R.string.menu_voice_mail, R.drawable.voicemail, 11));
		}
		
		if (stunInfo.RATE) {
			items.add(new MoreMenuItem(R.string.menu_rates, R.drawable.rates, 7));
		}
		
		if (stunInfo.IM) {
			items.add(new MoreMenuItem(R.string.menu_settings, R.drawable.settings, 900));
		}
		
		// This reads StunInfo again instead of using the field. A port of zero hides mobile money.
		if (SIPProvider.getStunInfo().moneyTransferPort != 0) {
			items.add(new MoreMenuItem(R.string.menu_mobile_money, R.drawable.mobile_money, 12));
		}
		
		items.add(new MoreMenuItem(R.string.menu_about, R.drawable.about, 10));
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		final float scaleFactor = this.getResources().getDisplayMetrics().density;
		// 55 dp is kept back from the height before the short and long sides are compared.
		// Example: 1080x1920 at density 3 gives effectiveHeight 1755, min 1080, max 1755, margin
		// 60.
		int effectiveHeight = height - (int) (55 * scaleFactor);
		float min = width > effectiveHeight ? effectiveHeight : width;
		float max = width < effectiveHeight ? effectiveHeight : width;
		int margin = (int) (20 * scaleFactor);
		GridView gridView = (GridView) findViewById(R.id.more_menu_list);
		// With the example above: 4 items give 2 columns of 1080/2-60 = 480. In portrait (min ==
		// width), 5 or 6 items stay at 2 columns of 480. In landscape, 1920x1080 gives
		// effectiveHeight 915 and 3 columns of 1920/3-60 = 580. onCreate can add at most eleven
		// items, so one of these branches always matches.
		if(items.size() <= 4) {
			columnWidth = (int)(min/2 - margin);
			gridView.setNumColumns(2);
			gridView.setColumnWidth(columnWidth);
		} else if(items.size() > 4 && items.size() <= 6) {
			if (min == width) {
				columnWidth = (int)(min/2 - margin);
				gridView.setNumColumns(2);
				gridView.setColumnWidth(columnWidth);		
			} else {
				columnWidth = (int)(max/3 - margin);
				gridView.setNumColumns(3);
				gridView.setColumnWidth(columnWidth);	
			}
		} else if (items.size() > 6 && items.size() <= 9) {
			columnWidth = (int)(min/3 - margin);
			gridView.setNumColumns(3);
			gridView.setColumnWidth(columnWidth);
		} else if (items.size() > 9 && items.size() <= 12) {
			if (min == width) {
				columnWidth = (int)(min/3 - margin);
				gridView.setNumColumns(3);
				gridView.setColumnWidth(columnWidth);		
			} else {
				columnWidth = (int)(max/4 - margin);
				gridView.setNumColumns(4);
				gridView.setColumnWidth(columnWidth);	
			}
		}
		
		// No spacing between cells, because the size already subtracts the margin.
		gridView.setVerticalSpacing(0);
		gridView.setHorizontalSpacing(0);
		MenuAdapter adapter = new MenuAdapter(items);
		gridView.setAdapter(adapter);
	}

	/**
	 * Serves the fixed item list; the position doubles as the item id.
	 */
	private class MenuAdapter extends BaseAdapter {
		private ArrayList<MoreMenuItem> items;

		public MenuAdapter(ArrayList<MoreMenuItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Cached with setTag on the cell root. The click handler later looks it up through the
		 * icon's parent.
		 */
		private class MenuItemViewHolder {
			TextView labelView;
			ImageView iconView;
			int action;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MenuItemViewHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.morepage_item_layout, null);
				// Cells are square, columnWidth on each side.
				view.setLayoutParams(new GridView.LayoutParams(columnWidth, columnWidth));
				
				holder = new MenuItemViewHolder();
				holder.labelView = (TextView) view.findViewById(R.id.menu_icon_text);
				holder.iconView = (ImageView) view.findViewById(R.id.menu_icon);
								
				// The icon gets columnWidth minus half of it, rounded down. For 481 that is
				// 481-240 = 241, so on odd widths the icon takes the larger half.
				int height = (int)(columnWidth - columnWidth/2);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
				holder.iconView.setLayoutParams(params);
				
				view.setTag(holder);
			} else {
				holder = (MenuItemViewHolder) view.getTag();
			}
			
			holder.iconView.setImageResource(items.get(position).iconRes);
			holder.labelView.setText(items.get(position).label);
			// Every bind, a recycled view gets the action of its current position, so a click
			// always acts on the item now shown.
			holder.action = items.get(position).action;
			
			// The listener goes back to the holder through the icon's parent instead of capturing
			// it. This requires the icon's direct parent to be the LinearLayout root that carries
			// the tag.
			holder.iconView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					LinearLayout linearLayout = (LinearLayout) v.getParent();
					MenuItemViewHolder holder2 = (MenuItemViewHolder) linearLayout.getTag();
					handleMenuItem(MorePageActivity.this, holder2.action);
				}
			});
			
			return view;
		}
	}

	/**
	 * Credentials saved in Options are registered with, as RootActivity does for its own request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a settings screen closed with OK triggers registration; cancelling changes nothing.
		if (requestCode == 900 && resultCode == RESULT_OK) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "start_registration", ""));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				((RootActivity) getParent()).selectDialpadTab();
				return true;
			}
		}
		return false;
	}
}
