/*
 * Binds the print screen's layout to typed view references. inflate loads R.layout.activity_print
 * and hands the new root to bind, which finds each required child by id and wraps four included
 * sub-layouts in their own binding classes. bind then passes everything to the private
 * constructor. The lookups run in a fixed order and stop at the first id not found, which ends in
 * a NullPointerException naming that id, so any instance that is returned holds every reference.
 * The root must be a FrameLayout, and it also serves as screenLayout.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.screens.views.CircleProgressLayout;

/**
 * Holds one final field per required view, each set once by the constructor. The constructor is
 * private, so instances come only from bind, which checks every reference before building one.
 */
public final class ActivityPrintBinding implements ViewBinding {
  /**
   * The layout's top-level view, kept private and exposed through getRoot. It is the same object
   * as screenLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout bottomArcView;

  @NonNull
  public final RelativeLayout bottomShadowView;

  @NonNull
  public final ImageView buttonImage;

  /**
   * Typed as the app's CircleProgressLayout, so the view under circleProgress must be that class
   * or a subclass. A view of any other class under that id makes the assignment in bind throw a
   * ClassCastException, not the missing-id exception.
   */
  @NonNull
  public final CircleProgressLayout circleProgress;

  @NonNull
  public final ImageView docPreviewImage;

  @NonNull
  public final TextView docPreviewText;

  @NonNull
  public final RelativeLayout docPreviewView;

  @NonNull
  public final WebView docPreviewWeb;

  @NonNull
  public final RecyclerView pdfView;

  @NonNull
  public final TextView printButton;

  @NonNull
  public final RelativeLayout printCircleButton;

  /**
   * Not a view but the binding of an included layout, which bind builds from the include's root.
   * The views inside the header are reached through this object.
   */
  @NonNull
  public final PrintDocInfoHeaderBinding printDocInfoHeader;

  /**
   * Required alongside printDocInfoHeader, so bind fails if either include is absent from the
   * layout.
   */
  @NonNull
  public final PrintDocInfoHeaderR4Binding printDocInfoHeaderR4;

  @NonNull
  public final ProgressBar printProgressBar;

  @NonNull
  public final TextView printProgressText;

  /**
   * Follows the same pattern as the headers: a binding for an included setup layout, with
   * printSetupViewR4 as a separately required companion.
   */
  @NonNull
  public final PrintSetupViewBinding printSetupView;

  @NonNull
  public final PrintSetupViewR4Binding printSetupViewR4;

  @NonNull
  public final RelativeLayout progressBar;

  @NonNull
  public final LinearLayout progressDisplay;

  /**
   * Refers to the same FrameLayout as rootView. bind gets it by casting the root rather than by an
   * id lookup.
   */
  @NonNull
  public final FrameLayout screenLayout;

  @NonNull
  public final ScrollView scrollId;

