/*
 * Gives typed access to the nine views of the row_print_options_list_expanded layout under a
 * FrameLayout root. It carries the same six children as RowPrintOptionsListBinding, looked up in
 * the same order, followed by card_view_inner_list and recycler_view. inflate creates the tree
 * detached, attaches it only on request, and passes it to bind; bind returns an immutable binding
 * when all eight children exist and otherwise throws naming the first missing ID.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.prilavio.vpsxprint.R;

/**
 * Binding for an expanded print option row with the list of its values.
 */
public final class RowPrintOptionsListExpandedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final CardView cardViewInner;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ImageView listIcon;

  @NonNull
  public final TextView listItem;

  @NonNull
  public final TextView listLabel;

  /**
   * A second inner card, bound after the six header views.
   */
  @NonNull
  public final CardView cardViewInnerList;

  /**
   * Typed as the androidx RecyclerView; the binding only exposes it, and giving it an adapter and
   * layout manager is left to the caller.
   */
  @NonNull
  public final RecyclerView recyclerView;

  private RowPrintOptionsListExpandedBinding(@NonNull FrameLayout rootView, @NonNull CardView cardView, @NonNull CardView cardViewInner, @NonNull LinearLayout layout, @NonNull ImageView listIcon, @NonNull TextView listItem, @NonNull TextView listLabel, @NonNull CardView cardViewInnerList, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.cardViewInner = cardViewInner;
    this.layout = layout;
    this.listIcon = listIcon;
    this.listItem = listItem;
    this.listLabel = listLabel;
    this.cardViewInnerList = cardViewInnerList;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflated row is detached and its root has no LayoutParams from
   * inflation.
   */
  @NonNull
  public static RowPrintOptionsListExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPrintOptionsListExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes LayoutParams; the later addView does the attaching and requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.row_print_options_list_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPrintOptionsListExpandedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first six lookups match RowPrintOptionsListBinding one for one, so the same layout IDs
      // serve both rows.
      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }
      id = R.id.card_view_inner;
      CardView cardViewInner = ViewBindings.findChildViewById(rootView, id);
      if (cardViewInner == null) {
        break missingId;
      }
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
      // The two list lookups come last, so a layout missing a header view is reported under that
      // header ID even if these are also absent.
      id = R.id.card_view_inner_list;
      CardView cardViewInnerList = ViewBindings.findChildViewById(rootView, id);
      if (cardViewInnerList == null) {
        break missingId;
      }
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }
      // The root is cast to FrameLayout only after all eight children are found, so a wrong root
      // type surfaces as ClassCastException only when the children are complete.
      return new RowPrintOptionsListExpandedBinding((FrameLayout) rootView, cardView, cardViewInner, layout, listIcon, listItem, listLabel, cardViewInnerList, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
