/*
 * Used as a touch listener, it scales the view to PRESSED_SCALE when the finger goes down and back
 * to full size on up or cancel, each over DURATION_MS.
 */
package com.prilavio.vpsxprint.screens.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a button slightly while it is pressed. The event is not consumed, so the click still
 * happens.
 */
public class ButtonTouchAnimation implements View.OnTouchListener {

    private static final float PRESSED_SCALE = 0.95f;
    private static final long DURATION_MS = 100;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The masked action drops the pointer-index bits. Moves and extra pointers fall through
        // and change nothing.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION_MS).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is treated like up, so a press taken over by a scrolling parent still
                // returns to full size.
                view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION_MS).start();
                break;
        }
        return false;
    }
}
