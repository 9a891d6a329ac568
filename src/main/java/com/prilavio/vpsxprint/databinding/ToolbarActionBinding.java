/*
 * Wraps the toolbar_action layout, whose root view is itself the toolbar. inflate always inflates
 * detached, attaches by hand when asked, and then hands the view to bind. No child lookup is done,
 * so no missing-view error can arise.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.prilavio.vpsxprint.R;

/**
 * Binding for the action toolbar included in list screens; its root is the toolbar itself.
 */
public final class ToolbarActionBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final Toolbar actionToolbar;

  private ToolbarActionBinding(@NonNull Toolbar rootView,
      @NonNull Toolbar actionToolbar) {
    this.rootView = rootView;
    this.actionToolbar = actionToolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to parent only when attachToParent is true, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.toolbar_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarActionBinding bind(@NonNull View rootView) {
    // Root and field are the same object, so actionToolbar and getRoot() return one view; a root
    // that is not a Toolbar throws ClassCastException.
    Toolbar actionToolbar = (Toolbar) rootView;
    return new ToolbarActionBinding((Toolbar) rootView, actionToolbar);
  }
}
