/*
 * Wraps the bottom bar's layout in a LinearLayout and lets scan screens change it: hide or show
 * the whole bar, set the label text, turn the button into a Done button, or hide the icon or the
 * button. Hidden parts use GONE, so they take no space in the layout.
 */
package com.prilavio.vpsxprint.securescan.screens;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavio.vpsxprint.R;

/**
 * The bar at the bottom of the scan screens: a document icon, a file name or label, and a button whose
 * android:onClick is the host activity's buttonTapped(View).
 */
public class ScanBottomView extends LinearLayout {
    private final ImageView docImage;
    private final TextView fileName;
    private final Button button;

    public ScanBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attachToRoot true adds the layout's views to this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.scan_bottom_view, this, true);
        docImage = findViewById(R.id.scan_bottom_doc_image);
        fileName = findViewById(R.id.scan_bottom_file_name);
        button = findViewById(R.id.scan_bottom_button);
    }

    public void hide() { setVisibility(View.GONE); }

    public void show() { setVisibility(View.VISIBLE); }

    public void setFileName(String name) { fileName.setText(name); }

    public void setDoneButton() {
        button.setText(R.string.Done);
        button.setVisibility(View.VISIBLE);
    }

    public void hideDocImage() { docImage.setVisibility(View.GONE); }

    public void hideButton() { button.setVisibility(View.GONE); }
}
