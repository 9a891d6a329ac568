/*
 * Holds the views of one QR scanner printer row: a LinearLayout root with a printer name text and
 * a status image. The inflate methods build the row from R.layout.row_qrcode_printer_list and hand
 * it to bind, which looks up both children by id and fails at once when either is absent.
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
 * Binding for a personal print queue row on the QR code scanner screen.
 */
public final class RowQrcodePrinterListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView printerName;

  @NonNull
  public final ImageView printerStatusImage;

  private RowQrcodePrinterListBinding(@NonNull LinearLayout rootView, @NonNull TextView printerName, @NonNull ImageView printerStatusImage) {
    this.rootView = rootView;
    this.printerName = printerName;
    this.printerStatusImage = printerStatusImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowQrcodePrinterListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowQrcodePrinterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached and only added by hand afterwards, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.row_qrcode_printer_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowQrcodePrinterListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so after a break id still names the view that was not
    // found, and the error can name it.
    missingId: {
      id = R.id.printer_name;
      TextView printerName = ViewBindings.findChildViewById(rootView, id);
      if (printerName == null) {
        break missingId;
      }
      id = R.id.printer_status_image;
      ImageView printerStatusImage = ViewBindings.findChildViewById(rootView, id);
      if (printerStatusImage == null) {
        break missingId;
      }
      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new RowQrcodePrinterListBinding((LinearLayout) rootView, printerName, printerStatusImage);
    }
    // The resource name resolves from the id, so the message names the missing view rather than a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
