/*
 * In-call screen for a voice call. It shows the number, status and timer, swaps accept/decline for
 * an end-call button once connected, and offers mute, speaker and Bluetooth toggles plus a DTMF
 * pad in a sliding drawer. It talks to the dialer only through local broadcasts. It listens on
 * "com.elvalio.dialer.broadcastfromdialer" for duration, status and finish messages, and sends
 * commands on "com.elvalio.itelmobiledialer.dialerguiintent" as an extra keyed "from_call" or
 * "send_dtmf". The activity finishes itself only through finishAfterDelay, which posts a 200 ms
 * delayed finish on its handler. onCreate sets up the receiver, proximity sensor, wake lock and
 * lock-screen flags, and onDestroy tears the first three down.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.mobiledialer.inaani.R;

public class CallFrameGUIActivity extends Activity implements SensorEventListener {

    /**
     * Stays null if creating it throws; every use checks for null first.
     */
    PowerManager.WakeLock wakeLock;
    private Handler handler;
    private TextView timerText, numberText, statusText, enteredNumberText;

    private LinearLayout endCallButtonSpace;
    private LinearLayout acceptDeclineButtonSpace;

    private ToggleButton muteButton;
    private ToggleButton soundButton;
    private ToggleButton bluetoothButton;
    private ToggleButton speakerButton;
    private LinearLayout muteButtonBack;
    private LinearLayout bluetoothButtonBack;
    private LinearLayout speakerButtonBack;
    private LinearLayout soundButtonBack;
    public static volatile boolean visible = false;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private MultiDirectionSlidingDrawer dialpadDrawer;
    ImageView handleView;
    /**
     * Extras are tried in order and the first present one wins. For example, an intent with both
     * display_duration "00:12" and display_status updates only the timer.
     */
    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String str;

            str = intent.getStringExtra("display_duration");
            if (str != null) {
                timerText.setText(str);
                return;
            }

            str = intent.getStringExtra("display_status");
            if (str != null) {

                statusText.setText(str);
                // "Connected" is matched ignoring case, but "Call End" only in that exact
                // spelling; other statuses only change the text.
                if (str.equalsIgnoreCase("Connected")) showEndCallButton();
                else if (str.equals("Call End")) finishAfterDelay(CallFrameGUIActivity.this);
                return;
            }

            str = intent.getStringExtra("call_finish");
            if (str != null) {
                // Any non-null call_finish value closes the screen, whatever its content.
                finishAfterDelay(CallFrameGUIActivity.this);
            }
        }
    };


    /**
     * Finishes the activity; posted 200 ms after the call ends.
     */
    private class DelayedFinish implements Runnable {

        @Override
        public void run() {
            finish();
        }
    }

    /**
     * Static helper taking the activity explicitly; it needs onCreate to have created the handler,
     * and each call posts its own finish.
     */
    static void finishAfterDelay(CallFrameGUIActivity outer) {
        Runnable finishRunnable = outer.new DelayedFinish();
        outer.handler.postDelayed(finishRunnable, 200);
    }

    private class DrawerCloseListener implements MultiDirectionSlidingDrawer.OnDrawerCloseListener {

        @Override
        public void onDrawerClosed() {

            // Closing the dial pad shows accept/decline again, unless the call is already
            // connected (end-call shown).
            if (endCallButtonSpace.getVisibility() != View.VISIBLE)
                CallFrameGUIActivity.this.acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
            // The handle shows a swipe-up arrow while the drawer is closed and a swipe-down arrow
            // while it is open.
            handleView.setImageResource(R.drawable.contact_picker_swipe_up);

        }


    }

    private class DrawerOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {

        @Override
        public void onDrawerOpened() {
            handleView.setImageResource(R.drawable.contact_picker_swipe_down);
        }

    }

    /**
     * Each toggle listener forwards the new checked state to the matching static setter, which
     * shows a toast and sends the command.
     */
    private class MuteToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setMute(CallFrameGUIActivity.this, isChecked);
        }
    }

    private class SoundToggleListener implements CompoundButton.OnCheckedChangeListener {


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setSound(CallFrameGUIActivity.this, isChecked);
        }
    }

    private class BluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setBluetooth(CallFrameGUIActivity.this, isChecked);
        }
    }

    private class SpeakerToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setSpeaker(CallFrameGUIActivity.this, isChecked);
        }
    }

    /**
     * Checked sends start_mute and unchecked sends stop_mute, so the dialer's mute follows the
     * button state.
     */
    static void setMute(CallFrameGUIActivity callFrameGUIActivity, boolean isChecked) {
        if (isChecked) {
            Toast.makeText(callFrameGUIActivity, "mute on", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "start_mute");
        } else {
            Toast.makeText(callFrameGUIActivity, "mute off", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "stop_mute");
        }
    }

    static void setBluetooth(CallFrameGUIActivity callFrameGUIActivity, boolean isChecked) {
        if (isChecked) {
            Toast.makeText(callFrameGUIActivity, "bluetooth on", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "start_bluetooth");
        } else {
            Toast.makeText(callFrameGUIActivity, "bluetooth off", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "stop_bluetooth");
        }
    }

    static void setSpeaker(CallFrameGUIActivity callFrameGUIActivity, boolean isChecked) {
        if (isChecked) {
            Toast.makeText(callFrameGUIActivity, "speaker on", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "start_speaker");
        } else {
            Toast.makeText(callFrameGUIActivity, "speaker off", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "stop_speaker");
        }
    }

    /**
     * Sends the speaker commands: checked shows "sound off" and sends start_speaker, unchecked
     * shows "sound on" and sends stop_speaker. The sound button is hidden in onCreate.
     */
    static void setSound(CallFrameGUIActivity callFrameGUIActivity, boolean isChecked) {

        if (isChecked) {
            Toast.makeText(callFrameGUIActivity, "sound off", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "start_speaker");
        } else {
            Toast.makeText(callFrameGUIActivity, "sound on", 3000).show();
            callFrameGUIActivity.sendCallAction("from_call", "stop_speaker");
        }
    }


    /**
     * INVISIBLE keeps the accept/decline area's space, so the layout does not shift; both views
     * are looked up by id each time.
     */
    private void showEndCallButton() {
        findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
        findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
    }

    /**
     * Used by decline, end call and the hardware end-call key. The screen closes 200 ms later
     * without waiting for any reply from the dialer.
     */
    private void rejectCall() {
        sendCallAction("from_call", "reject");
        finishAfterDelay(this);
    }

    /**
     * The sender string becomes the extra key and the action its value; for example ("send_dtmf",
     * "8") gives an intent with extra send_dtmf = "8".
     */
    private void sendCallAction(String sender, String action) {
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(sender, action);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Dispatches on view id. Each pad key sends one DTMF character and appends it to
     * enteredNumberText, so the field shows every tone sent during this screen's life.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.accept_button:
                // Accept only sends the command; the end-call button appears later, when the
                // dialer reports "Connected".
                sendCallAction("from_call", "accept");
                break;
            case R.id.decline_button:
                rejectCall();
                break;
            case R.id.endcall_button:
                rejectCall();
                break;

            case R.id.cp_eight:
                sendCallAction("send_dtmf", "8");
                enteredNumberText.setText(enteredNumberText.getText().toString() + "8");
                break;
            case R.id.cp_five:
                sendCallAction("send_dtmf", "5");
                enteredNumberText.setText(enteredNumberText.getText().toString() + "5");
                break;
            case R.id.cp_four:
                sendCallAction(
                        "send_dtmf",
                        "4"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "4"
                );
                break;

            case R.id.cp_hash:
                sendCallAction(
                        "send_dtmf",
                        "#"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "#"
                );
                break;
            case R.id.cp_nine:
                sendCallAction(
                        "send_dtmf",
                        "9"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "9"
                );
                break;
            case R.id.cp_one:
                sendCallAction(
                        "send_dtmf",
                        "1"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "1"
                );
                break;
            case R.id.cp_seven:
                sendCallAction(
                        "send_dtmf",
                        "7"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "7"
                );
                break;
            case R.id.cp_six:
                sendCallAction(
                        "send_dtmf",
                        "6"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "6"
                );
                break;
            case R.id.cp_star:
                sendCallAction(
                        "send_dtmf",
                        "*"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "*"
                );
                break;
            case R.id.cp_three:
                sendCallAction(
                        "send_dtmf",
                        "3"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "3"
                );
                break;
            case R.id.cp_two:
                sendCallAction(
                        "send_dtmf",
                        "2"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "2"
                );
                break;
            case R.id.cp_zero:
                sendCallAction(
                        "send_dtmf",
                        "0"
                );
                enteredNumberText.setText(
                        enteredNumberText.getText().toString() + "0"
                );
                break;
            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws at this call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.callframe_inaani);

        handler = new Handler();

        dialpadDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.dialpad_drawer);
        handleView = (ImageView) findViewById(R.id.handle);
        dialpadDrawer.setOnDrawerOpenListener(new DrawerOpenListener());
        dialpadDrawer.setOnDrawerCloseListener(new DrawerCloseListener());
        endCallButtonSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
        acceptDeclineButtonSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);
        statusText = (TextView) findViewById(R.id.toptview);
        timerText = (TextView) findViewById(R.id.timertview);
        numberText = (TextView) findViewById(R.id.numtview);
        enteredNumberText = (TextView) findViewById(R.id.enternumber);

        muteButton = (ToggleButton) findViewById(R.id.mute_button);
        muteButton.setOnCheckedChangeListener(new MuteToggleListener());
        bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
        bluetoothButton.setOnCheckedChangeListener(new BluetoothToggleListener());
        speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
        speakerButton.setOnCheckedChangeListener(new SpeakerToggleListener());
        soundButton = (ToggleButton) findViewById(R.id.sound_button);
        soundButton.setOnCheckedChangeListener(new SoundToggleListener());

        muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
        bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
        speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
        soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);

        {
            // The separate sound toggle is hidden, mute/speaker/Bluetooth are shown, and the
            // volume keys control the voice-call stream.
            muteButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            bluetoothButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.GONE);
            muteButtonBack.setVisibility(View.VISIBLE);
            speakerButtonBack.setVisibility(View.VISIBLE);
            bluetoothButtonBack.setVisibility(View.VISIBLE);
            soundButtonBack.setVisibility(View.GONE);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        // Starts in the incoming layout; the intent extras below may switch it to the end-call
        // layout.
        acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
        endCallButtonSpace.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                callStateReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer")
        );

        String fromDialer = getIntent().getStringExtra("from_dialer");

        // "incoming" keeps accept/decline, "outgoing" shows end call, and any other or missing
        // value keeps the defaults.
        if (fromDialer != null) {
            if (fromDialer.compareTo("incoming") == 0) {
                statusText.setText("Incoming Call");
                findViewById(R.id.endcall_button_space).setVisibility(View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space).setVisibility(View.VISIBLE);
            } else if (fromDialer.compareTo("outgoing") == 0) {
                statusText.setText("Calling");
                showEndCallButton();
            }
        }

        String number = getIntent().getStringExtra("number");
        numberText.setText(number);

        // A true fromDialogue extra overrides the status and buttons set above and shows the call
        // as connected.
        if (this.getIntent().getBooleanExtra("fromDialogue", false)) {
            statusText.setText("Connected");
            showEndCallButton();
        }
        numberText.setText(number);

        PowerManager pmanager = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            wakeLock = pmanager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");
        } catch (Exception e) {
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Passing the handler delivers sensor events on the main thread, so onSensorChanged can
        // change views directly.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);

        // Acquired without a timeout; the only release is in onDestroy.
        if (wakeLock != null) wakeLock.acquire();

        // These flags let the screen turn on, show over the lock screen and stay lit for the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStateReceiver);
        // Stop commands go out for toggles still checked, so speaker, mute or Bluetooth do not
        // stay active after this screen closes.
        if (speakerButton.isChecked()) {
            sendCallAction("from_call", "stop_speaker");
    	}
    	if (muteButton.isChecked()) {
    		sendCallAction("from_call", "stop_mute");
    	}
    	if (bluetoothButton.isChecked()) {
    		sendCallAction("from_call", "stop_bluetooth");
    	}

    	sensorManager.unregisterListener(this);
    	if (wakeLock != null) if (wakeLock.isHeld()) wakeLock.release();

    	KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    	KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyApp");
    	kl.reenableKeyguard();

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The device's key map turns the key into a number character. Digit, #, * and delete keys
    	// are consumed with no action, the call key accepts, and the end-call key rejects. Every
    	// other key returns false and gets default handling.
    	KeyCharacterMap myKeyCharMap = KeyCharacterMap.load(event.getDeviceId());
    	char number = myKeyCharMap.getNumber(keyCode);
    	if ((number >= '0' && number <= '9') || number == '#' || number == '*'
    			|| keyCode == KeyEvent.KEYCODE_DEL) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
    		sendCallAction("from_call", "accept");
    		return true;
    	} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {

            rejectCall();
    		return true;
    	}

    	return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the shared foreground flag in AppForeground when this screen pauses.
        AppForeground.paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A call that ended, or was answered, before this screen listened is caught up here.
        SIPProvider provider = SIPProvider.current();
        if (provider != null && provider.getCallStatus() == 0) finishAfterDelay(this);
        else if (provider != null && provider.getCallStatus() == 3) {
            statusText.setText("Connected");
            showEndCallButton();
        }
    }


    // Hides the content while the proximity sensor is covered
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first value is the sensor distance. For example, 5.0 shows the layout and leaves
        // fullscreen, while 0.0 hides the layout root (child 0 of the content view) and sets
        // fullscreen.
        Window mWindow = this.getWindow();
        WindowManager.LayoutParams mParams = this.getWindow().getAttributes();
        View v = ((ViewGroup) mWindow.getDecorView()
                .findViewById(android.R.id.content))
                .getChildAt(0);

        if (event.values[0] > 0.0) {
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            v.setVisibility(View.VISIBLE);
        } else {
            mParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            v.setVisibility(View.INVISIBLE);
        }
        getWindow().setAttributes(mParams);

    }

    /**
     * Accuracy changes are ignored; only distance readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
