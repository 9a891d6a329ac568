/*
 * Binds the ten-view print setup block with the same ids and field types as the non-R4 binding, so
 * code that fills one can fill the other field by field. It is built only by bind on an existing
 * view whose root is a LinearLayout. Each child is required, lookups stop at the first absent id,
 * and the failure becomes a NullPointerException naming it.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.prilavio.vpsxprint.R;

/**
 * Binding for the printer, print options and copies block of the print screen (older display versions).
 */
public final class PrintSetupViewR4Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView copies;

  /**
   * A TextView, not a Button. A click listener set on it works the same way, but Button-specific
   * styling does not apply.
   */
  @NonNull
  public final TextView decrementCopyCountButton;

  @NonNull
  public final TextView incrementCopyCountButton;

  @NonNull
  public final TextView printOptionsLabel;

  /**
   * The row container for print options, held apart from printOptionsLabel and
   * printOptionsSelected so the row and its text can be handled separately.
   */
  @NonNull
  public final LinearLayout printOptionsLayout;

  @NonNull
  public final TextView printOptionsSelected;

  @NonNull
  public final TextView printerLabel;

  @NonNull
  public final LinearLayout printerLayout;

  /**
   * Holds the status icon view only. The image it shows is set elsewhere.
   */
  @NonNull
  public final ImageView printerStatusImage;

  /**
   * The text view for the chosen printer's name, separate from printerLabel, which sits in the
   * same row container.
   */
  @NonNull
  public final TextView selectedPrinter;

  private PrintSetupViewR4Binding(@NonNull LinearLayout rootView, @NonNull TextView copies, @NonNull TextView decrementCopyCountButton, @NonNull TextView incrementCopyCountButton, @NonNull TextView printOptionsLabel, @NonNull LinearLayout printOptionsLayout, @NonNull TextView printOptionsSelected, @NonNull TextView printerLabel, @NonNull LinearLayout printerLayout, @NonNull ImageView printerStatusImage, @NonNull TextView selectedPrinter) {
    this.rootView = rootView;
    this.copies = copies;
    this.decrementCopyCountButton = decrementCopyCountButton;
    this.incrementCopyCountButton = incrementCopyCountButton;
    this.printOptionsLabel = printOptionsLabel;
    this.printOptionsLayout = printOptionsLayout;
    this.printOptionsSelected = printOptionsSelected;
    this.printerLabel = printerLabel;
    this.printerLayout = printerLayout;
    this.printerStatusImage = printerStatusImage;
    this.selectedPrinter = selectedPrinter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrintSetupViewR4Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order of these ten checks decides which id is reported. With copies and printer_label
      // both absent, the message names copies.
      id = R.id.copies;
      // The generic lookup casts by assignment. A matching id on a view of the wrong type throws
      // ClassCastException, not the missing-id exception.
      TextView copies = ViewBindings.findChildViewById(rootView, id);
      if (copies == null) {
        break missingId;
      }
      id = R.id.decrement_copy_count_button;
      TextView decrementCopyCountButton = ViewBindings.findChildViewById(rootView, id);
      if (decrementCopyCountButton == null) {
        break missingId;
      }
      id = R.id.increment_copy_count_button;
      TextView incrementCopyCountButton = ViewBindings.findChildViewById(rootView, id);
      if (incrementCopyCountButton == null) {
        break missingId;
      }
      id = R.id.print_options_label;
      TextView printOptionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (printOptionsLabel == null) {
        break missingId;
      }
      id = R.id.print_options_layout;
      LinearLayout printOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (printOptionsLayout == null) {
        break missingId;
      }
      id = R.id.print_options_selected;
      TextView printOptionsSelected = ViewBindings.findChildViewById(rootView, id);
      if (printOptionsSelected == null) {
        break missingId;
      }
      id = R.id.printer_label;
      TextView printerLabel = ViewBindings.findChildViewById(rootView, id);
      if (printerLabel == null) {
        break missingId;
      }
      id = R.id.printer_layout;
      LinearLayout printerLayout = ViewBindings.findChildViewById(rootView, id);
      if (printerLayout == null) {
        break missingId;
      }
      id = R.id.printer_status_image;
      ImageView printerStatusImage = ViewBindings.findChildViewById(rootView, id);
      if (printerStatusImage == null) {
        break missingId;
      }
      // The last check. If it passes, every field below is guaranteed non-null.
      id = R.id.selected_printer;
      TextView selectedPrinter = ViewBindings.findChildViewById(rootView, id);
      if (selectedPrinter == null) {
        break missingId;
      }
      // The root must itself be a LinearLayout. A different root type fails this cast after every
      // lookup has succeeded.
      return new PrintSetupViewR4Binding((LinearLayout) rootView, copies, decrementCopyCountButton, incrementCopyCountButton, printOptionsLabel, printOptionsLayout, printOptionsSelected, printerLabel, printerLayout, printerStatusImage, selectedPrinter);
    }
    // Reached only by break, with id left at the failing lookup's value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
