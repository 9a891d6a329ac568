/*
 * Inflates or wraps the gateway sign-in layout and resolves its header, content layout, signed-out
 * label and two buttons into public final fields. Both inflate overloads delegate to bind, which
 * looks each view up by ID in a fixed order and either returns a complete binding or throws,
 * naming the first ID not found.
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
import com.prilavio.vpsxprint.session.login.LoginHeader;

/**
 * Binding for the gateway sign-in screen.
 */
public final class ActivityLoginGatewayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout screenLayout;

  @NonNull
  public final LoginHeader loginHeader;

  @NonNull
  public final LinearLayout viewLayout;

  @NonNull
  public final TextView signedOutLabel;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button cancelButton;

  /**
   * Only bind calls this, so every field is known to be non-null and cannot be reassigned.
   */
  private ActivityLoginGatewayBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout screenLayout,
      @NonNull LoginHeader loginHeader,
      @NonNull LinearLayout viewLayout,
      @NonNull TextView signedOutLabel,
      @NonNull Button loginButton,
      @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.screenLayout = screenLayout;
    this.loginHeader = loginHeader;
    this.viewLayout = viewLayout;
    this.signedOutLabel = signedOutLabel;
    this.loginButton = loginButton;
    this.cancelButton = cancelButton;
  }

  /**
   * Gives callers the root as a FrameLayout, the same object stored in screenLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to derive the root's layout params, with attach set to false. Adding the
    // root is done separately, so attachToParent set to true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_login_gateway, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginGatewayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root must be a FrameLayout. Because this cast comes first, a different root type
      // throws ClassCastException before any ID is checked.
      FrameLayout screenLayout = (FrameLayout) rootView;
      // Setting id before each search is what lets the code after the block report the right view.
      // If signed_out_label is absent, id holds R.id.signed_out_label when the break happens, and
      // the two button lookups never run.
      id = R.id.login_header;
      LoginHeader loginHeader = ViewBindings.findChildViewById(rootView, id);
      if (loginHeader == null) {
        break missingId;
      }
      id = R.id.view_layout;
      LinearLayout viewLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewLayout == null) {
        break missingId;
      }
      id = R.id.signed_out_label;
      TextView signedOutLabel = ViewBindings.findChildViewById(rootView, id);
      if (signedOutLabel == null) {
        break missingId;
      }
      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // All five lookups succeeded to reach this line, so no argument is null.
      return new ActivityLoginGatewayBinding((FrameLayout) rootView, screenLayout, loginHeader, viewLayout, signedOutLabel, loginButton, cancelButton);
    }
    // Reached only through a break. The ID's resource name is placed in the unchecked exception's
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
