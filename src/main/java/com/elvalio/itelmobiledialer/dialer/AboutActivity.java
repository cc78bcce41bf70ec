package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.itelmobiledialer.util.VersionInfo;
import com.elvalio.mobiledialer.inaani.R;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener {

    private BroadcastReceiver updateReceiver;
    private Handler handler;
    public AboutActivity() {

        // Built in the constructor so the receiver exists before onCreate registers it. A bundle
        // carrying both keys updates only the balance, and an intent without extras is ignored.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (bundle
                        .containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationImage(bundle
                            .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        };
    }

    /**
     * Writes the given text into the tvbalance view when run on the handler; a null text clears
     * the view.
     */
    private class BalanceUpdater implements Runnable {
        String bal;

        BalanceUpdater(String bal) {
            this.bal = bal;
        }

        @Override
        public void run() {
            TextView balance = (TextView) AboutActivity.this
                    .findViewById(R.id.tvbalance);
            // bal is already the display text ("Balance: 10.00 USD") that the service sends.
            balance.setText(bal == null ? "" : bal);
        }
    }

    public void setBalance(String bal) {
        // Posting rather than setting the text directly lets callers outside the main thread use
        // this, but handler is null until onCreate.
        handler.post(new BalanceUpdater(bal));
    }

    public void setRegistrationImage(boolean isregistered) {
        // Maps the registration flag to the active or inactive drawable, which
        // RegistrationStatusUpdater then applies as the image view's background.
        int resource = isregistered ? R.drawable.active : R.drawable.inactive;
        handler.post(new RegistrationStatusUpdater(this, resource));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebookpagelink_button:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link))));
                break;
            case R.id.twitterpagelink_button:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link))));
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        handler = new Handler();

        TextView versionNumberView = (TextView) findViewById(R.id.aboutAppVersion);
        // Fills the version_number format string with VersionInfo.versionName.
        versionNumberView.setText(getString(R.string.version_number, VersionInfo.versionName));
        TextView copyrightTextView = (TextView) findViewById(R.id.copyrightText);
        // The year comes from the device clock at creation time, not from a build value.
        copyrightTextView.setText(getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR)));

        ImageButton imageButton = (ImageButton) findViewById(R.id.facebookpagelink_button);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.twitterpagelink_button);
        imageButton.setOnClickListener(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // The receiver only hears later broadcasts, so the last balance text kept in
        // ITelMobileDialerGUI seeds the view now.
        String balance = ITelMobileDialerGUI.balanceText;
        handler.post(new BalanceUpdater(balance));

        // The same seeding applies to registration state, read from the static
        // SIPProvider.registered flag.
        int resource = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;
        handler.post(new RegistrationStatusUpdater(this, resource));

        // When the STUN info's VOIP flag is false, the status image is hidden but keeps its layout
        // space.
        if(!SIPProvider.getStunInfo().VOIP)
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onDestroy() {
        // Unregistered here to match the registration in onCreate, so the destroyed activity gets
        // no more updates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    public void onUpdate(View view) {
        // When an update is available, a "splash_intent" broadcast carrying a "check_for_update"
        // extra is sent; otherwise the user only sees the no-update toast.
        if (DurationFormatter.isUpdateAvailable()) {
            Intent i = new Intent("splash_intent");
            i.putExtra("check_for_update", "");

            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        } else {
            Toast.makeText(AboutActivity.this, R.string.no_update_available, Toast.LENGTH_LONG).show();
        }
    }

}
