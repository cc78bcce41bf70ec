/*
 * Asks whether a dialled number should be called through this app. Yes brings the root screen to
 * the front and broadcasts a start-call request with the number reduced to its digits. No, or the
 * back key, clears DialerService.callAllowed and hands the number to the system call action as a
 * tel: URI. Both paths finish the prompt.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.common.shared.AppUtils;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends Activity 
{	
	private String phoneNumber;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);
		    	
		requestWindowFeature(Window.FEATURE_LEFT_ICON);	    	
		setContentView(R.layout.dialogue_outgoing);
		setTitle(R.string.app_name);
		
		TextView msg = (TextView) findViewById(R.id.msg);			
		
	    Intent i = getIntent();
        
	    // The number comes from the launching intent and is used by both choices; nothing here
	    // checks it for null.
	    phoneNumber = i.getStringExtra("phonenumber");	    
	    	    
	    // The two strings are joined with no separator, so any space between them has to be part
	    // of the first resource string.
	    msg.setText(String.format("%s%s",getString(R.string.do_you_want_to_call_using),getString(R.string.app_name)));
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
	}
		
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as choosing no, which places the call through the system; other keys fall
        // through to default handling.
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
		// The shared flag is cleared before the system call intent is started.
		DialerService.callAllowed = false;

		
		Intent intent = new Intent(Intent.ACTION_CALL);
		StringBuilder builder = AppUtils.newBuilder("tel:");
		String encodedNumber;
		try {
			// URLEncoder writes spaces as plus signs and turns a literal plus into %2B, so only
			// the spaces become %20. For example, "+1 555" encodes to "%2B1+555" and ends up as
			// "%2B1%20555".
			encodedNumber = URLEncoder.encode(phoneNumber.toString(), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			encodedNumber = null;	
		}
		intent.setData(Uri.parse(builder.append(encodedNumber).toString()));
			
		// ACTION_CALL places the call directly without a confirmation screen, which requires the
		// call-phone permission at runtime.
		startActivity(intent);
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
		AppForeground.userLeaving = true;
	}
	
	public void onYes(View v)
	{
		
		Intent rootIntent = new Intent(this, RootActivity.class);		
		// SINGLE_TOP reuses the root activity if it is already on top instead of creating another
		// instance.
		rootIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
		startActivity(rootIntent);


		// Every non-digit is stripped before the broadcast, so "+1 (555) 010" is sent as
		// "1555010", and the plus sign is lost.
		Intent intent = AppUtils.intentWithExtra("com.elvalio.dialer.dialpad_intent_filter","startcall",phoneNumber.replaceAll("\\D", ""));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();			
	}	
}
