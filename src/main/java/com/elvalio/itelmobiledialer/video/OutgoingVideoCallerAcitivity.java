/*
 * Shows the outgoing video call screen, with a "Calling ..." label over a live camera preview. The
 * camera is opened only when the preview surface exists. surfaceCreated picks the front camera if
 * there is one and otherwise the back camera, then opens it and sets its rotation through
 * initialCameraPreview. If that fails, the call is rejected. A "video_accept" broadcast, or a
 * status check on resume that finds the call answered, frees the camera and moves on to
 * VideoCallFrameActivity with the codec type. "call_finish" and "stop_dialogue" just close the
 * screen. releaseCamera is guarded by a flag, so the camera is released at most once per instance.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.CameraController;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.mobiledialer.inaani.R;

import java.io.IOException;

public class OutgoingVideoCallerAcitivity extends Activity implements SensorEventListener {
	SurfaceHolder surfaceHolder;
	private SurfaceView previewView;
	/**
	 * Static, so every instance shares it. It holds a facing constant rather than a device index.
	 * surfaceCreated overwrites it before this class opens a camera, and cameraIndex turns the
	 * facing into the index.
	 */
	public static int cameraId = 1;
	Camera camera = null;
	boolean previewStarted;
	/**
	 * Set once the camera is freed. releaseCamera is reached from both surfaceDestroyed and the
	 * accept broadcast, and this flag makes the second call do nothing.
	 */
	private boolean released = false;
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override public void surfaceCreated(SurfaceHolder holder) {
			Log.d("VideoCallerAcitivity", "initialCameraPreview surface created");
			// Stored before the camera is opened, so releaseCamera can later remove the callback
			// from this holder.
			surfaceHolder = holder;
			boolean openResult = false;
			// The front camera is preferred. If neither facing exists, initialCameraPreview
			// returns false and the failure path below runs.
			if (hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
				cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			openResult = initialCameraPreview(cameraId);
			// When the camera cannot be opened, a "reject" broadcast goes to the dialer so the
			// call is ended and not left dialing behind a closed screen.
			if (openResult == false) {
				Log.e("cameraLog", "Could not open Camera!!");
				Toast.makeText(OutgoingVideoCallerAcitivity.this, "Failed camera open!!", Toast.LENGTH_SHORT).show();
				Intent rejectIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				rejectIntent.putExtra("from_call", "reject");
				LocalBroadcastManager.getInstance(OutgoingVideoCallerAcitivity.this).sendBroadcast(rejectIntent);
				finish();
				return;
			}
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				previewStarted = true;
			} catch (Exception e) {
				Log.e("cameraLog", "error while setting null in setPreviewDisplay of camera");
				e.printStackTrace();
			}

		}

		@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		// Losing the surface frees the camera, so nothing keeps drawing to a destroyed surface.
		@Override public void surfaceDestroyed(SurfaceHolder holder) {
			releaseCamera();
		}
	};
	private RelativeLayout mainLayout;
	private String number = "";

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_caller_acitivity);
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		// surfaceCreated replaces this value with a facing constant before any camera is opened
		// here.
		cameraId = CameraController.getCameraId(this);
		previewView = (SurfaceView) findViewById(R.id.initialCameraPreview);
		mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
		
		Bundle b = getIntent().getExtras();
		// Extras must be present; a null bundle would throw here.
		this.number = b.getString("number");

		String callerName = ContactNameResolver.resolveName(this, this.number);
		// With no matching contact, the label shows the raw number instead.
		if (callerName == null) {
			callerName = this.number;
		}

		// The label is built in code and added with default layout params, so it sits at the
		// top-left of the main layout.
		TextView tv = new TextView(getApplicationContext());
		tv.setText("Calling " + callerName + "...");
		tv.setTextSize(28);
		tv.setSingleLine();

		mainLayout.addView(tv);
		// Nothing camera-related happens until this callback's surfaceCreated fires.
		previewView.getHolder().addCallback(surfaceCallback);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);     // Dismiss the Keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The proximity sensor blanks the screen through onSensorChanged while it is covered.
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				// The "video_accept" value is passed on as the codec type. The camera is freed
				// first, so the call frame screen can open it.
				if (bundle.containsKey("video_accept")) {
					String value = bundle.getString("video_accept");
					releaseCamera();
					Intent videoCallFrameIntent = new Intent(getApplicationContext(), VideoCallFrameActivity.class);
					videoCallFrameIntent.putExtra("number", number);
					videoCallFrameIntent.putExtra("codec_type", value);
					OutgoingVideoCallerAcitivity.this.startActivity(videoCallFrameIntent);
					OutgoingVideoCallerAcitivity.this.finish();
				}
				// This is not chained to the accept branch, so a bundle carrying both keys starts
				// the call frame and still finishes here.
				if (bundle.containsKey("call_finish")) {

					finish();
				}
				else if (bundle.containsKey("stop_dialogue")) {

					finish();
				}

			}
		}
	};


	@Override protected void onResume() {
		super.onResume();
		// A call answered (or ended) before this screen listened is caught up here.
		SIPProvider provider = SIPProvider.current();
		// Status 3 with a remote video address set replays the accept path through callReceiver
		// with codec value "264". Status 0 closes the screen instead, and any other status leaves
		// it open.
		if (provider != null && provider.getCallStatus() == 3 && SIPProvider.videoRemoteAddress != null) {
			callReceiver.onReceive(this, new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra("video_accept", "264"));
		} else if (provider != null && provider.getCallStatus() == 0) {
			finish();
		}
	}

	@Override protected void onDestroy() {
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
		super.onDestroy();
	}

	public boolean hasCameraFacing(int facing) {
		return cameraIndex(facing) >= 0;
	}

	/** Index of the first camera facing the given way, the number Camera.open and getCameraInfo take. */
	private int cameraIndex(int facing) {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// The first camera whose facing matches wins. -1 is returned when none match, including on
		// a device with zero cameras.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	public boolean initialCameraPreview(int cameraId) {
		try {
			Log.w("CameraLOG", "releaseCamera Function called");
			// A camera this object already holds is released first, so calling this again does not
			// open a second one over it.
			if (camera != null) {
				camera.lock();
				camera.release();
				camera = null;
			}
			// The parameter is reused: a facing constant comes in, and from here on it holds the
			// device index.
			cameraId = cameraIndex(cameraId);
			if (cameraId >= 0) {
				camera = Camera.open(cameraId);
			} else {
				Log.e("MySurfaceView", "no camera Present!!");
				return false;
			}

			Camera.Parameters paramCamera = camera.getParameters();
			paramCamera.set("orientation", "landscape");
			Display display = this.getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			// Turns the rotation constant (0-3) into degrees; the result is the JPEG rotation
			// for captured pictures, not the preview.
			int degrees = rotation * 90;

			int result;
			android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(cameraId, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Example: a front camera mounted at 270 with the display at ROTATION_90 (90
				// degrees) gives (270 - 90 + 360) % 360 = 180. A back camera at 90 would give (90
				// + 90) % 360 = 180.
				result = (info.orientation - degrees + 360) % 360;
			} else {  // back-facing
				result = (info.orientation + degrees) % 360;
			}
			paramCamera.setRotation(result);

			camera.setParameters(paramCamera);

			// A second pass computes the on-screen preview orientation; the switch maps each
			// rotation constant to the same degrees as rotation * 90 above.
			android.hardware.Camera.CameraInfo displayInfo = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(cameraId, displayInfo);
			rotation = getWindowManager().getDefaultDisplay().getRotation();
			degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}

			// Example: a front camera at 270 with the display at 0 degrees gives (270 + 0) % 360 =
			// 270, then (360 - 270) % 360 = 90. A back camera at 90 with the display at 90 gives
			// (90 - 90 + 360) % 360 = 0.
			if (displayInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (displayInfo.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			} else {  // back-facing
				result = (displayInfo.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return camera != null;
	}

	/**
	 * Order matters: preview frames and the preview itself stop before the display is detached,
	 * and the camera is released last. Within this class, a camera is opened only after
	 * surfaceHolder is set, so surfaceHolder is non-null whenever camera is.
	 */
	void releaseCamera() {
		if (!released && camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			try {
				camera.setPreviewDisplay(null);
			}
			catch (IOException e) {
				Log.e("cameraLog", "error while setting null in setPreviewDisplay of camera");

				e.printStackTrace();
			}
			// Removing the callback stops further surface events from reaching this activity once
			// the camera is gone.
			surfaceHolder.removeCallback(surfaceCallback);
			surfaceHolder = null;
			camera.lock();
			camera.release();
			camera = null;
			released = true;
		}
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Same proximity handling as the incoming call screen: a reading of 0 blanks the content and
	 * makes the window fullscreen, and any positive reading restores it.
	 */
	@Override public void onSensorChanged(SensorEvent event) {
		Window rootWindow = this.getWindow();
		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		ViewGroup root = (ViewGroup) rootWindow.getDecorView().findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		if (event.values[0] > 0) {
			layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			content.setVisibility(View.VISIBLE);
		} else {
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			content.setVisibility(View.INVISIBLE);
		}
		rootWindow.setAttributes(layoutParams);
	}

	public void onClick(View v)
	{
		// Only the end-call button is handled. It broadcasts "reject" to the dialer before
		// closing; any other view id is ignored.
		switch (v.getId()) {
		case R.id.endcall_button:
			Intent rejectIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			rejectIntent.putExtra("from_call", "reject");
			LocalBroadcastManager.getInstance(this).sendBroadcast(rejectIntent);
			finish();
			break;
		}
	}
	 
}
