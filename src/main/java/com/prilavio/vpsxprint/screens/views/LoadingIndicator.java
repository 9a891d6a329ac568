/*
 * Each instance owns at most one overlay view in the activity's content. show creates it on first
 * use, updates its message and raises it; hide only sets it to GONE.
 */
package com.prilavio.vpsxprint.screens.views;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;

/**
 * A modal spinner with an optional message over the whole screen. The overlay is added to the
 * activity's content the first time it is shown and reused after that.
 */
public class LoadingIndicator {

    private final Activity activity;
    private View overlay;

    public LoadingIndicator(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        show(null);
    }

    public void show(String message) {
        if (overlay == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            overlay = activity.getLayoutInflater().inflate(R.layout.loading_indicator, content, false);
            // Added to android.R.id.content so that it spans the whole content area.
            content.addView(overlay);
        }
        TextView text = overlay.findViewById(R.id.loading_indicator_text);
        text.setText(message);
        // A null or empty message hides the text line and leaves only the spinner.
        text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        // Raises the overlay above views added to the content after it was created.
        overlay.bringToFront();
    }

    public void hide() {
        // Calling hide before any show does nothing.
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }
}
