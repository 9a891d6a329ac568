/*
 * Binds one About row: a LinearLayout root holding an icon, a label, a value, a RelativeLayout and
 * a separator. inflate creates a row and passes it to bind. The three-argument form lets a caller
 * inflate against a container so the row's layout params apply, without attaching it. bind
 * requires all five children and names the first one missing.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for an About row: icon, label and value.
 */
public final class RowAboutListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final RelativeLayout layout;

  /**
   * Typed as plain View, so any view type under this id satisfies the lookup and no cast can fail.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TextView value;

  private RowAboutListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView icon,
      @NonNull TextView label,
      @NonNull RelativeLayout layout,
      @NonNull View separator,
      @NonNull TextView value) {
    this.rootView = rootView;
    this.icon = icon;
    this.label = label;
    this.layout = layout;
    this.separator = separator;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowAboutListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row root's XML layout params are dropped until the row is added
    // to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowAboutListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. attachToParent true adds the row afterwards and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.row_about_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowAboutListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }
      id = R.id.layout;
      // The assignment casts whatever has the id layout to RelativeLayout. Another type throws
      // ClassCastException.
      RelativeLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }
      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }
      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }
      // A root that is not a LinearLayout fails this cast even when all five children were found.
      return new RowAboutListBinding((LinearLayout) rootView, icon, label, layout, separator, value);
    }
    // id names the first of icon, label, layout, separator and value, in that order, that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
