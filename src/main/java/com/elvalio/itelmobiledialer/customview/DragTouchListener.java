/*
 * Moves a view so it follows a finger drag, keeps it inside the rectangle of a second "bounds"
 * view, and passes confirmed single taps to the video-call activity. Every touch event goes to a
 * gesture detector first, so taps are seen whether or not dragging is enabled. When dragging is
 * enabled, a switch on the action tracks one active pointer. That switch keeps the view's position
 * in viewX/viewY and adds each move's offset from the down point. ACTION_UP zeroes the position so
 * the next ACTION_DOWN reads the view's real location again.
 */
package com.elvalio.itelmobiledialer.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

@SuppressLint("NewApi")
public class DragTouchListener implements View.OnTouchListener {
    private final Context context;
    /**
     * Left/top the listener will give the dragged view through setX/setY; zero marks it as
     * unknown, so the next ACTION_DOWN reloads it from the view.
     */
    private float viewX;
    private float viewY;
    /**
     * Touch point of the last ACTION_DOWN, subtracted from each move to get the drag offset.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Clamp limits are refilled on every move from the bounds view's current position and size, so
     * they follow layout changes.
     */
    private float minX;
    private float minY;
    private float maxY;
    private float maxX;
    private View draggedView = null;
    /**
     * Set true by the constructor; when false, only the gesture detector sees events and the view
     * does not move.
     */
    private boolean enabled;
    private View boundsView;
    /**
     * Pointer whose motion drives the drag: -1 means none; set on down, handed over on pointer-up,
     * cleared on cancel.
     */
    private int activePointerId = -1;
    VideoCallFrameActivity videoActivity;
    GestureDetectorCompat gestureDetector;

    /**
     * The activity argument is cast to VideoCallFrameActivity here, so passing any other activity
     * throws ClassCastException at construction.
     */
    public DragTouchListener(Context context, Activity videoActivity, View draggedView, View boundsView) {
        this.draggedView = draggedView;
        this.enabled = true;
        this.context = context;
        this.boundsView = boundsView;
        gestureDetector = new GestureDetectorCompat(context, new GestureTapListener());
        this.videoActivity = (VideoCallFrameActivity) videoActivity;

    }
    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Fed before the switch and regardless of enabled, so single taps still reach the activity
        // even though this method consumes every event.
        gestureDetector.onTouchEvent(event);

        if (enabled)
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    float x = event.getX(activePointerId);
                    float y = event.getY(activePointerId);

                    touchStartX = x;
                    touchStartY = y;

                    // A view really at 0 is also reloaded here, which gives the same value; after
                    // ACTION_CANCEL the kept position is reused as it is.
                    if(viewX==0)
                        viewX = draggedView.getX();
                    if(viewY ==0)
                        viewY = draggedView.getY();

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Maps the stored pointer id to its index in this event, since indices can
                    // shift as fingers go down and up.
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);

                    // The listener sits on the dragged view, so x and y are relative to it; once
                    // the view has followed the finger, a finger held still gives the down point
                    // again and a zero offset.
                    float diffX = x - touchStartX;
                    float diffY = y - touchStartY;

                    // Worked example: viewX 100, down at x 20, move at x 35 gives diffX 15 and
                    // viewX 115.
                    viewX += diffX;
                    viewY += diffY;

                    // Example: bounds at x 0 with width 1080 and a 300-wide dragged view give maxX
                    // 780, so a viewX of 900 is pulled back to 780.
                    try{
                        minX = boundsView.getX();
                        minY = boundsView.getY();
                        maxX = boundsView.getX()
                                + boundsView.getWidth()
                                - draggedView.getWidth();
                        maxY = boundsView.getY()
                                + boundsView.getHeight()
                                - draggedView.getHeight();

                        if(viewX < minX){
                            viewX = minX;
                        }
                        if(viewX> maxX){
                            viewX = maxX;
                        }
                        if(viewY< minY){
                            viewY = minY;
                        }
                        if(viewY> maxY){
                            viewY = maxY;
                        }
                    }
                    catch (Exception e){
                        // Any exception is printed and swallowed, and the position as it stands at
                        // that point is still applied below.
                        e.printStackTrace();
                    }

                    // Set new position
                    draggedView.setX(viewX);
                    draggedView.setY(viewY);

                    break;

                case MotionEvent.ACTION_UP:
                    // Zeroing makes the next ACTION_DOWN take the view's actual position instead
                    // of this drag's result.
                    viewX = 0;
                    viewY = 0;
                    touchStartX = 0;
                    touchStartY = 0;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Extracts the index of the lifted pointer from the action bits.
                    int upPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                    int pointerId = event.getPointerId(upPointerIndex);

                    if (pointerId == activePointerId) {
                        // If the tracked finger lifts, tracking moves to the other pointer. For
                        // example, when index 0 lifts, the pointer at index 1 takes over.
                        int newPointerIndex = upPointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Only the pointer is forgotten; viewX/viewY are kept, so the next ACTION_DOWN
                    // reuses them as long as they are nonzero.
                    activePointerId = -1;
                    break;
            }

        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Single-tap confirmation waits until no second tap follows, so a double tap never calls
     * onSingleTap or toggleVideoSize; double taps are consumed and do nothing.
     */
    class GestureTapListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            videoActivity.onSingleTap();
            videoActivity.toggleVideoSize();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

}
