/*
 * Binds the scan-preview list layout. inflate loads R.layout.activity_scan_preview_list, and bind
 * resolves sixteen required children in a fixed order: the list, the finish button, the
 * save-after-scan switch and its label, the app's ScanBottomView, and the color and threshold rows
 * with their labels, controls and separators. The first id not found stops the lookups and ends in
 * a NullPointerException naming it. This binding has no screenLayout field, so the root is reached
 * only through getRoot.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.securescan.screens.ScanBottomView;

/**
 * All sixteen public fields are final and set by the private constructor, which only bind calls
 * after every lookup succeeds.
 */
public final class ActivityScanPreviewListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The field's name is the same as its type's simple name. In type positions the word still means
   * the class, but in expressions inside this class it means this field or a local of the same
   * name.
   */
  @NonNull
  public final RecyclerView RecyclerView;

  @NonNull
  public final LinearLayout additionalOptions;

  @NonNull
  public final Button finishScanButton;

  @NonNull
  public final SwitchCompat saveAfterScan;

  /**
   * Typed as the app's ScanBottomView, so a view of another class under scan_bottom_view makes the
   * assignment in bind throw a ClassCastException.
   */
  @NonNull
  public final ScanBottomView scanBottomView;

  @NonNull
  public final TextView scanPreviewColorLabel;

  @NonNull
  public final SwitchCompat scanPreviewColorOption;

  /**
   * Separators are typed as plain View, so any view class is accepted under these ids and only
   * their presence is checked.
   */
  @NonNull
  public final View scanPreviewColorSeparator;

  @NonNull
  public final LinearLayout scanPreviewColorView;

  @NonNull
  public final TextView scanPreviewThresholdLabel;

  /**
   * Declared as AppCompatSeekBar, so the view under scan_preview_threshold_seekbar must be that
   * class or a subclass.
   */
  @NonNull
  public final AppCompatSeekBar scanPreviewThresholdSeekbar;

  @NonNull
  public final View scanPreviewThresholdSeparator;

  @NonNull
  public final TextView scanPreviewThresholdValue;

  @NonNull
  public final LinearLayout scanPreviewThresholdView;

  @NonNull
  public final TextView settingsSaveDocAfterScanLabel;

  @NonNull
  public final View settingsSeparator1;

  /**
   * Stores the references without checking them, since bind has already confirmed each one is
   * non-null.
   */
  private ActivityScanPreviewListBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView RecyclerView, @NonNull LinearLayout additionalOptions,
      @NonNull Button finishScanButton, @NonNull SwitchCompat saveAfterScan,
      @NonNull ScanBottomView scanBottomView, @NonNull TextView scanPreviewColorLabel,
      @NonNull SwitchCompat scanPreviewColorOption, @NonNull View scanPreviewColorSeparator,
      @NonNull LinearLayout scanPreviewColorView, @NonNull TextView scanPreviewThresholdLabel,
      @NonNull AppCompatSeekBar scanPreviewThresholdSeekbar,
      @NonNull View scanPreviewThresholdSeparator, @NonNull TextView scanPreviewThresholdValue,
      @NonNull LinearLayout scanPreviewThresholdView,
      @NonNull TextView settingsSaveDocAfterScanLabel, @NonNull View settingsSeparator1) {
    this.rootView = rootView;
    this.RecyclerView = RecyclerView;
    this.additionalOptions = additionalOptions;
    this.finishScanButton = finishScanButton;
    this.saveAfterScan = saveAfterScan;
    this.scanBottomView = scanBottomView;
    this.scanPreviewColorLabel = scanPreviewColorLabel;
    this.scanPreviewColorOption = scanPreviewColorOption;
    this.scanPreviewColorSeparator = scanPreviewColorSeparator;
    this.scanPreviewColorView = scanPreviewColorView;
    this.scanPreviewThresholdLabel = scanPreviewThresholdLabel;
    this.scanPreviewThresholdSeekbar = scanPreviewThresholdSeekbar;
    this.scanPreviewThresholdSeparator = scanPreviewThresholdSeparator;
    this.scanPreviewThresholdValue = scanPreviewThresholdValue;
    this.scanPreviewThresholdView = scanPreviewThresholdView;
    this.settingsSaveDocAfterScanLabel = settingsSaveDocAfterScanLabel;
    this.settingsSeparator1 = settingsSeparator1;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanPreviewListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies layout params for the root. attachToParent true requires a non-null
   * parent, because addView is called on it.
   */
  @NonNull
  public static ActivityScanPreviewListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that root stays the layout's own FrameLayout rather than
    // parent, which bind then casts.
    View root = inflater.inflate(R.layout.activity_scan_preview_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanPreviewListBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that after a break it holds the id of the view that was not
    // found.
    int id;
    missingId: {
      id = R.id.RecyclerView;
      // From here on, an expression that uses the bare word RecyclerView refers to this local, not
      // the class.
      RecyclerView RecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (RecyclerView == null) {
        break missingId;
      }
      id = R.id.additional_options;
      LinearLayout additionalOptions = ViewBindings.findChildViewById(rootView, id);
      if (additionalOptions == null) {
        break missingId;
      }
      id = R.id.finishScanButton;
      Button finishScanButton = ViewBindings.findChildViewById(rootView, id);
      if (finishScanButton == null) {
        break missingId;
      }
      id = R.id.save_after_scan;
      // Both switches are typed SwitchCompat, so the views under save_after_scan and
      // scan_preview_color_option must be that class or a subclass.
      SwitchCompat saveAfterScan = ViewBindings.findChildViewById(rootView, id);
      if (saveAfterScan == null) {
        break missingId;
      }
      id = R.id.scan_bottom_view;
      ScanBottomView scanBottomView = ViewBindings.findChildViewById(rootView, id);
      if (scanBottomView == null) {
        break missingId;
      }
      id = R.id.scan_preview_color_label;
      TextView scanPreviewColorLabel = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewColorLabel == null) {
        break missingId;
      }
      id = R.id.scan_preview_color_option;
      SwitchCompat scanPreviewColorOption = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewColorOption == null) {
        break missingId;
      }
      id = R.id.scan_preview_color_separator;
      View scanPreviewColorSeparator = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewColorSeparator == null) {
        break missingId;
      }
      id = R.id.scan_preview_color_view;
      LinearLayout scanPreviewColorView = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewColorView == null) {
        break missingId;
      }
      id = R.id.scan_preview_threshold_label;
      TextView scanPreviewThresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewThresholdLabel == null) {
        break missingId;
      }
      id = R.id.scan_preview_threshold_seekbar;
      AppCompatSeekBar scanPreviewThresholdSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewThresholdSeekbar == null) {
        break missingId;
      }
      id = R.id.scan_preview_threshold_separator;
      View scanPreviewThresholdSeparator = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewThresholdSeparator == null) {
        break missingId;
      }
      id = R.id.scan_preview_threshold_value;
      TextView scanPreviewThresholdValue = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewThresholdValue == null) {
        break missingId;
      }
      id = R.id.scan_preview_threshold_view;
      LinearLayout scanPreviewThresholdView = ViewBindings.findChildViewById(rootView, id);
      if (scanPreviewThresholdView == null) {
        break missingId;
      }
      id = R.id.settings_save_doc_after_scan_label;
      TextView settingsSaveDocAfterScanLabel = ViewBindings.findChildViewById(rootView, id);
      if (settingsSaveDocAfterScanLabel == null) {
        break missingId;
      }
      // This is the last required lookup. If it fails, every earlier child was found, and the
      // message names settings_separator_1.
      id = R.id.settings_separator_1;
      View settingsSeparator1 = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeparator1 == null) {
        break missingId;
      }

      // The root is cast once here, so a root that is not a FrameLayout throws a
      // ClassCastException only after all sixteen lookups succeed.
      return new ActivityScanPreviewListBinding((FrameLayout) rootView, RecyclerView,
          additionalOptions, finishScanButton, saveAfterScan, scanBottomView, scanPreviewColorLabel,
          scanPreviewColorOption, scanPreviewColorSeparator, scanPreviewColorView,
          scanPreviewThresholdLabel, scanPreviewThresholdSeekbar, scanPreviewThresholdSeparator,
          scanPreviewThresholdValue, scanPreviewThresholdView, settingsSaveDocAfterScanLabel,
          settingsSeparator1);
    }
    // The resource name, of the form package:id/name, identifies which required view the inflated
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
