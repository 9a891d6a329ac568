/*
 * Wraps the QR scanner layout so callers get its camera preview, list container and printer
 * RecyclerView as typed fields rather than looking up ids again. Either inflate method builds the
 * view tree and passes its root to bind. bind resolves each child, requires all three, and returns
 * an instance whose final fields stay tied to that one tree.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.prilavio.vpsxprint.R;

/**
 * Binding for the QR code scanner screen.
 */
public final class ActivityQrCodeReaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Only the reference is held here; starting a camera or attaching a preview is done by the code
   * that owns the binding.
   */
  @NonNull
  public final PreviewView cameraView;

  @NonNull
  public final LinearLayout listView;

  @NonNull
  public final RecyclerView printerList;

  private ActivityQrCodeReaderBinding(@NonNull FrameLayout rootView, @NonNull PreviewView cameraView, @NonNull LinearLayout listView, @NonNull RecyclerView printerList) {
    this.rootView = rootView;
    this.cameraView = cameraView;
    this.listView = listView;
    this.printerList = printerList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrCodeReaderBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated with no parent, so the layout params written on its XML root are not
    // applied until it is placed in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrCodeReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are resolved against it, and the root
    // is never attached here. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_qr_code_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrCodeReaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup, so after a break it still holds the id that was not
      // found. For example, if list_view is absent, the message names list_view and printer_list
      // is never searched.
      id = R.id.camera_view;
      PreviewView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }
      id = R.id.list_view;
      LinearLayout listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }
      id = R.id.printer_list;
      RecyclerView printerList = ViewBindings.findChildViewById(rootView, id);
      if (printerList == null) {
        break missingId;
      }
      return new ActivityQrCodeReaderBinding((FrameLayout) rootView, cameraView, listView, printerList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
