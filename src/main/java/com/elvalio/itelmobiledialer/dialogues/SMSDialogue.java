/*
 * Prompts the user with a two-way SMS choice and reports the answer through a local dialpad
 * broadcast. Yes sends newsms and no sends smslog, each with an empty value, and then the screen
 * finishes. The back key just finishes, with no broadcast. A local stop broadcast can close the
 * screen, and destroying it unregisters that receiver and re-enables the keyguard.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.common.shared.AppUtils;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

public class SMSDialogue extends Activity
{	
	/**
	 * Finishes only when the broadcast extras contain stop_dialogue; broadcasts without extras or
	 * without that key are ignored.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey("stop_dialogue")) {
				SMSDialogue.this.finish();
			}
		}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		setContentView(R.layout.dialogue_sms);
		// Registered once the layout is set and removed in onDestroy, so the prompt listens for
		// stop requests for its whole lifetime.
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the receiver added in onCreate so the finished activity is no longer
		// referenced.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        
        // A fresh KeyguardLock is created only to re-enable the keyguard when this screen is
        // destroyed.
        KeyguardManager km = (KeyguardManager) getSystemService (KEYGUARD_SERVICE);	            
        KeyguardLock kl = km.newKeyguardLock ("MyApp");
        kl.reenableKeyguard();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Back closes the prompt without sending either the yes or the no broadcast.
            case KeyEvent.KEYCODE_BACK:
            	finish();
            	return true;
            default:
                return false; 
        }
    }

	public void onNo(View v)
	{
		// The broadcast carries smslog with an empty string; the screen closes right after it is
		// sent.
		Intent intent = AppUtils.intentWithExtra("com.elvalio.dialer.dialpad_intent_filter","smslog","");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);		
		finish();				
	}
	
	protected void onPause() {
		super.onPause();		
		// The shared flag is set on every pause, including the pause that comes from this screen
		// finishing itself.
		AppForeground.userLeaving = true;
	}//onPause
	
	protected void onResume() {
		super.onResume();	

	}
		
	public void onYes(View v)
	{
		// Same dialpad action as onNo, but the broadcast carries newsms instead of smslog.
		Intent intent = AppUtils.intentWithExtra("com.elvalio.dialer.dialpad_intent_filter","newsms","");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);	
		finish();				
	}
	
		
}
