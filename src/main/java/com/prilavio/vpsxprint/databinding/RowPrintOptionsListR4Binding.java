/*
 * Binds the row_print_options_list_r4 layout: a LinearLayout root with an inner LinearLayout, an
 * icon and two text views. It has the same last four children as RowPrintOptionsListBinding but no
 * card views and a LinearLayout root. inflate builds the tree detached, attaches it only on
 * request, and calls bind, which finds layout, list_icon, list_item and list_label in order and
 * throws on the first absent ID.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.prilavio.vpsxprint.R;

/**
 * Binding for a print option row of the older display versions.
 */
public final class RowPrintOptionsListR4Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A child found by the ID layout, separate from the root LinearLayout returned by getRoot.
   */
  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageView listIcon;

  @NonNull
  public final TextView listItem;

  @NonNull
  public final TextView listLabel;

  private RowPrintOptionsListR4Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout layout, @NonNull ImageView listIcon, @NonNull TextView listItem, @NonNull TextView listLabel) {
    this.rootView = rootView;
    this.layout = layout;
    this.listIcon = listIcon;
    this.listItem = listItem;
    this.listLabel = listLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPrintOptionsListR4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPrintOptionsListR4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the row; attaching happens in addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.row_print_options_list_r4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPrintOptionsListR4Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Because id is updated before each lookup, the error path names exactly the child that was
      // missing, for example list_item when only that ID is absent.
      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }
      id = R.id.list_icon;
      ImageView listIcon = ViewBindings.findChildViewById(rootView, id);
      if (listIcon == null) {
        break missingId;
      }
      id = R.id.list_item;
      TextView listItem = ViewBindings.findChildViewById(rootView, id);
      if (listItem == null) {
        break missingId;
      }
      id = R.id.list_label;
      TextView listLabel = ViewBindings.findChildViewById(rootView, id);
      if (listLabel == null) {
        break missingId;
      }
      return new RowPrintOptionsListR4Binding((LinearLayout) rootView, layout, listIcon, listItem, listLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
