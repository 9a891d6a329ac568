/*
 * Wraps the row_main_list_r4 layout, whose root is itself a CardView, in typed fields. Inflation
 * goes through inflate and then bind; bind takes the root by cast and then finds card_view_inner,
 * icon_view, main_list_image and main_list_text in that order, throwing on the first that is
 * absent. Once built, the binding's references never change.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for a main menu row (RELEASE_4 layout).
 */
public final class RowMainListR4Binding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Same object as rootView: bind takes it from the root by cast, not by ID, so this field needs
   * no card_view ID in the layout.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final CardView cardViewInner;

  @NonNull
  public final FrameLayout iconView;

  @NonNull
  public final ImageView mainListImage;

  @NonNull
  public final TextView mainListText;

  private RowMainListR4Binding(@NonNull CardView rootView,
      @NonNull CardView cardView,
      @NonNull CardView cardViewInner,
      @NonNull FrameLayout iconView,
      @NonNull ImageView mainListImage,
      @NonNull TextView mainListText) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.cardViewInner = cardViewInner;
    this.iconView = iconView;
    this.mainListImage = mainListImage;
    this.mainListText = mainListText;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowMainListR4Binding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, no attachment, and no LayoutParams derived for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowMainListR4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams here; attaching is left to the addView
    // below, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.row_main_list_r4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowMainListR4Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Casting first means a root of any other class fails with ClassCastException before any
      // child lookup.
      CardView cardView = (CardView) rootView;
      id = R.id.card_view_inner;
      CardView cardViewInner = ViewBindings.findChildViewById(rootView, id);
      if (cardViewInner == null) {
        break missingId;
      }
      id = R.id.icon_view;
      // icon_view must be a FrameLayout; the assignment casts whatever the generic lookup returns.
      FrameLayout iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }
      id = R.id.main_list_image;
      ImageView mainListImage = ViewBindings.findChildViewById(rootView, id);
      if (mainListImage == null) {
        break missingId;
      }
      id = R.id.main_list_text;
      TextView mainListText = ViewBindings.findChildViewById(rootView, id);
      if (mainListText == null) {
        break missingId;
      }
      return new RowMainListR4Binding((CardView) rootView, cardView, cardViewInner, iconView, mainListImage, mainListText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
