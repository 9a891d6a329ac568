/*
 * Holds typed references to the four required children of the row_main_list layout under a
 * FrameLayout root. inflate builds the view tree and passes it to bind, which looks up
 * card_view_inner, color_view, gradient_alpha_view_image and main_list_text in that order and
 * throws on the first one it cannot find. The finished binding is immutable, and getRoot hands
 * back the FrameLayout for the caller to place in a list.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.screens.views.GradientAlphaView;

/**
 * Binding for a main menu row (RELEASE_5 layout).
 */
public final class RowMainListBinding implements ViewBinding {
  /**
   * The root here is a FrameLayout and has no public field of its own; reach it through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView cardViewInner;

  @NonNull
  public final View colorView;

  @NonNull
  public final GradientAlphaView gradientAlphaViewImage;

  @NonNull
  public final TextView mainListText;

  private RowMainListBinding(@NonNull FrameLayout rootView,
      @NonNull CardView cardViewInner,
      @NonNull View colorView,
      @NonNull GradientAlphaView gradientAlphaViewImage,
      @NonNull TextView mainListText) {
    this.rootView = rootView;
    this.cardViewInner = cardViewInner;
    this.colorView = colorView;
    this.gradientAlphaViewImage = gradientAlphaViewImage;
    this.mainListText = mainListText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given: the row is returned detached and its root gets no LayoutParams from
   * inflation.
   */
  @NonNull
  public static RowMainListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowMainListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_main_list, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowMainListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.card_view_inner;
      CardView cardViewInner = ViewBindings.findChildViewById(rootView, id);
      if (cardViewInner == null) {
        break missingId;
      }
      id = R.id.color_view;
      View colorView = ViewBindings.findChildViewById(rootView, id);
      if (colorView == null) {
        break missingId;
      }
      id = R.id.gradient_alpha_view_image;
      // The lookup is generic, so the found view becomes a GradientAlphaView by assignment; a view
      // of another class under this ID fails with ClassCastException, not through the missing-ID
      // path.
      GradientAlphaView gradientAlphaViewImage = ViewBindings.findChildViewById(rootView, id);
      if (gradientAlphaViewImage == null) {
        break missingId;
      }
      id = R.id.main_list_text;
      TextView mainListText = ViewBindings.findChildViewById(rootView, id);
      if (mainListText == null) {
        break missingId;
      }
      // The root cast to FrameLayout happens only here, after all four lookups succeed, so a wrong
      // root type is reported only when every child is present.
      return new RowMainListBinding((FrameLayout) rootView, cardViewInner, colorView, gradientAlphaViewImage, mainListText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