  private ActivityPrintBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout bottomArcView,
      @NonNull RelativeLayout bottomShadowView, @NonNull ImageView buttonImage,
      @NonNull CircleProgressLayout circleProgress, @NonNull ImageView docPreviewImage,
      @NonNull TextView docPreviewText, @NonNull RelativeLayout docPreviewView,
      @NonNull WebView docPreviewWeb, @NonNull RecyclerView pdfView, @NonNull TextView printButton,
      @NonNull RelativeLayout printCircleButton, @NonNull PrintDocInfoHeaderBinding printDocInfoHeader,
      @NonNull PrintDocInfoHeaderR4Binding printDocInfoHeaderR4,
      @NonNull ProgressBar printProgressBar, @NonNull TextView printProgressText,
      @NonNull PrintSetupViewBinding printSetupView,
      @NonNull PrintSetupViewR4Binding printSetupViewR4, @NonNull RelativeLayout progressBar,
      @NonNull LinearLayout progressDisplay, @NonNull FrameLayout screenLayout,
      @NonNull ScrollView scrollId) {
    this.rootView = rootView;
    this.bottomArcView = bottomArcView;
    this.bottomShadowView = bottomShadowView;
    this.buttonImage = buttonImage;
    this.circleProgress = circleProgress;
    this.docPreviewImage = docPreviewImage;
    this.docPreviewText = docPreviewText;
    this.docPreviewView = docPreviewView;
    this.docPreviewWeb = docPreviewWeb;
    this.pdfView = pdfView;
    this.printButton = printButton;
    this.printCircleButton = printCircleButton;
    this.printDocInfoHeader = printDocInfoHeader;
    this.printDocInfoHeaderR4 = printDocInfoHeaderR4;
    this.printProgressBar = printProgressBar;
    this.printProgressText = printProgressText;
    this.printSetupView = printSetupView;
    this.printSetupViewR4 = printSetupViewR4;
    this.progressBar = progressBar;
    this.progressDisplay = progressDisplay;
    this.screenLayout = screenLayout;
    this.scrollId = scrollId;
  }

  /**
   * Returns exactly the view that was passed to bind, whether inflate created it or the caller
   * supplied it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing. With no parent, the inflater has no parent
   * layout params to apply to the root.
   */
  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build the root's layout params from it. attachToParent true
   * needs a non-null parent, because parent.addView is then called on it.
   */
  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below. This keeps root as the
    // layout's own top view rather than parent, which bind needs so it can cast root to
    // FrameLayout.
    View root = inflater.inflate(R.layout.activity_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already-inflated view of this layout. rootView must be a FrameLayout, or the casts
   * near the end throw a ClassCastException.
   */
  @NonNull
  public static ActivityPrintBinding bind(@NonNull View rootView) {
    // Set to the id about to be looked up before each lookup, so when a lookup fails and control
    // breaks out, id names the view that was missing.
    int id;
    // Every failed lookup breaks out of this labeled block and skips the return, so only the code
    // after the block deals with missing views.
    missingId: {
      id = R.id.bottom_arc_view;
      // findChildViewById searches below rootView, and a null result means no child with this id
      // exists. For example, if bottom_arc_view is present but bottom_shadow_view is not, the next
      // check breaks with id equal to R.id.bottom_shadow_view, and no later lookups run.
      RelativeLayout bottomArcView = ViewBindings.findChildViewById(rootView, id);
      if (bottomArcView == null) {
        break missingId;
      }
      id = R.id.bottom_shadow_view;
      RelativeLayout bottomShadowView = ViewBindings.findChildViewById(rootView, id);
      if (bottomShadowView == null) {
        break missingId;
      }
      id = R.id.button_image;
      ImageView buttonImage = ViewBindings.findChildViewById(rootView, id);
      if (buttonImage == null) {
        break missingId;
      }
      id = R.id.circleProgress;
      CircleProgressLayout circleProgress = ViewBindings.findChildViewById(rootView, id);
      if (circleProgress == null) {
        break missingId;
      }
      id = R.id.doc_preview_image;
      ImageView docPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (docPreviewImage == null) {
        break missingId;
      }
      id = R.id.doc_preview_text;
      TextView docPreviewText = ViewBindings.findChildViewById(rootView, id);
      if (docPreviewText == null) {
        break missingId;
      }
      id = R.id.doc_preview_view;
      RelativeLayout docPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (docPreviewView == null) {
        break missingId;
      }
      id = R.id.doc_preview_web;
      WebView docPreviewWeb = ViewBindings.findChildViewById(rootView, id);
      if (docPreviewWeb == null) {
        break missingId;
      }
      id = R.id.pdf_view;
      RecyclerView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }
      id = R.id.print_button;
      TextView printButton = ViewBindings.findChildViewById(rootView, id);
      if (printButton == null) {
        break missingId;
      }
      id = R.id.print_circle_button;
      RelativeLayout printCircleButton = ViewBindings.findChildViewById(rootView, id);
      if (printCircleButton == null) {
        break missingId;
      }
      id = R.id.print_doc_info_header;
      View printDocInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (printDocInfoHeader == null) {
        break missingId;
      }
      // The include's root is found by id like any other view, then handed to the header binding's
      // own bind, which resolves the views inside it.
      PrintDocInfoHeaderBinding binding_printDocInfoHeader = PrintDocInfoHeaderBinding.bind(printDocInfoHeader);

      id = R.id.print_doc_info_header_r4;
      View printDocInfoHeaderR4 = ViewBindings.findChildViewById(rootView, id);
      if (printDocInfoHeaderR4 == null) {
        break missingId;
      }
      PrintDocInfoHeaderR4Binding binding_printDocInfoHeaderR4 = PrintDocInfoHeaderR4Binding.bind(printDocInfoHeaderR4);

      id = R.id.print_progress_bar;
      ProgressBar printProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (printProgressBar == null) {
        break missingId;
      }
      id = R.id.print_progress_text;
      TextView printProgressText = ViewBindings.findChildViewById(rootView, id);
      if (printProgressText == null) {
        break missingId;
      }
      id = R.id.print_setup_view;
      View printSetupView = ViewBindings.findChildViewById(rootView, id);
      if (printSetupView == null) {
        break missingId;
      }
      PrintSetupViewBinding binding_printSetupView = PrintSetupViewBinding.bind(printSetupView);

      id = R.id.print_setup_view_r4;
      View printSetupViewR4 = ViewBindings.findChildViewById(rootView, id);
      if (printSetupViewR4 == null) {
        break missingId;
      }
      // Both setup includes must be present, just as both headers must, before the remaining
      // lookups run.
      PrintSetupViewR4Binding binding_printSetupViewR4 = PrintSetupViewR4Binding.bind(printSetupViewR4);

      id = R.id.progress_bar;
      RelativeLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }
      id = R.id.progress_display;
      LinearLayout progressDisplay = ViewBindings.findChildViewById(rootView, id);
      if (progressDisplay == null) {
        break missingId;
      }
      // screenLayout is the root view itself, which a search of its children would not find, so
      // rootView is cast instead. The cast comes after the earlier lookups, so if a child is
      // missing, its id is reported before any cast failure.
      FrameLayout screenLayout = (FrameLayout) rootView;
      id = R.id.scroll_id;
      ScrollView scrollId = ViewBindings.findChildViewById(rootView, id);
      if (scrollId == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded. The root is passed twice, once as rootView
      // and once as screenLayout.
      return new ActivityPrintBinding((FrameLayout) rootView, bottomArcView, bottomShadowView,
          buttonImage, circleProgress, docPreviewImage, docPreviewText, docPreviewView,
          docPreviewWeb, pdfView, printButton, printCircleButton, binding_printDocInfoHeader, binding_printDocInfoHeaderR4,
          printProgressBar, printProgressText, binding_printSetupView, binding_printSetupViewR4, progressBar, progressDisplay,
          screenLayout, scrollId);
    }
    // getResourceName turns the numeric id into its full resource name, of the form
    // package:id/name, so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
