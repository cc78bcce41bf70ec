package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.encoding.Encoder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the camera of the video call screen: opens the front or back camera, shows its preview on
 * the small surface and hands every preview frame (YV12, width*height*3/2 bytes) to the encoder on
 * a thread of its own. A frame that comes while the previous one is still being encoded is
 * dropped.
 */
public class CameraController implements Camera.PreviewCallback {

    private final Context context;
    private Camera camera = null;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private int width, height, imageFormat;
    private SurfaceHolder holder = null;
    private Encoder encoder = null;

    private byte[] frame = null;
    /**
     * True from a frame's copy until its encodeFrame returns. It is the only thing that keeps the
     * next preview frame from overwriting the buffer while the encoder reads it.
     */
    private final AtomicBoolean encoding = new AtomicBoolean(false);
    private ExecutorService encodingThread = null;

    public CameraController(Context context) {
        this.context = context;
    }

    /**
     * Takes a facing value (CAMERA_FACING_*), not a camera index.
     */
    public static boolean hasCamera(int cameraFacing) {
        return findCamera(cameraFacing) >= 0;
    }

    /** The camera a video call starts with: the front one, or else the back one. */
    public static int getCameraId(Context context) {
        // Gives a facing value, the same kind openCamera takes as cameraId.
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /** Index of the first camera facing the given way, or -1. */
    private static int findCamera(int cameraFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The lowest index with that facing wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing)
                return i;
        }
        return -1;
    }

    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera facing cameraId (Camera.CameraInfo.CAMERA_FACING_*) for a screen in the given
     * Configuration orientation.
     */
    public boolean openCamera(int cameraId, int orientation) {
        // Lets go of any camera already held, and its encoding thread, before opening another;
        // Camera.open fails while a camera is still held.
        release();
        int index = findCamera(cameraId);
        if (index < 0) {
            Log.e("CameraController", "no camera facing " + cameraId);
            return false;
        }
        try {
            camera = Camera.open(index);
        } catch (RuntimeException e) {
            Log.e("CameraController", "open: " + e);
            camera = null;
            return false;
        }
        if (camera == null)
            return false;
        cameraFacing = cameraId;
        this.orientation = orientation;
        try {
            Camera.Parameters parameters = camera.getParameters();
            // A refused value is only logged; opening still succeeds.
            parameters.set("orientation", orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w("CameraController", "orientation: " + e);
        }
        setDisplayOrientation(displayRotation());
        return true;
    }

    /** Sets the preview size and format. Returns false when the camera refuses them. */
    public boolean configure(int width, int height, int imageFormat) {
        if (camera == null)
            return false;
        this.width = width;
        this.height = height;
        this.imageFormat = imageFormat;
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(imageFormat);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e("CameraController", "configure: " + e);
            return false;
        }
        // YV12 holds width*height luma bytes plus two quarter-size chroma planes. For example,
        // 320x240 gives 76800 + 2*19200 = 115200 bytes.
        frame = new byte[width * height * 3 / 2];
        return true;
    }

    public void setEncoder(Encoder encoder) {
        this.encoder = encoder;
    }

    public void setSurface(SurfaceHolder holder) throws IOException {
        this.holder = holder;
        if (camera != null)
            camera.setPreviewDisplay(holder);
    }

    public void startPreview() {
        if (camera == null)
            return;
        // One executor serves every frame until release shuts it down; a later startPreview
        // creates a new one.
        if (encodingThread == null)
            encodingThread = Executors.newSingleThreadExecutor();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Read once, so this frame's task keeps the encoder and executor it started with, even if
        // setEncoder or release changes the fields.
        final Encoder frameEncoder = encoder;
        final ExecutorService worker = encodingThread;
        if (frameEncoder == null || worker == null || data == null || frame == null)
            return;
        // The frame is dropped while the previous one is still encoding. The flag stays set until
        // the worker's finally clears it.
        if (!encoding.compareAndSet(false, true))
            return;
        if (!copyFrame(data)) {
            // A frame too short to copy is dropped, and the flag is cleared for the next one.
            encoding.set(false);
            return;
        }
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        frameEncoder.encodeFrame(frame);
                    } finally {
                        encoding.set(false);
                    }
                }
            });
        } catch (RuntimeException e) {
            // execute throws after shutdown. Clearing the flag here keeps later frames from being
            // dropped for good.
            encoding.set(false);
        }
    }

    /**
     * Copies a YV12 preview frame into the tight width*height*3/2 layout the encoder reads. The
     * camera aligns the Y rows to 16 bytes and the chroma rows to 16 bytes of their own; at 320 and
     * 640 wide these are the width itself.
     */
    private boolean copyFrame(byte[] data) {
        // Y stride is the width rounded up to 16. For example, 176 stays 176 and 360 becomes 368.
        int yStride = (width + 15) & ~15;
        // Chroma stride is half the Y stride rounded up to 16. For example, at width 360 it is
        // 368/2 = 184, rounded up to 192.
        int cStride = ((yStride / 2) + 15) & ~15;
        int chromaHeight = height / 2;
        // A buffer shorter than the aligned layout is taken as already tight, provided it holds at
        // least frame.length bytes; otherwise the frame is refused.
        if (data.length < yStride * height + 2 * cStride * chromaHeight) {
            if (data.length < frame.length)
                return false;
            yStride = width;
            cStride = width / 2;
        }
        // A tight layout is copied in one go. The YV12 plane order (Y, V, U) is kept as it is.
        if (yStride == width && cStride == width / 2) {
            System.arraycopy(data, 0, frame, 0, frame.length);
            return true;
        }
        int out = 0;
        // Each luma row copies width bytes and skips the stride padding.
        for (int row = 0; row < height; row++, out += width)
            System.arraycopy(data, row * yStride, frame, out, width);
        int planeStart = yStride * height;
        // Two chroma planes, each chromaHeight rows of width/2 bytes, are packed after the luma.
        for (int plane = 0; plane < 2; plane++, planeStart += cStride * chromaHeight)
            for (int row = 0; row < chromaHeight; row++, out += width / 2)
                System.arraycopy(data, planeStart + row * cStride, frame, out, width / 2);
        return true;
    }

    public void release() {
        if (camera != null) {
            try {
                // The callback is cleared before stopPreview, so no frame arrives for a released
                // camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                Log.e("CameraController", "release: " + e);
            }
            camera = null;
        }
        if (encodingThread != null) {
            // A running encode may finish, but no new tasks are accepted.
            encodingThread.shutdown();
            encodingThread = null;
        }
    }

    /**
     * Changes to the camera on the other side, with the same size, format, surface and encoder. The
     * call screen's cameraId follows, since the encoder turns the frames by it.
     */
    public void switchCamera(int width, int height, int orientation) {
        int other = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (!hasCamera(other))
            return;
        SurfaceHolder previewHolder = holder;
        // imageFormat comes from the last configure call. openCamera has already released the old
        // camera, so after a failure no preview runs.
        if (!openCamera(other, orientation) || !configure(width, height, imageFormat)) {
            Log.e("CameraController", "switching camera failed");
            return;
        }
        // Changed only once the new camera is open and configured.
        VideoCallFrameActivity.cameraId = other;
        try {
            if (previewHolder != null)
                setSurface(previewHolder);
            startPreview();
        } catch (IOException e) {
            Log.e("CameraController", "switchCamera: " + e);
        }
    }

    /** Turns the preview after the screen rotated (displayRotation is a Surface.ROTATION_* value). */
    public void updateRotation(int displayRotation, int width, int height) {
        if (camera == null)
            return;
        setDisplayOrientation(displayRotation);
    }

    private int displayRotation() {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay().getRotation();
        } catch (RuntimeException e) {
            // Without a display rotation, the natural orientation is assumed.
            return Surface.ROTATION_0;
        }
    }

    private void setDisplayOrientation(int displayRotation) {
        int degrees = 0;
        switch (displayRotation) {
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
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The angle combines the sensor's mounting (info.orientation) with the display rotation of
        // the camera in use.
        Camera.getCameraInfo(findCamera(cameraFacing), info);
        int result;
        // For example, a front sensor at 270 with ROTATION_90 gives (360 - 360 % 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the angle is reversed.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // For example, a back sensor at 90 with ROTATION_0 gives 90; with ROTATION_90 it gives
            // 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        try {
            camera.setDisplayOrientation(result);
        } catch (RuntimeException e) {
            Log.w("CameraController", "setDisplayOrientation: " + e);
        }
    }
}
