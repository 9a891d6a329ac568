/*
 * Holds the two child views of the row_print_job layout, a CheckBox and a TextView, under a
 * LinearLayout root. inflate, the only way to build a fresh row here, inflates without attaching,
 * optionally adds the row to the parent, then calls bind; bind can also be handed an existing row
 * view. Every field is set once and is never null.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for one held job row: a check box with the job name, and its date and pages.
 */
public final class RowPrintJobBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox jobSelected;

  @NonNull
  public final TextView jobDetail;

  private RowPrintJobBinding(@NonNull LinearLayout rootView, @NonNull CheckBox jobSelected,
      @NonNull TextView jobDetail) {
    this.rootView = rootView;
    this.jobSelected = jobSelected;
    this.jobDetail = jobDetail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A true attachToParent requires a non-null parent, because the row is added by a direct addView
   * call.
   */
  @NonNull
  public static RowPrintJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_print_job, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPrintJobBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.job_selected;
      // job_selected must resolve to a CheckBox; another view class under that ID fails with
      // ClassCastException at this assignment rather than through the missing-ID path.
      CheckBox jobSelected = ViewBindings.findChildViewById(rootView, id);
      if (jobSelected == null) {
        break missingId;
      }
      id = R.id.job_detail;
      TextView jobDetail = ViewBindings.findChildViewById(rootView, id);
      if (jobDetail == null) {
        break missingId;
      }
      return new RowPrintJobBinding((LinearLayout) rootView, jobSelected, jobDetail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
