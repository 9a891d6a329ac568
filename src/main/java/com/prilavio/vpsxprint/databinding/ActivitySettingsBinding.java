/*
 * Binds the settings screen's layout. inflate loads R.layout.activity_settings, and bind casts the
 * root to FrameLayout, keeping it also as screenLayout. bind then looks up the session-info layout
 * and the settings ListView, and throws a NullPointerException naming the first id that is
 * missing.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Holds three views plus the private root. screenLayout and rootView point to the same
 * FrameLayout.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout screenLayout;

  @NonNull
  public final RelativeLayout serverSessionInfoViewLayout;

  @NonNull
  public final ListView settingsListView;

  private ActivitySettingsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout screenLayout,
      @NonNull RelativeLayout serverSessionInfoViewLayout, @NonNull ListView settingsListView) {
    this.rootView = rootView;
    this.screenLayout = screenLayout;
    this.serverSessionInfoViewLayout = serverSessionInfoViewLayout;
    this.settingsListView = settingsListView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned root is the layout's FrameLayout. The manual
    // addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a FrameLayout fails with a
      // ClassCastException even if a child is also missing.
      FrameLayout screenLayout = (FrameLayout) rootView;
      // id is set before each lookup so that a break leaves it naming the view that was not found.
      id = R.id.server_session_info_view_layout;
      RelativeLayout serverSessionInfoViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverSessionInfoViewLayout == null) {
        break missingId;
      }
      id = R.id.settings_list_view;
      ListView settingsListView = ViewBindings.findChildViewById(rootView, id);
      if (settingsListView == null) {
        break missingId;
      }

      // Reached only when both lookups succeed. The root is passed twice, as rootView and as
      // screenLayout.
      return new ActivitySettingsBinding((FrameLayout) rootView, screenLayout,
          serverSessionInfoViewLayout, settingsListView);
    }
    // Turns the missing numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
