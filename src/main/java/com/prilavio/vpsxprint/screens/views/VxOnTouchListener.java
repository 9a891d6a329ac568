/*
 * Feeds a view's touches to a gesture detector and calls onTap for each single tap; a subclass
 * puts its action in onTap.
 */
package com.prilavio.vpsxprint.screens.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on a view into taps; subclasses override onTap.
 */
public class VxOnTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public VxOnTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is required, or the detector receives none of the later
                // events and onSingleTapUp never fires.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Fires on finger-up without waiting to rule out a double tap.
                onTap();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's result is returned, so the touch counts as consumed whenever it claims
        // the event, which onDown always does.
        return gestureDetector.onTouchEvent(event);
    }

    public void onTap() {
    }
}
