/*
 * Inflates a bubble layout chosen by the arrow direction into the given container or the activity
 * content and sets its text. Once the bubble is laid out, it is moved so the arrow meets the
 * screen point. A second, delayed post removes it and then calls onDone.
 */
package com.prilavio.vpsxprint.screens.views;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;

/**
 * A timed help bubble pointing at a screen position. After durationMs it is removed and onDone (if
 * any) runs, so callers chain several tags.
 */
public class HelpTag {

    /** Where the arrow sits: below the bubble (at its left edge or centred) or on its right. */
    public enum ArrowDirection { ARROW_DOWN, ARROW_DOWN_FLOAT_CENTER, ARROW_RIGHT }

    /**
     * @param at the point the arrow touches, in screen coordinates
     */
    public static void displayHelp(Activity activity, String text, ViewGroup container, Point at,
                                   ArrowDirection direction, int durationMs, Runnable onDone) {
        // With no activity nothing is shown and onDone never runs, so a chain stops here.
        if (activity == null) {
            return;
        }
        ViewGroup parent = container != null ? container : activity.findViewById(android.R.id.content);
        View tag = activity.getLayoutInflater().inflate(
                direction == ArrowDirection.ARROW_RIGHT ? R.layout.help_tag_right : R.layout.help_tag_down, parent, false);
        ((TextView) tag.findViewById(R.id.help_tag_text)).setText(text);
        parent.addView(tag, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        int[] origin = new int[2];
        // The container's screen origin converts the screen point into coordinates local to the
        // container, as setX and setY need.
        parent.getLocationOnScreen(origin);
        // Placed once measured: the bubble ends at the point (above it, or left of it).
        tag.post(() -> {
            int x = at.x - origin[0];
            int y = at.y - origin[1];
            if (direction == ArrowDirection.ARROW_RIGHT) {
                // Example: point (500, 800), origin (0, 200) and a 300 by 100 bubble. A right
                // arrow gives x 200, y 550. A down arrow gives x 500, y 500, and the centred
                // variant gives x 350.
                x -= tag.getWidth();
                y -= tag.getHeight() / 2;
            } else {
                if (direction == ArrowDirection.ARROW_DOWN_FLOAT_CENTER) {
                    x -= tag.getWidth() / 2;
                }
                y -= tag.getHeight();
            }
            // Only the left and top are clamped, so a bubble can still run past the right or
            // bottom edge.
            tag.setX(Math.max(0, x));
            tag.setY(Math.max(0, y));
        });
        // The delay counts from this call, not from placement, and onDone runs only after the
        // bubble is removed.
        tag.postDelayed(() -> {
            parent.removeView(tag);
            if (onDone != null) {
                onDone.run();
            }
        }, durationMs);
    }
}
