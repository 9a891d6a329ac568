/*
 * Binds the same shape as the other header binding: a LinearLayout root holding document_name and
 * document_size TextViews, reachable only through bind on a view the caller already has. Both
 * bindings look up identical ids with identical types. Either one can therefore bind a tree
 * containing those views, as long as its root is a LinearLayout.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.prilavio.vpsxprint.R;

/**
 * Binding for the document name and size header of the print screen (older display versions).
 */
public final class PrintDocInfoHeaderR4Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView documentName;

  @NonNull
  public final TextView documentSize;

  private PrintDocInfoHeaderR4Binding(@NonNull LinearLayout rootView, @NonNull TextView documentName, @NonNull TextView documentSize) {
    this.rootView = rootView;
    this.documentName = documentName;
    this.documentSize = documentSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrintDocInfoHeaderR4Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id is set before the lookup, so a break out of the block leaves it naming the view
      // that was missing.
      id = R.id.document_name;
      TextView documentName = ViewBindings.findChildViewById(rootView, id);
      if (documentName == null) {
        break missingId;
      }
      // Reached only if document_name was found. A missing size is reported only when the name
      // exists.
      id = R.id.document_size;
      TextView documentSize = ViewBindings.findChildViewById(rootView, id);
      if (documentSize == null) {
        break missingId;
      }
      // A root other than LinearLayout throws ClassCastException here, not the missing-id
      // NullPointerException.
      return new PrintDocInfoHeaderR4Binding((LinearLayout) rootView, documentName, documentSize);
    }
    // getResourceName supplies the readable name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
