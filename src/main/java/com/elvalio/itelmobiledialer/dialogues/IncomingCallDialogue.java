/*
 * Shows an incoming-call prompt over the lock screen for the number passed in the launching
 * intent. Accepting opens the call screen and broadcasts an accept for that number. Pressing back,
 * tapping no, or leaving the screen before accepting broadcasts a reject. Both broadcasts go out
 * through LocalBroadcastManager on the dialer GUI action. A local stop broadcast can close the
 * prompt from elsewhere, and destroying the screen unregisters that receiver and re-enables the
 * keyguard.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.common.shared.AppUtils;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

public class IncomingCallDialogue extends Activity {
	
    	/**
    	 * Caller number read in onCreate; it is sent with both the accept and reject broadcasts
    	 * and is handed to the call screen.
    	 */
    	private String phoneNumber;
    	/**
    	 * Registered in onCreate and unregistered in onDestroy. Broadcasts on the same action
    	 * whose extras lack the stop_dialogue key are ignored, as are broadcasts with no extras at
    	 * all.
    	 */
    	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				if (bundle != null && bundle.containsKey("stop_dialogue")) {
					IncomingCallDialogue.this.finish();
				}
			}

		};
		/**
		 * Set only in onYes, so that a later onUserLeaveHint does not send a reject for a call
		 * that was already accepted.
		 */
		private boolean callAccepted= false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		    	
		// The window feature has to be requested before setContentView; the icon drawable is
		// attached later, once the content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);	    	
		setContentView(R.layout.dialogue_incoming);
		setTitle(R.string.app_name);
		
		TextView msg = (TextView) findViewById(R.id.msg);
		
	    Intent i = getIntent();
        
	    phoneNumber = i.getStringExtra("phonenumber");
	    
	    String contactName = ContactNameResolver.resolveName(this, phoneNumber);
		
	    // When no contact name is resolved, the raw number is shown instead; for example, an
	    // unknown caller appears as the prompt text followed by a space and the number.
	    if(contactName == null) {
	    	contactName = phoneNumber;
	    }
	    msg.setText(getString(R.string.incoming_call_from)+" " + contactName);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		
		// The receiver is registered before the window flags are added and stays active until
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		// These flags let the prompt appear over the lock screen, wake the display and keep it on
		// while the call is pending.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);	    			
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is removed here because it was registered in onCreate; a receiver left
		// registered would keep this finished activity referenced.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        
        // A new KeyguardLock is created just to call reenableKeyguard on it as the screen goes
        // away.
        KeyguardManager km = (KeyguardManager) getSystemService (KEYGUARD_SERVICE);	            
        KeyguardLock kl = km.newKeyguardLock ("MyApp");
        kl.reenableKeyguard();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and treated as a rejection; every other key returns false so normal
        // handling continues.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	onNo(null);
            	return true;
            default:
                return false; 
        }
    }
    

	public void onNo(View v)
	{
		// The reject broadcast carries the caller number; the screen then closes whether or not
		// anything is listening.
		Intent intent = AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent","rejectcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		finish();
	}
	
	protected void onPause() {
		super.onPause();		
	}
	
	protected void onResume() {
		super.onResume();				
	}
	

	protected void onUserLeaveHint () {
		
		super.onUserLeaveHint ();
		// Sets the shared foreground flag on every user-initiated leave, whether or not the call
		// was accepted.
		AppForeground.userLeaving = true;
		// Leaving an unanswered prompt counts as rejecting the call.
		if(!callAccepted)
			onNo(null);
	}
	
	public void onYes(View v)
	{	
		// The call screen is started first and is told, through its extras, that the call is
		// incoming and came from this prompt.
		Intent intent = new Intent(this,  CallFrameGUIActivity.class);
		
		intent.putExtra("from_dialer", "incoming");
		intent.putExtra("number", phoneNumber);
		intent.putExtra("fromDialogue", true);
		
		startActivity(intent);
		
		// The accept broadcast goes out on the same action as the reject, with acceptcall instead
		// of rejectcall.
		intent = AppUtils.intentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent","acceptcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	
		
		// The flag is set before finish so that no leave hint triggers a reject once the call is
		// accepted.
		callAccepted = true;
		finish();			
	}
	
	
}
