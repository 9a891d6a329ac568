/*
 * Builds the connect screen's binding by inflating its layout or wrapping a root that already
 * exists. It then resolves the header, the content layout, the URL field, the two buttons and one
 * more layout into public final fields. inflate always hands off to bind, and bind returns only
 * when every looked-up view is present; otherwise it throws, naming the first absent ID.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.screens.views.VxEditText;
import com.prilavio.vpsxprint.session.login.LoginHeader;

/**
 * Binding for the connect screen. screenLayout and rootView hold the same FrameLayout.
 */
public final class ActivityLoginConnectBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout screenLayout;

  @NonNull
  public final LoginHeader loginHeader;

  @NonNull
  public final LinearLayout viewLayout;

  @NonNull
  public final VxEditText mobileConnectorUrl;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final RelativeLayout hpPrivacyAlert;

  private ActivityLoginConnectBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout screenLayout,
      @NonNull LoginHeader loginHeader,
      @NonNull LinearLayout viewLayout,
      @NonNull VxEditText mobileConnectorUrl,
      @NonNull Button connectButton,
      @NonNull Button cancelButton,
      @NonNull RelativeLayout hpPrivacyAlert) {
    this.rootView = rootView;
    this.screenLayout = screenLayout;
    this.loginHeader = loginHeader;
    this.viewLayout = viewLayout;
    this.mobileConnectorUrl = mobileConnectorUrl;
    this.connectButton = connectButton;
    this.cancelButton = cancelButton;
    this.hpPrivacyAlert = hpPrivacyAlert;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers get the concrete root without a
   * cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the root layout params sized for that
    // parent. addView below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginConnectBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a FrameLayout throws
      // ClassCastException even when every child view exists.
      FrameLayout screenLayout = (FrameLayout) rootView;
      // The lookup order decides which missing ID gets reported. id is overwritten before each
      // search, so a layout lacking both connect_button and cancel_button reports connect_button,
      // because that search comes first.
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
      id = R.id.mobile_connector_url;
      // findChildViewById is generic, so the VxEditText type is checked only by the assignment's
      // implicit cast. A view with this ID of another type throws ClassCastException here instead
      // of breaking out.
      VxEditText mobileConnectorUrl = ViewBindings.findChildViewById(rootView, id);
      if (mobileConnectorUrl == null) {
        break missingId;
      }
      id = R.id.connect_button;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }
      id = R.id.hp_privacy_alert;
      RelativeLayout hpPrivacyAlert = ViewBindings.findChildViewById(rootView, id);
      if (hpPrivacyAlert == null) {
        break missingId;
      }

      // Every argument is non-null at this point, because any null result has already left the
      // block through a break.
      return new ActivityLoginConnectBinding((FrameLayout) rootView, screenLayout, loginHeader, viewLayout, mobileConnectorUrl, connectButton, cancelButton, hpPrivacyAlert);
    }
    // Reached only through a break. getResourceName converts the numeric id into a readable
    // resource name for the message, and NullPointerException is unchecked, so callers of bind and
    // inflate need no try block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
