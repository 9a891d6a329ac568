/*
 * Shows a centred image and text over the screen's content. create adds the view hidden, so
 * callers set the image and text and then call show or hide as the content changes.
 */
package com.prilavio.vpsxprint.screens.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;

/**
 * A centred image and text over the screen's content, e.g. for an empty list.
 */
public class VxOverlayView {

    private final View view;

    private VxOverlayView(View view) {
        this.view = view;
    }

    /** Adds a hidden overlay to the activity's content; null when there is no activity. */
    public static VxOverlayView create(Activity activity) {
        if (activity == null) {
            return null;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Inflated against the content frame for its layout parameters but attached only on the
        // next line, so it sits above the screen's layout.
        View view = activity.getLayoutInflater().inflate(R.layout.overlay_view, content, false);
        // Starts hidden so an empty state appears only when show is called.
        view.setVisibility(View.GONE);
        content.addView(view);
        return new VxOverlayView(view);
    }

    public void setImage(int resId) {
        ImageView image = view.findViewById(R.id.overlay_view_image);
        image.setImageResource(resId);
        // The image is made visible here, so an overlay without setImage shows text only; it is
        // tinted white or gray for the current theme.
        image.setVisibility(View.VISIBLE);
        VxInterface.updateDefaultImageColor(view.getContext(), image);
    }

    public void setText(int resId) {
        ((TextView) view.findViewById(R.id.overlay_view_text)).setText(resId);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }
}
