/*
 * Changes the stored account password after the user types the old and new values. The old value
 * must match the password kept in the private MobileDialer preferences. On success, it saves the
 * new value, broadcasts a request to start registration and closes. On failure, it shows a toast
 * and clears both fields so the user can try again.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.inaani.R;

public class PasswordChangeDialogue extends Activity {
      
    private EditText oldPasswordField;
	private EditText newPasswordField;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {    	
		super.onCreate(savedInstanceState);		    	
		
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.dialogue_password_change);
		setTitle(R.string.change_password_title);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		oldPasswordField = (EditText) findViewById(R.id.old_password);
		newPasswordField = (EditText) findViewById(R.id.new_password);

	}
	
	public void onChangePassword(View v)
	{
		String oldPassword = oldPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
	
		// Starts as allowed and is switched off by either of the two checks below.
		boolean passwordChangeAllowed = true;
		// Either field left empty rejects the change before the stored password is read.
		if(oldPasswordField.getText().length() == 0  ||  newPasswordField.getText().length() == 0) {
			passwordChangeAllowed = false;					
		}
		else if(!getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("password", newPasswordField.getText().toString()).equals(oldPasswordField.getText().toString())) {
			// When no password is stored yet, the lookup defaults to the new field's text, so the
			// change passes only if old and new are typed the same. For example, with "abc"
			// stored, old "abc" and new "xyz" pass and "xyz" is saved.
			passwordChangeAllowed = false;					
		}
		
		if(passwordChangeAllowed)
		{
			// commit writes synchronously, so the new password is stored before the registration
			// broadcast goes out.
			getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("password", newPassword).commit();			
			
			synchronized (this) 
			{
				// The broadcast has only the start_registration key with an empty value; its
				// presence is what carries the request.
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("start_registration", "");
				
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
			
			finish();
		}
		else
		{
			// On rejection both fields are wiped, including a correct old password.
			Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
			oldPasswordField.setText("");
			newPasswordField.setText("");
		}
	}	
	
	public void onCancel(View v)
	{
		finish();		
	}//onCancel
	
}
