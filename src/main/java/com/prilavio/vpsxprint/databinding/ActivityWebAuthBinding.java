/*
 * Holds a single WebView, found under a FrameLayout root, for the web authorisation screen.
 * inflate builds the layout and hands it to bind. bind requires that view and otherwise throws a
 * NullPointerException carrying its resource name.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for the in-app browser used for gateway authorisation.
 */
public final class ActivityWebAuthBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The only child held. Page loading, settings and clients are all configured by the caller
   * through this reference.
   */
  @NonNull
  public final WebView webAuthWebview;

  private ActivityWebAuthBinding(@NonNull FrameLayout rootView,
      @NonNull WebView webAuthWebview) {
    this.rootView = rootView;
    this.webAuthWebview = webAuthWebview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the root's XML layout params unapplied until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs the root's layout params and is never attached here. attachToParent
    // true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_web_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebAuthBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.web_auth_webview;
      WebView webAuthWebview = ViewBindings.findChildViewById(rootView, id);
      if (webAuthWebview == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root. Another root type throws ClassCastException after
      // the WebView was found.
      return new ActivityWebAuthBinding((FrameLayout) rootView, webAuthWebview);
    }
    // Runs only when web_auth_webview is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
