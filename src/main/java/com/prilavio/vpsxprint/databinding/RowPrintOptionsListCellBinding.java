/*
 * Binds the row_print_options_list_cell layout: a LinearLayout root holding a label TextView and a
 * LinearLayout with the ID layout. inflate produces the row detached, adds it to a parent only
 * when asked, and calls bind, which looks up label before layout and throws naming whichever is
 * missing first.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.prilavio.vpsxprint.R;

/**
 * Binding for one value in an expanded print option row.
 */
public final class RowPrintOptionsListCellBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView label;

  /**
   * A LinearLayout child distinct from the root, reached through the ID layout; the root itself is
   * only available from getRoot.
   */
  @NonNull
  public final LinearLayout layout;

  private RowPrintOptionsListCellBinding(@NonNull LinearLayout rootView, @NonNull TextView label, @NonNull LinearLayout layout) {
    this.rootView = rootView;
    this.label = label;
    this.layout = layout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPrintOptionsListCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPrintOptionsListCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_print_options_list_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPrintOptionsListCellBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }
      // Checked after label, so a layout lacking both reports label.
      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }
      return new RowPrintOptionsListCellBinding((LinearLayout) rootView, label, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
