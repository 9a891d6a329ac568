/*
 * Exposes the scan upload screen's cancel button, progress text and content layout, under a
 * FrameLayout root, as typed fields. The inflate methods build the tree and hand it to bind. bind
 * looks up each required child in a fixed order and either returns a binding or throws, naming the
 * first id it could not find.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/** Binding for the scan upload screen (activity_scan_upload). */
public final class ActivityScanUploadBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final LinearLayout scanUploadLayout;

  private ActivityScanUploadBinding(@NonNull FrameLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView progressText, @NonNull LinearLayout scanUploadLayout) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.progressText = progressText;
    this.scanUploadLayout = scanUploadLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The last argument is always false, so bind receives the layout's own root and not the
    // parent. Attaching, when asked for, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_scan_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanUploadBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The lookups run in this order. With both cancel_button and progress_text absent, the
      // exception names only cancel_button.
      id = R.id.cancel_button;
      // findChildViewById is generic, so this assignment casts the result to Button. A view of
      // another type under this id throws ClassCastException instead of taking the missing-id
      // path.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.scan_upload_layout;
      LinearLayout scanUploadLayout = ViewBindings.findChildViewById(rootView, id);
      if (scanUploadLayout == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout. A root of another type fails here even
      // though every lookup succeeded.
      return new ActivityScanUploadBinding((FrameLayout) rootView, cancelButton, progressText,
          scanUploadLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
