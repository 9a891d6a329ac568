/*
 * Inflates or wraps the guest authentication layout and exposes its header, content layout, guest
 * ID and code fields, authenticate button, change-user text and cancel button as public final
 * fields. Every route to an instance passes through bind, which checks the seven children by ID in
 * a fixed order and throws, naming the first missing one, instead of returning a partial binding.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * Binding for the guest authentication screen.
 */
public final class ActivityLoginGuestAuthBinding implements ViewBinding {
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
  public final EditText authenticationCode;

  @NonNull
  public final Button authenticateButton;

  @NonNull
  public final TextView changeUser;

  @NonNull
  public final Button cancelButton;

  /**
   * Private, with every field final, so an instance always holds the views that bind found and
   * they never change.
   */
  private ActivityLoginGuestAuthBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout screenLayout,
      @NonNull LoginHeader loginHeader,
      @NonNull LinearLayout viewLayout,
      @NonNull EditText guestId,
      @NonNull EditText authenticationCode,
      @NonNull Button authenticateButton,
      @NonNull TextView changeUser,
      @NonNull Button cancelButton) {
    this.rootView = rootView;
    this.screenLayout = screenLayout;
    this.loginHeader = loginHeader;
    this.viewLayout = viewLayout;
    this.guestId = guestId;
    this.authenticationCode = authenticationCode;
    this.authenticateButton = authenticateButton;
    this.changeUser = changeUser;
    this.cancelButton = cancelButton;
  }

  /**
   * Returns the FrameLayout root, the same object that screenLayout refers to.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginGuestAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginGuestAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root layout params for that parent
    // type. The explicit addView that follows requires parent to be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login_guest_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginGuestAuthBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Because the cast comes before any lookup, a root that is not a FrameLayout fails with
      // ClassCastException rather than a missing-view error.
      FrameLayout screenLayout = (FrameLayout) rootView;
      // Before each search, id is set to the ID about to be looked up, so a break leaves it on the
      // first view that was not found. For example, a layout that has guest_id but lacks
      // authentication_code reports authentication_code.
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
      id = R.id.authentication_code;
      EditText authenticationCode = ViewBindings.findChildViewById(rootView, id);
      if (authenticationCode == null) {
        break missingId;
      }
      id = R.id.authenticate_button;
      Button authenticateButton = ViewBindings.findChildViewById(rootView, id);
      if (authenticateButton == null) {
        break missingId;
      }
      id = R.id.change_user;
      // changeUser is bound as a TextView, not a Button. Any view with this ID that is a TextView
      // or a subclass assigns without error.
      TextView changeUser = ViewBindings.findChildViewById(rootView, id);
      if (changeUser == null) {
        break missingId;
      }
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // Seven successful lookups lead here, so the constructor never receives null.
      return new ActivityLoginGuestAuthBinding((FrameLayout) rootView, screenLayout, loginHeader, viewLayout, guestId, authenticationCode, authenticateButton, changeUser, cancelButton);
    }
    // Reached only through a break. getResourceName turns id into its resource name for the
    // message of the unchecked exception thrown next.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
