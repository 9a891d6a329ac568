/*
 * Binds the row_main_list_r2 layout: a LinearLayout root with a separator line, an image and a
 * text view. Both inflate overloads inflate the layout detached and then call bind, which fetches
 * the three children in order and either returns a complete, immutable binding or throws naming
 * the first absent ID.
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
 * Binding for a main menu row (RELEASE_2 layout, also the fallback).
 */
public final class RowMainListR2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so bind accepts any view class under line_separator without a cast
   * failure.
   */
  @NonNull
  public final View lineSeparator;

  @NonNull
  public final ImageView mainListImage;

  @NonNull
  public final TextView mainListText;

  private RowMainListR2Binding(@NonNull LinearLayout rootView,
      @NonNull View lineSeparator,
      @NonNull ImageView mainListImage,
      @NonNull TextView mainListText) {
    this.rootView = rootView;
    this.lineSeparator = lineSeparator;
    this.mainListImage = mainListImage;
    this.mainListText = mainListText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowMainListR2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowMainListR2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the row itself; the addView below does the
    // attaching, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.row_main_list_r2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowMainListR2Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Setting id before each lookup is what lets the error path after the block report exactly
      // which ID was missing.
      id = R.id.line_separator;
      View lineSeparator = ViewBindings.findChildViewById(rootView, id);
      if (lineSeparator == null) {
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
      // A root that is not a LinearLayout fails here with ClassCastException, and only after all
      // three children were found.
      return new RowMainListR2Binding((LinearLayout) rootView, lineSeparator, mainListImage, mainListText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
