/*
 * Handles touches on the contact view's side index. Every event stores its coordinates in
 * ContactViewActivity's static fields and then calls handleSideIndexTouch. Down and move set the
 * pressed background, and up hides the preview and restores the normal background. The gesture
 * detector's result decides whether the event is consumed.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.inaani.R;

class SideIndexTouchListener implements View.OnTouchListener {

    final ContactViewActivity activity;

    SideIndexTouchListener(ContactViewActivity sideIndexOwner) {
        this.activity = sideIndexOwner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        ContactViewActivity.sideIndexX = event.getX();
        ContactViewActivity.sideIndexY = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE ) {
            activity.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
        }
        activity.handleSideIndexTouch();

        if( event.getAction() == MotionEvent.ACTION_UP ) {
            activity.indexPreview.setVisibility(View.INVISIBLE);
            activity.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
        }

        return activity.gestureDetector.onTouchEvent(event);
    }

}
