/*
 * When a listener is set, it checks each finger-up event against the right and then the left
 * compound drawable. A hit reports that side and consumes the event; every other touch goes to
 * normal EditText handling.
 */
package com.prilavio.vpsxprint.screens.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText whose left and right compound drawables (e.g. a QR or eye icon) act as buttons.
 */
public class VxEditText extends EditText {

    private DrawableClickListener drawableClickListener;

    public VxEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawables();
            // In getCompoundDrawables, index 0 is left and index 2 is right.
            Drawable right = drawables[2];
            Drawable left = drawables[0];
            // Right wins when both sides match. For example, with width 600, right padding 20 and
            // a drawable 48 wide, taps at x 532 or more hit it.
            if (right != null && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                return true;
            }
            if (left != null && event.getX() <= getPaddingLeft() + left.getBounds().width()) {
                drawableClickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
                // Returning true means the base EditText never sees this up event.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
