/*
 * Runs the full-screen video call screen. onCreate picks the capture size from the stored bitrate
 * level, sizes the remote view to fit the screen, and attaches two surface callbacks. The preview
 * surface's callback opens the camera and starts an encoder from createEncoder. The remote
 * surface's callback builds a player and controller in startPlaying, and local broadcasts can
 * rebuild that player or end the call. Mute, speaker and end are sent to the dialer as local
 * broadcasts, while a tap shows the controls and HideTimerTask, rescheduled through scheduleHide,
 * slides them away after five seconds without a touch.
 */
package com.elvalio.itelmobiledialer.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.customview.DragTouchListener;
import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppForeground;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.VideoBitrateOptions;
import com.elvalio.itelmobiledialer.video.controller.AltCodecController;
import com.elvalio.itelmobiledialer.video.controller.H263Controller;
import com.elvalio.itelmobiledialer.video.controller.H264Controller;
import com.elvalio.itelmobiledialer.video.controller.VideoController;
import com.elvalio.itelmobiledialer.video.encoding.AltCodecEncoder;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.FfmpegEncoder;
import com.elvalio.itelmobiledialer.video.player.IncomingVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.OutgoingVideoPlayer;
import com.elvalio.itelmobiledialer.video.player.RenderingSurface;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.inaani.R;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VideoCallFrameActivity extends Activity implements SensorEventListener {
	/* Encoding Settings */
	public static int cameraId = 1;
	/**
	 * Static, and overwritten in onCreate with the configuration orientation; it is then passed to
	 * openCamera and switchCamera.
	 */
	public static int orientation = 1;
	/**
	 * Preview size state for toggleVideoSize, which only flips between "MEDIUM" and "SMALL"; any
	 * other value makes that method do nothing.
	 */
	public String videoSize = "MEDIUM";

	/**
	 * Capture and decode resolution, set in onCreate from the bitrate level: 640x480 for the first
	 * two levels and 320x240 otherwise.
	 */
	private int videoWidth;
	private int videoHeight;

	private String number;
	
	private SurfaceView remoteVideoView;
	/**
	 * Static field that each onCreate reassigns with this layout's preview view.
	 */
	public static SurfaceView cameraPreviewView;
	/**
	 * Display density used by toggleVideoSize to turn dp sizes into pixels.
	 */
	float density;

    //Views
    LinearLayout callControlsView = null;
    LinearLayout durationView = null;

    /**
     * Wall-clock time of the last tap in ms, which HideTimerTask compares against its delay.
     */
    long lastTouchTime;
    /**
     * The current hide timer and task; scheduleHide replaces both and onDestroy cancels the timer.
     */
    Timer hideTimer;
    TimerTask hideTask;
    GestureDetectorCompat gestureDetector;

    /**
     * slideDownAnimation and durationSlideUpAnimation move the views out and carry
     * hideViewsListener, while slideUpAnimation and durationSlideDownAnimation bring them back and
     * carry scheduleHideListener.
     */
    Animation slideUpAnimation;
    Animation slideDownAnimation;
    Animation.AnimationListener hideViewsListener;


    Animation durationSlideUpAnimation;
    Animation durationSlideDownAnimation;
    Animation.AnimationListener scheduleHideListener;

    TextView nameView;
    TextView timerView;

	/**
	 * Ticks once a second to refresh timerView; it is started in onCreate and cancelled in
	 * onDestroy.
	 */
	CallDurationTimer callTimer = new CallDurationTimer(1000);
	
	SharedPreferences prefs;
	
	/**
	 * Default level name, which onCreate overwrites from the "video_bitrate" preference.
	 */
	String bitrateName = VideoBitrateOptions.levels[2];

	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Screen size and the remote view's fitted size in pixels, computed in onCreate; they are
	 * static, so they are shared across instances.
	 */
	public static double screenWidth = 1;
	public static double screenHeight = 1;
	public static double scaledWidth = 240;
	public static double scaledHeight = 320;

	private VideoController videoController;
	private VideoPlayer player = null;
	private Encoder encoder = null;
	/**
	 * Volatile guard that lets EndCallRunnable call finish only once, even when several end
	 * requests are posted.
	 */
	private volatile boolean finishing = false;
	/**
	 * Codec from the "codec_type" extra. 264 takes the H.264 path, and other values take the 263
	 * player with a controller chosen by the exact value.
	 */
	private int codecType = 264;
	/**
	 * Handler on the main looper; timer threads and receivers post UI work through it.
	 */
	Handler mainHandler = null;
	
	SurfaceHolder.Callback encodingCallback;
	SurfaceHolder.Callback decodingCallback;
	
	/**
	 * Set by createEncoder whenever it completes without an exception; decodingCallback stops the
	 * controller and player only when this is true.
	 */
	public static boolean encoderStarted;

	/**
	 * Static flag toggled by the hold button.
	 */
	public static boolean onHold;

	/**
	 * Treats every touch-down that reaches the activity as a tap. Re-setting the preview's own
	 * layout params requests a layout pass before onSingleTap runs, and returning true keeps the
	 * detector tracking the gesture.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {

			Log.w("VideoCallFrameActivity", "onDown");

			ViewGroup.LayoutParams params = cameraPreviewView.getLayoutParams();
            cameraPreviewView.setLayoutParams(params);

            onSingleTap();

			return true;
        }
    }

    /**
     * Ends the call when a "kill_video_activity" broadcast carries a "video_crashed" extra, as
     * killVideoActivity sends. An empty reason shows "Video Not Available " with nothing after it,
     * and a missing extra is ignored.
     */
    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			String reason = intent.getStringExtra("video_crashed");
			if(reason!=null){
				String str;
				if(reason.length()>0)
					str = "Video Not Available : ";
				else
					str = "Video Not Available ";
				Toast.makeText(getApplicationContext(), str+reason, Toast.LENGTH_LONG).show();
				Log.e("VideoCallFrameActivity", "Killing Video Activity : "+reason);
				endCall();
			}
		}
	};
	
	/**
	 * On "open_ffmpeg_decoder" (see requestDecoderOpen) this stops and releases the current
	 * controller and player, then rebuilds an incoming player on the remote surface one second
	 * later. If stopping throws, the restart is never posted.
	 */
	private BroadcastReceiver decoderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent){
			try{
				if(videoController!=null && player!=null){
					videoController.stop();
					player.stop();
					player.release();
				}
				mainHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						startPlaying(new RenderingSurface(remoteVideoView.getHolder().getSurface(), VideoCallFrameActivity.this), true);
					}
				}, 1000);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Replaces any existing player with a new incoming or outgoing one for the codec, sized to
	 * videoWidth x videoHeight and drawing on surface, then wraps it in a controller and starts
	 * it. For 264 an H264Controller is used. Otherwise 263 gets H263Controller and 2631998 gets
	 * AltCodecController, and any other value creates no new controller before the null check.
	 */
	void startPlaying(RenderingSurface surface, boolean incoming) {

		Log.d("VideoCallFrameActivity", "startPlaying() function called");

        // A failure to stop the old player is only printed, so the new player is still built.
        try {
            if(player!=null){
                player.stop();
                player.release();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

			try {
                if(codecType==264) {
                    Log.d("VideoCallFrameActivity", "H.264");
                    if (incoming)
                        player = new IncomingVideoPlayer(264, 6,this);
                    else
                        player = new OutgoingVideoPlayer(264, 6,this);
                    player.setResolution(videoWidth, videoHeight);
                    player.setRenderingSurface(surface);
                    videoController = new H264Controller(player);
                }
                else{
                    Log.d("VideoCallFrameActivity", "H.263");
                    if (incoming)
                        player = new IncomingVideoPlayer(263, 6, this);
                    else
                        player = new OutgoingVideoPlayer(263, 6, this);
                    player.setResolution(videoWidth, videoHeight);
                    player.setRenderingSurface(surface);
                    if (codecType == 263)
                        videoController = new H263Controller(player);
                    else if (codecType == 2631998)
                        videoController = new AltCodecController(player);
                }
				// NumberFormatException and SocketException from building or starting are only
				// printed, and the screen stays up without video.
				if(videoController!=null)
					videoController.start();
			} catch (NumberFormatException | SocketException e) {
				e.printStackTrace();
			}

	}

	/**
	 * Static way for other components to close the video screen. A null reason is ignored by
	 * killReceiver, while an empty string still ends the call.
	 */
	public static void killVideoActivity(Context c,String reason){
		Intent bIntent = new Intent("kill_video_activity");
		bIntent.putExtra("video_crashed", reason);
        LocalBroadcastManager.getInstance(c).sendBroadcast(bIntent);
	}
	
	public static void requestDecoderOpen(Context c){
		Intent bIntent = new Intent("open_ffmpeg_decoder");
        LocalBroadcastManager.getInstance(c).sendBroadcast(bIntent);
	}
	
	/**
	 * Tells the dialer to reject the call and stops the controller right away. finish comes later
	 * on the main thread, after EndCallRunnable's 200 ms pause.
	 */
	private void endCall(){
		sendDialerIntent("from_call", "reject");
		
		mainHandler.post(new EndCallRunnable());
		if(videoController!=null)
			videoController.stop();
	}

	private void sendDialerIntent(String command,String value){
        Intent dialerintent;
        dialerintent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerintent.putExtra(command, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(dialerintent);
	}

	/**
	 * The dialer switches the audio route; this method only keeps speakerOn and the button's
	 * pressed look in step with the request it sends.
	 */
	private void setSpeakerOn(boolean on) {
		if(on){
			sendDialerIntent("from_call", "start_speaker");
			speakerOn=true;
			speakerButton.setBackgroundResource(R.drawable.btn_rec_pressed);
		}
		else{
			sendDialerIntent("from_call", "stop_speaker");
			speakerOn=false;
			speakerButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * Dispatches by view id. Mute and speaker flip local state and notify the dialer, hold flips
	 * the static onHold flag, the keypad button opens or closes the dialpad drawer, and the camera
	 * switch reuses the current resolution and orientation.
	 */
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.endcall_button:
			endCall();
            break;
        case R.id.speaker_button:
			setSpeakerOn(!speakerOn);
            break;
        case R.id.hold_button:
			onHold = !onHold;
			break;
        case R.id.mute_button:
            if (!muted) {
				String toast = this.getString(R.string.mute_on);
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
				sendDialerIntent("from_call", "start_mute");
				muted = true;
				muteButton.setBackgroundResource(R.drawable.btn_rec_pressed);
            }
            else{
                String toast = this.getString(R.string.mute_off);
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
                sendDialerIntent("from_call", "stop_mute");
				muted = false;
                muteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            break;
        case R.id.keypad_button:
            if (!dialpadDrawer.isOpened()) {
                dialpadDrawer.open();
                keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
            }
            else{
				dialpadDrawer.close();
				keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            break;
		case R.id.cameraSwitchButton:
			Toast.makeText(getApplicationContext(),"Switching Camera",Toast.LENGTH_SHORT).show();
			cameraController.switchCamera(videoWidth,videoHeight,orientation);
            break;
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Hands the new display rotation and capture size to the camera before the superclass
		// processes the change.
		cameraController.updateRotation(getWindowManager().getDefaultDisplay().getRotation(),videoWidth,videoHeight);
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Runs on the main thread. The finishing flag turns repeat posts into no-ops, and the 200 ms
	 * sleep blocks the main thread before finish.
	 */
	private class EndCallRunnable implements Runnable {
		@Override
		public void run() {
			if(!finishing){
				finishing = true;
				try {Thread.sleep(200);} catch (InterruptedException e1) {e1.printStackTrace();}
				finish();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		Log.i("VideoCallFrameActivity", "onCreate");
		
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.video_main);

		mainHandler = new Handler(this.getMainLooper());

        // These flags let the call screen show over the lock screen, wake the display and keep it
        // on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// A full Wi-Fi lock is held for the call. If creating it fails, the error is only logged
		// and wifiLock may stay null, which releaseWifiLock and decodingCallback check for.
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			wifiLock.acquire();
		} catch (Exception e1) {
			Log.e("MobileDialer", "WifiLock: ", e1);
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(killReceiver, new IntentFilter("kill_video_activity"));
		LocalBroadcastManager.getInstance(this).registerReceiver(decoderReceiver, new IntentFilter("open_ffmpeg_decoder"));
		// The proximity sensor blanks the screen through onSensorChanged while it is covered.
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// The stored index must stay inside VideoBitrateOptions.levels, or the lookup throws.
		int i=prefs.getInt("video_bitrate",2);
		bitrateName = VideoBitrateOptions.levels[i];
		
		// Levels 0 and 1 both capture 640x480; every other level, including the default index 2,
		// uses 320x240.
		if(bitrateName.equalsIgnoreCase(VideoBitrateOptions.levels[0])){
			videoWidth=640;
			videoHeight=480;
		}
		else if(bitrateName.equalsIgnoreCase(VideoBitrateOptions.levels[1])){
			videoWidth=640;
			videoHeight=480;
		}
		else{
			videoWidth=320;
			videoHeight=240;
		}
		
		WindowManager w = getWindowManager();
		Point size = new Point();
		w.getDefaultDisplay().getSize(size);
		
		screenWidth = size.x;
		screenHeight = size.y;
		
		orientation = getResources().getConfiguration().orientation;
		
		density = getResources().getDisplayMetrics().density;
		
		remoteVideoView = (SurfaceView)findViewById(R.id.videoPlayer);
		cameraPreviewView = (SurfaceView)findViewById(R.id.cameraPreview);

        callControlsView = (LinearLayout) findViewById(R.id.view);

        durationView = (LinearLayout) findViewById(R.id.durationView);

        nameView = (TextView)findViewById(R.id.nametview);
        timerView = (TextView)findViewById(R.id.timertview);
        speakerButton = (ImageView)findViewById(R.id.speaker_button);
        keypadButton = (ImageView)findViewById(R.id.keypad_button);
        muteButton = (ImageView)findViewById(R.id.mute_button);
        ImageView holdButton = (ImageView)findViewById(R.id.hold_button);
        dialpadDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.dialpad_drawer);
        handleImage = (ImageView)findViewById(R.id.handle);

        dialpadDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                handleImage.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
                keypadButton.setBackgroundResource(R.drawable.btn_rec_pressed);
            }
        });

        dialpadDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                handleImage.setImageResource(android.R.color.transparent);
                keypadButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        });

		// Fits the video to the screen with its width along the view's height. For a 1080x1920
		// screen and 320x240 video, 1920/1080 = 1.78 is greater than 320/240 = 1.33, so the width
		// stays 1080 and the height becomes 1080*320/240 = 1440.
		ViewGroup.LayoutParams params = remoteVideoView.getLayoutParams();
		if(screenHeight/screenWidth > (double)videoWidth/videoHeight){
			scaledWidth = screenWidth;
			scaledHeight = (screenWidth*(double)videoWidth/videoHeight);
		}
		else{
			scaledHeight = screenHeight;
			scaledWidth = (screenHeight*(double)videoHeight/videoWidth);
		}
		params.height= (int) scaledHeight;
		params.width = (int) scaledWidth;
		remoteVideoView.setLayoutParams(params);

		// Places the preview at the remote view's x and at half its y; errors here are only
		// printed.
		try {
			float remoteX = remoteVideoView.getX();
			float remoteY = remoteVideoView.getY();
			
			cameraPreviewView.setY((remoteY) / 2);
			cameraPreviewView.setX(remoteX);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// A missing extras bundle or a non-numeric codec_type throws here, and onCreate stops.
		codecType = Integer.parseInt(getIntent().getExtras().getString("codec_type"));
		number = getIntent().getExtras().getString("number");

        nameView.setText(number);
        String name = ContactNameResolver.resolveName(this, number);
        // A null result from the contact lookup leaves the number as the shown name.
        name = name == null ? number : name;
        nameView.setText(name);

        callTimer.start();

		// Drives capture from the preview surface's lifecycle. When the surface is destroyed, the
		// camera is released and the encoder stopped and closed; any error becomes a kill
		// broadcast with an empty reason.
		encodingCallback = new SurfaceHolder.Callback() {

			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.w("VideoCallFrameActivity", "encodingCallback surfaceDestroyed");
				try{
					if(cameraController !=null)
						cameraController.release();
					if(encoder!=null){
						encoder.stopStreaming();
						encoder.close();	
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					killVideoActivity(VideoCallFrameActivity.this, "");
				}
			}

			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("encodingCallback", "surfaceCreated");
				
				// The camera opens only when there is no open controller. The front camera is
				// preferred, and the switch button is hidden when no front camera exists. A
				// failure to open, or to configure YV12 at videoWidth x videoHeight, finishes the
				// activity.
				if(cameraController ==null || !cameraController.isOpen()) {
					cameraController = new CameraController(getApplicationContext());
					if (CameraController.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
						cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else {
						cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
						ImageView camera_switch_btn = (ImageView)findViewById(R.id.cameraSwitchButton);
						camera_switch_btn.setVisibility(View.GONE);
					}
					if(!cameraController.openCamera(cameraId,orientation)){
						Log.e("Camera","Failed to open camera");
						finish();
						return;
					}
					if (cameraController.configure(videoWidth, videoHeight, ImageFormat.YV12) == false) {
						Log.e("Camera","Failed to access camera");
						finish();
						return;
					}
				}

				// A null encoder, from a failed createEncoder or a codec with no encoder branch
				// such as 263, finishes the activity.
				encoder = createEncoder();
				if(encoder == null){
					Log.e("VideoCallFrameActivity", "Encoder is null! Exiting...");
					Toast.makeText(getApplicationContext(), "Video not available! Encoder is null.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				Log.d("VideoCallFrameActivity", "encodingCallback surfaceCreated");
				try {
					// The encoder and surface go to the camera before startPreview; any failure
					// here finishes the activity.
					cameraController.setEncoder(encoder);
					cameraController.setSurface(holder);
					cameraController.startPreview();
				}
				catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.d("VideoCallFrameActivity", "encodingCallback surfaceChanged");
				// Puts the preview surface above the window so the remote video cannot cover it.
				cameraPreviewView.setZOrderOnTop(true);
			}
		};

		// Ties playback to the remote surface. Creation takes the dialer receiver and Wi-Fi lock
		// and starts an outgoing player. Destruction stops playback when encoderStarted is set,
		// gives up the receiver and lock, re-enables the keyguard and marks the player as not
		// running.
		decodingCallback = new SurfaceHolder.Callback() {

			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.w("VideoCallFrameActivity", "decodingCallback surfaceDestroyed");
				if(encoderStarted){
					videoController.stop();
					player.stop();
					player.release();
				}

				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dialerReceiver);
				releaseWifiLock();

				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
				android.app.KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("MyApp");
				lock.reenableKeyguard();
				
				player.running = false;
			}

			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("VideoCallFrameActivity", "decodingCallback surfaceCreated");
				// surfaceDestroyed gave up the dialer receiver and the Wi-Fi lock; a surface that comes
				// back (return from the background) takes them again.
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dialerReceiver);
				// Unregistering first means the receiver onCreate already registered ends up
				// registered only once.
				LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
				if (wifiLock != null && !wifiLock.isHeld())
					wifiLock.acquire();

				startPlaying(new RenderingSurface(remoteVideoView.getHolder().getSurface(), VideoCallFrameActivity.this), false);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.d("VideoCallFrameActivity", "decodingCallback surfaceChanged");
				// Keeps the preview layered above the remote video surface as a media overlay.
				cameraPreviewView.setZOrderMediaOverlay(true);
			}
		};

		// Capture and playback start from these callbacks once the surfaces exist, not from
		// onCreate itself.
		cameraPreviewView.getHolder().addCallback(encodingCallback);
		remoteVideoView.getHolder().addCallback(decodingCallback);

        hideViewsListener = new HideViewsAnimationListener(this);
        scheduleHideListener = new ScheduleHideAnimationListener(this);
        slideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_down);
        slideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.buttons_slide_up);
        slideDownAnimation.setAnimationListener(hideViewsListener);
        slideUpAnimation.setAnimationListener(scheduleHideListener);

        durationSlideUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_up);
        durationSlideDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.duration_slide_down);

        durationSlideUpAnimation.setAnimationListener(hideViewsListener);
        durationSlideDownAnimation.setAnimationListener(scheduleHideListener);

        // The first hide fires 5 s after start; with lastTouchTime at 0, HideTimerTask's check
        // passes unless a tap came first.
        lastTouchTime = 0;
        // A daemon timer, so its thread does not keep the process alive.
        hideTimer = new Timer(true);
        hideTask = new HideTimerTask(this, 5000);
        hideTimer.schedule(hideTask, 5000);

		LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
        touchHandler = new DragTouchListener(this, this, cameraPreviewView, relativeLayout);
		cameraPreviewView.setOnTouchListener(touchHandler);

        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

		// The previous volume stream is saved so onDestroy can restore it; until then the volume
		// keys control the voice-call stream.
		originalVolumeStream = getVolumeControlStream();
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// The speaker is turned on first and then set again by the headset check below, so with a
		// wired headset the dialer receives start_speaker followed by stop_speaker.
		setSpeakerOn(true);

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Check if music is currently active.
		if (am.isMusicActive()) {
	        // The flag stored in prefs tells onDestroy to send the matching play command later.
	        Intent musicIntent = new Intent("com.android.music.musicservicecommand");
	        musicIntent.putExtra("command", "pause");
	        sendBroadcast(musicIntent);
	        prefs.edit().putBoolean("music_pause_request_flag", true).commit();
		}

		
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if(audioManager.isWiredHeadsetOn()){
			setSpeakerOn(false);
		}
		else{
			setSpeakerOn(true);
		}
		
	}

	/**
	 * Cancels the given timer and task and schedules a new hide after customDelay. The new timer
	 * and task replace the fields, so the next call (or onDestroy) cancels them.
	 */
	public void scheduleHide(Timer timer, TimerTask task, long customDelay)
    {
        // Each call builds a fresh daemon Timer, because a cancelled Timer cannot schedule again.
        if (timer != null) {
            timer.cancel();
        }
        Timer newTimer = new Timer(true);

        if(task!=null)
            task.cancel();
        TimerTask newTask = new HideTimerTask(this, customDelay);
        newTimer.schedule(newTask, customDelay);
        hideTimer = newTimer;
        hideTask = newTask;
    }
	
	public void releaseWifiLock() {
		// The isHeld check avoids the exception WifiLock.release throws on a reference-counted
		// lock that is not held.
		if(wifiLock!=null && wifiLock.isHeld()){
			wifiLock.release();
		}
	}
	
	/**
	 * Volume stream in use before onCreate switched to the voice-call stream; onDestroy restores
	 * it.
	 */
	int originalVolumeStream;
	

	CameraController cameraController;
	DragTouchListener touchHandler;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Looks up the key's printed number through the device's key map. Digits, '#', '*' and
		// delete return true, marking them handled, and every other key returns false.
		KeyCharacterMap character = KeyCharacterMap.load(event.getDeviceId());
		char key = character.getNumber(keyCode);
		if ((key >= '0' && key <= '9') || key == '#' || key == '*' || keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else {
			return false;
		}
	}
	
	private ImageView muteButton;
	private ImageView speakerButton;
	private ImageView keypadButton;
    private ImageView handleImage;
	private MultiDirectionSlidingDrawer dialpadDrawer;

	/**
	 * Local record of what was last asked of the dialer; nothing here reads it back from the
	 * dialer.
	 */
	private boolean muted = false;
	private boolean speakerOn = false;

	// Creates and starts the encoder for the negotiated codec
	protected Encoder createEncoder() {
		
		// Timestamps start at System.nanoTime in microseconds. Only 264 and 2631998 build an
		// encoder; encoderStarted is set whenever no exception is thrown, and on an exception the
		// activity finishes and null is returned.
		Encoder localEncoder = null;
		
		try {			
			if (codecType == 264) {
				Log.i("VideoCallFrameActivity", "VIDEO_SELECTED_CODEC_LIBRARY_FOR_NEXT_RUN_FOR_H264 : " + 
						prefs.getString("video_selected_codec_for_next_run_for_h264", "video_codec_library_undefined"));	
				
				localEncoder = new FfmpegEncoder(videoWidth, videoHeight, this);					
				localEncoder.setTimestamp(System.nanoTime() / 1000);
				localEncoder.startStreaming();
			}
			else if (codecType == 2631998) {
				localEncoder = new AltCodecEncoder(videoWidth, videoHeight, this);
				localEncoder.setTimestamp(System.nanoTime() / 1000);
				localEncoder.startStreaming();
			}

			encoderStarted = true;
			
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		return localEncoder;
	}
	
	@Override
	protected void onDestroy() {
		Log.i("VideoCallFrameActivity", "onDestroy");
		// Cancels both timers, then drops the sensor listener and all three receivers, turns the
		// speaker off, restores the volume stream and resumes music only if onCreate paused it.
		callTimer.cancel();
		hideTimer.cancel();
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(killReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(decoderReceiver);
		// The dialer receiver is otherwise given up only with the remote video surface.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
		setSpeakerOn(false);
		setVolumeControlStream(originalVolumeStream);
		
		if(prefs.getBoolean("music_pause_request_flag", false)){
			Log.i("VideoCallFrameActivity", "On sendBroadcastPlayMusic");
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "play");
			sendBroadcast(i);
			prefs.edit().putBoolean("music_pause_request_flag", false).commit();
		}
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        Log.i("VideoCallFrameActivity", "onPause");
        // Marks the app as in the background for code that reads AppForeground.
        AppForeground.paused = true;
        super.onPause();
    }
	
	@Override
	protected void onResume() {
		Log.i("VideoCallFrameActivity", "onResume");
		super.onResume();
		// Closes the screen on return if SIPProvider.callState is READY.
		if(SIPProvider.callState == CallState.READY)
			finish();
	}

    /**
     * Ends the call without the reject broadcast or controller stop that endCall sends;
     * EndCallRunnable's guard still allows only one finish.
     */
    void postEndCall(){
        mainHandler.post(new EndCallRunnable());
    }

	/**
	 * Handles dialer broadcasts by extra, and the first match wins. "display_duration" is ignored,
	 * "display_status" ends the call only for "Call End", and "call_finish" ends the call and
	 * stops the controller at once.
	 */
	private BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("display_duration");
            if (command != null) {
                return;
            }

			String broadcastStatus = intent.getStringExtra("display_status");
			if(broadcastStatus!=null){
				if("Call End".equals(broadcastStatus)){
                    postEndCall();
				}
				return;
			}
			
			String broadcastClose = intent.getStringExtra("call_finish");
			if(broadcastClose!=null){
                postEndCall();
				if(videoController!=null)
					videoController.stop();
			}
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event) {
		Window mywindow=getWindow();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		ViewGroup vg = (ViewGroup) mywindow.getDecorView().findViewById(android.R.id.content);
		View view = vg.getChildAt(0);

		// Only values[0] > 0 counts as uncovered, so any nonzero proximity reading shows the
		// content. A reading of 0 hides the content root and switches the window to full screen.
		if (event.values[0] > 0) {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.VISIBLE);
		} else {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.INVISIBLE);
		}
		mywindow.setAttributes(lp);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees every touch first; its result does not change the return
		// value.
		gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void onSingleTap() {
        // Recording the tap time makes a HideTimerTask that is already pending skip its hide.
        lastTouchTime = System.currentTimeMillis();

        Log.w("SingleTap", "visilibility : " + callControlsView.getVisibility());

        // Hidden controls and the duration bar slide back in, visible ones just restart the 5 s
        // countdown, and any other visibility leaves them unchanged.
        if (callControlsView.getVisibility() == View.INVISIBLE) {
            callControlsView.setVisibility(View.VISIBLE);
            callControlsView.startAnimation(slideUpAnimation);
            durationView.setVisibility(View.VISIBLE);
            durationView.startAnimation(durationSlideDownAnimation);
        }
        else if(callControlsView.getVisibility() == View.VISIBLE){
            scheduleHide(this.hideTimer, this.hideTask, 5000);
        }
    }

    /**
     * Counts up, not down: each tick formats the time since construction as h:mm:ss or mm:ss. For
     * example, 3 725 000 ms gives 1 hour with 125 000 left, then 2 minutes with 5 000 left, then 5
     * seconds, shown as "1:02:05". The countdown length 0x7fffffff ms reaches onFinish only after
     * about 24.8 days.
     */
    class CallDurationTimer extends CountDownTimer{
		long startTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		public CallDurationTimer(long countDownInterval) {
			super(0x7fffffff, countDownInterval);
		}
		@Override
		public void onFinish() {}
		@Override
		public void onTick(long millisUntilFinished) {
			sb.setLength(0);
			long totalMillis = System.currentTimeMillis() - startTime;
			long components;
			if(totalMillis>60*60*1000){
				components = totalMillis/(60*60*1000);
				sb.append(components).append(':');
				totalMillis = totalMillis%(60*60*1000);
			}
			if(totalMillis>60*1000){
				components = totalMillis/(60*1000);
				if(components<10){sb.append('0');}
				sb.append(components).append(':');
				totalMillis = totalMillis%(60*1000);
			}
			else{
				sb.append("00:");
			}
			components = totalMillis/(1000);
			if(components<10){sb.append('0');}
			sb.append(components);
			timerView.setText(sb.toString());
		}
	}

    /**
     * Flips the preview between 120x160 dp when leaving SMALL and 75x100 dp when leaving MEDIUM.
     * Growing also moves the preview 45 dp right or 60 dp down when it sits at or before the
     * parent's left or top edge.
     */
    public void toggleVideoSize() {
		if(videoSize.equals("SMALL")){
        View parent = (View) cameraPreviewView.getParent();

        ViewGroup.LayoutParams params = cameraPreviewView.getLayoutParams();

		// Adding 0.5f rounds to the nearest pixel before the int cast; for example, 75 dp at
		// density 1.5 gives 112.5 + 0.5 = 113 px.
		params.width = (int) (120 * density + 0.5f);
        params.height = (int) (160 * density + 0.5f);
        cameraPreviewView.setLayoutParams(params);
		
			try {
	            float parentX = parent.getX();
	            float parentY = parent.getY();

	            float previewX = cameraPreviewView.getX();
	            float previewY = cameraPreviewView.getY();

	            if (previewX <= parentX)
	                cameraPreviewView.setX(parentX + (45 * density + 0.5f));

	            if (previewY <= parentY)
	                cameraPreviewView.setY(parentY + (60 * density + 0.5f));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		
			videoSize = "MEDIUM";
		}
		else if(videoSize.equals("MEDIUM")){
			ViewGroup.LayoutParams params = cameraPreviewView.getLayoutParams();

            params.width = (int) (75 * density + 0.5f);
			params.height = (int) (100 * density + 0.5f);
			cameraPreviewView.setLayoutParams(params);

			videoSize = "SMALL";
		}

    }
}
