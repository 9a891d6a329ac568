/*
 * Inflates or wraps the guest registration layout and resolves its header, content layout, guest
 * ID and registration code fields, and two buttons into public final fields. Both inflate
 * overloads delegate to bind, which checks each child by ID in a fixed order and throws, naming
 * the first one absent, instead of returning a binding with gaps.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.session.login.LoginHeader;

/**
 * Binding for the guest registration screen.
 */
public final class ActivityLoginGuestRegBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout screenLayout;

  @NonNull
  public final LoginHeader loginHeader;

  @NonNull
  public final LinearLayout viewLayout;

  @NonNull
  public final EditText guestId;

  @NonNull
  public final EditText registrationCode;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final Button cancelButton;

  /**
   * Private and assigning only final fields, so every instance reflects a layout in which all the
   * views were present.
   */
  private ActivityLoginGuestRegBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout screenLayout,
      @NonNull LoginHeader loginHeader,
      @NonNull LinearLayout viewLayout,
      @NonNull EditText guestId,
      @NonNull EditText registrationCode,
      @NonNull Button registerButton,
      @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.screenLayout = screenLayout;
    this.loginHeader = loginHeader;
    this.viewLayout = viewLayout;
    this.guestId = guestId;
    this.registrationCode = registrationCode;
    this.registerButton = registerButton;
    this.cancelButton = cancelButton;
  }

  /**
   * Returns the FrameLayout root, which is the same object held in screenLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginGuestRegBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginGuestRegBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false, parent serves only to give the root layout params. Attaching
    // happens on the next lines, so passing attachToParent as true with no parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_login_guest_reg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginGuestRegBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The FrameLayout cast precedes every lookup, so a root of the wrong type fails with
      // ClassCastException before any missing ID can be reported.
      FrameLayout screenLayout = (FrameLayout) rootView;
      // Each step records its ID in id before searching. For example, when registration_code is
      // missing, the break leaves id at R.id.registration_code, and register_button and
      // cancel_button are never looked up.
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
      id = R.id.guest_id;
      EditText guestId = ViewBindings.findChildViewById(rootView, id);
      if (guestId == null) {
        break missingId;
      }
      id = R.id.registration_code;
      // findChildViewById is generic, so the EditText type is enforced by the implicit cast on
      // this assignment, not by the lookup itself.
      EditText registrationCode = ViewBindings.findChildViewById(rootView, id);
      if (registrationCode == null) {
        break missingId;
      }
      id = R.id.register_button;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // Reaching this return means all six searches found their views, so the constructor receives
      // no null.
      return new ActivityLoginGuestRegBinding((FrameLayout) rootView, screenLayout, loginHeader, viewLayout, guestId, registrationCode, registerButton, cancelButton);
    }
    // Reached only through a break. getResourceName supplies a readable ID for the unchecked
    // exception's message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
