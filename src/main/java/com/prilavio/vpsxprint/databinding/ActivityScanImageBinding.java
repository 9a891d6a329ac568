/*
 * Binds the scan-image layout, whose only required child is a FrameLayout with id content. The
 * root must be a FrameLayout and is exposed as both getRoot() and frameLayout. bind throws a
 * NullPointerException naming content if that child is absent.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

public final class ActivityScanImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout content;

  /**
   * Not a separate view: bind passes rootView for it, so frameLayout and getRoot() return the same
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout frameLayout;

  private ActivityScanImageBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull FrameLayout frameLayout) {
    this.rootView = rootView;
    this.content = content;
    this.frameLayout = frameLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_scan_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanImageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Here id is written only on failure, because there is just one lookup and id is read only
      // after a break.
      FrameLayout content = ViewBindings.findChildViewById(rootView, R.id.content);
      if (content == null) {
        id = R.id.content;
        break missingId;
      }

      // rootView is cast twice to fill both rootView and frameLayout. A root that is not a
      // FrameLayout throws a ClassCastException here.
      return new ActivityScanImageBinding((FrameLayout) rootView, content,
          (FrameLayout) rootView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
