/*
 * Shows the incoming video call screen: it reads the caller number and codec type from the
 * launching intent, fills in the contact name and picture, and wakes the screen over the lock
 * screen. Answering starts VideoCallFrameActivity with the same number and codec type, then
 * broadcasts "accept" to the dialer. Declining broadcasts "reject". The screen closes itself on a
 * "call_finish" broadcast, or on resume when SIPProvider.callState is READY. The broadcast
 * receiver and the proximity listener are registered in onCreate and removed in onDestroy, and a
 * covered proximity sensor blanks the content.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

public class IncomingVideoCallAcitivity extends Activity implements SensorEventListener {
	private String phoneNumber = "";
	private String codecType = "";
	private ImageView contactImage = null;
	private TextView nameView = null, numberView = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.incoming_call_layout);
		// Registered before the views are filled in, so a finish broadcast sent while the screen
		// is still loading is not lost.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		contactImage = (ImageView) findViewById(R.id.contact_image);
		nameView = (TextView) findViewById(R.id.nametview);
		numberView = (TextView) findViewById(R.id.numtview);

		// The launching intent must carry extras; getExtras() returns null without them, and this
		// line would then throw.
		phoneNumber = getIntent().getExtras().getString("number");
		codecType = getIntent().getExtras().getString("codec_type");

		numberView.setText(phoneNumber);

		String callerName = ContactNameResolver.resolveName(this, phoneNumber);
		
		// A number with no matching contact is shown under the app's "unknown" string instead of a
		// name.
		if(callerName==null){
			callerName = getString(R.string.unknown);
		}
		
		nameView.setText(callerName);
		Bitmap image = ContactNameResolver.getContactPhoto(this, phoneNumber);

		// If there is no photo bitmap, the view falls back to the image URI the resolver returns
		// for the number.
		if (image == null) {
			Uri imageLoc = ContactNameResolver.getContactImageUri(this, phoneNumber);
			contactImage.setImageURI(imageLoc);
		} else {
			contactImage.setImageBitmap(image);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);     // Dismiss the Keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The proximity sensor blanks the screen through onSensorChanged while it is covered.
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDestroy() {
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, not only the first, so returning to this screen after the
		// shared call state reached READY closes it at once.
		CallState callstate = SIPProvider.callState;
		if (callstate == CallState.READY) {
			finish();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Window rootWindow = getWindow();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// The first child of android.R.id.content is the root of the layout set in onCreate, so
		// hiding it blanks the whole screen.
		ViewGroup root = (ViewGroup) rootWindow.getDecorView().findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		// A proximity reading of 0 counts as covered: the window goes fullscreen and the content
		// is hidden. Any positive distance restores both.
		if (event.values[0] > 0) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			content.setVisibility(View.VISIBLE);
		} else {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			content.setVisibility(View.INVISIBLE);
		}
		// Changes to the copied attributes take effect only once they are set back on the window.
		rootWindow.setAttributes(layoutParams);
	}

	/**
	 * The call frame is started before the accept broadcast goes out and before this screen
	 * finishes, so the new screen is already launched when the dialer acts on "accept".
	 */
	public void videoCallAnsweredCallback(View view) {
		Intent callViewIntent = new Intent(this, VideoCallFrameActivity.class);
		callViewIntent.putExtra("number", phoneNumber);
		callViewIntent.putExtra("codec_type", codecType);
		startActivity(callViewIntent);

		Intent answerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		answerIntent.putExtra("from_call", "accept");
		LocalBroadcastManager.getInstance(this).sendBroadcast(answerIntent);
		finish();
	}

	public void videoCallDeclinedCallback(View view) {
		Intent rejectIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		rejectIntent.putExtra("from_call", "reject");
		LocalBroadcastManager.getInstance(this).sendBroadcast(rejectIntent);
		finish();
	}

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any non-null "call_finish" value closes the screen; the value itself is never read.
			if (intent.getStringExtra("call_finish") != null) {
				finish();
			}
		}
	};
}
