/*
 * Maps the debug logging screen, rooted in a FrameLayout, to typed fields: start, stop and
 * create-log buttons, an action button row, a status area with an image and a label, and a nested
 * FrameLayout. inflate produces the tree and delegates to bind. bind needs all eight children and
 * stops at the first one missing. The binding only holds references, and the code that owns it is
 * responsible for showing state or reacting to clicks.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for the debug logging screen.
 */
public final class ActivitySettingsDebuggingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  /**
   * Typed as FrameLayout, so bind casts whatever view has this id to FrameLayout. Another view
   * type under the id throws ClassCastException.
   */
  @NonNull
  public final FrameLayout coordinatorLayout;

  @NonNull
  public final Button createLogButton;

  @NonNull
  public final Button startButton;

  /**
   * statusView, statusViewImage and statusViewLabel are three independent lookups, so the image
   * and the label must each exist, not just their container.
   */
  @NonNull
  public final LinearLayout statusView;

  @NonNull
  public final ImageView statusViewImage;

  @NonNull
  public final TextView statusViewLabel;

  @NonNull
  public final Button stopButton;

  private ActivitySettingsDebuggingBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionButtons,
      @NonNull FrameLayout coordinatorLayout,
      @NonNull Button createLogButton,
      @NonNull Button startButton,
      @NonNull LinearLayout statusView,
      @NonNull ImageView statusViewImage,
      @NonNull TextView statusViewLabel,
      @NonNull Button stopButton) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.coordinatorLayout = coordinatorLayout;
    this.createLogButton = createLogButton;
    this.startButton = startButton;
    this.statusView = statusView;
    this.statusViewImage = statusViewImage;
    this.statusViewLabel = statusViewLabel;
    this.stopButton = stopButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsDebuggingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the XML root's layout params are not applied until the returned root is
    // added to a container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsDebuggingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind always gets the layout's own root. If attachToParent is
    // true, the next line attaches it, and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_settings_debugging, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsDebuggingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.action_buttons;
      // The assignment casts the found view to LinearLayout. A wrong type throws
      // ClassCastException instead of breaking out to the missing-id message.
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }
      id = R.id.coordinatorLayout;
      FrameLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }
      id = R.id.create_log_button;
      Button createLogButton = ViewBindings.findChildViewById(rootView, id);
      if (createLogButton == null) {
        break missingId;
      }
      id = R.id.start_button;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }
      id = R.id.status_view;
      LinearLayout statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }
      id = R.id.status_view_image;
      ImageView statusViewImage = ViewBindings.findChildViewById(rootView, id);
      if (statusViewImage == null) {
        break missingId;
      }
      id = R.id.status_view_label;
      TextView statusViewLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusViewLabel == null) {
        break missingId;
      }
      id = R.id.stop_button;
      Button stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }
      // Only reached after all eight lookups succeed, so every field of the new instance is
      // non-null. A root that is not a FrameLayout still fails at this cast.
      return new ActivitySettingsDebuggingBinding((FrameLayout) rootView, actionButtons, coordinatorLayout, createLogButton, startButton, statusView, statusViewImage, statusViewLabel, stopButton);
    }
    // id still holds the id of the failed lookup. For example, if only stop_button is absent, all
    // seven earlier lookups run and the message names stop_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
