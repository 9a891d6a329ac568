/*
 * Wraps the views of one inflated row_document_list_r4 layout in typed, non-null fields so callers
 * reach them without repeated lookups. Callers either inflate a fresh row through one of the
 * inflate overloads, both of which end in bind, or hand an already inflated view to bind directly.
 * bind takes the root by cast and then resolves ten child IDs in a fixed order, building the
 * object only once every one is found; the first missing ID aborts the whole bind with an
 * exception naming it. All fields are final and set once in the private constructor, so a binding
 * always matches the view tree it was built from.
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
 * Binding for a document list row (RELEASE_4 layout).
 */
public final class RowDocumentListR4Binding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same CardView object that cardView holds, since bind passes the
   * root for both.
   */
  @NonNull
  private final CardView rootView;

  /**
   * Not looked up by ID: bind casts the root view itself, so this field and rootView refer to the
   * same object.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final CardView cardViewInner;

  @NonNull
  public final TextView documentListDate;

  @NonNull
  public final ImageView documentListImage;

  @NonNull
  public final FrameLayout documentListImageInnerLayout;

  @NonNull
  public final FrameLayout documentListImageLayout;

  @NonNull
  public final View documentListImageLayoutSeparator;

  @NonNull
  public final TextView documentListName;

  @NonNull
  public final TextView documentListSize;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final TextView thumbnailTxt;

  private RowDocumentListR4Binding(@NonNull CardView rootView,
      @NonNull CardView cardView,
      @NonNull CardView cardViewInner,
      @NonNull TextView documentListDate,
      @NonNull ImageView documentListImage,
      @NonNull FrameLayout documentListImageInnerLayout,
      @NonNull FrameLayout documentListImageLayout,
      @NonNull View documentListImageLayoutSeparator,
      @NonNull TextView documentListName,
      @NonNull TextView documentListSize,
      @NonNull ImageView thumbnail,
      @NonNull TextView thumbnailTxt) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.cardViewInner = cardViewInner;
    this.documentListDate = documentListDate;
    this.documentListImage = documentListImage;
    this.documentListImageInnerLayout = documentListImageInnerLayout;
    this.documentListImageLayout = documentListImageLayout;
    this.documentListImageLayoutSeparator = documentListImageLayoutSeparator;
    this.documentListName = documentListName;
    this.documentListSize = documentListSize;
    this.thumbnail = thumbnail;
    this.thumbnailTxt = thumbnailTxt;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no LayoutParams are generated for the row's root and the result is
   * attached nowhere.
   */
  @NonNull
  public static RowDocumentListR4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: attachToParent true requires a non-null parent, because addView is then called
   * on it.
   */
  @NonNull
  public static RowDocumentListR4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so LayoutInflater can build matching LayoutParams for the root;
    // attachToRoot stays false so the return value is the inflated row rather than the parent, and
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.row_document_list_r4, parent, false);
    // addView runs before bind, so a layout with a missing child ID still throws after the row has
    // been added to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing child ID in the order below; a layout
   * lacking document_list_name fails with that name, and any later missing IDs go unreported.
   */
  @NonNull
  public static RowDocumentListR4Binding bind(@NonNull View rootView) {
    int id;
    // Labelled block: each failed lookup breaks out of it, skipping the constructor call and
    // falling through to the error path with id still holding the ID that was not found.
    missingId: {
      // The cast comes before any lookup, so a root that is not a CardView fails with
      // ClassCastException rather than the missing-ID exception.
      CardView cardView = (CardView) rootView;
      // id is assigned before each lookup so that, on break, it holds the ID that failed.
      id = R.id.card_view_inner;
      CardView cardViewInner = ViewBindings.findChildViewById(rootView, id);
      if (cardViewInner == null) {
        break missingId;
      }
      id = R.id.document_list_date;
      TextView documentListDate = ViewBindings.findChildViewById(rootView, id);
      if (documentListDate == null) {
        break missingId;
      }
      id = R.id.document_list_image;
      ImageView documentListImage = ViewBindings.findChildViewById(rootView, id);
      if (documentListImage == null) {
        break missingId;
      }
      id = R.id.document_list_image_inner_layout;
      FrameLayout documentListImageInnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (documentListImageInnerLayout == null) {
        break missingId;
      }
      id = R.id.document_list_image_layout;
      FrameLayout documentListImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (documentListImageLayout == null) {
        break missingId;
      }
      id = R.id.document_list_image_layout_separator;
      View documentListImageLayoutSeparator = ViewBindings.findChildViewById(rootView, id);
      if (documentListImageLayoutSeparator == null) {
        break missingId;
      }
      id = R.id.document_list_name;
      TextView documentListName = ViewBindings.findChildViewById(rootView, id);
      if (documentListName == null) {
        break missingId;
      }
      id = R.id.document_list_size;
      TextView documentListSize = ViewBindings.findChildViewById(rootView, id);
      if (documentListSize == null) {
        break missingId;
      }
      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }
      id = R.id.thumbnail_txt;
      TextView thumbnailTxt = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailTxt == null) {
        break missingId;
      }
      return new RowDocumentListR4Binding((CardView) rootView, cardView, cardViewInner, documentListDate, documentListImage, documentListImageInnerLayout, documentListImageLayout, documentListImageLayoutSeparator, documentListName, documentListSize, thumbnail, thumbnailTxt);
    }
    // The label and this local share the name missingId without clashing, because Java keeps
    // labels in a separate namespace; getResourceName turns the numeric ID into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
