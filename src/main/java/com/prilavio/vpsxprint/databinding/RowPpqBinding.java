/*
 * Binds the row_ppq layout's two text views under a LinearLayout root. Only the three-argument
 * inflate exists here, so callers always supply a parent (or null) and an attach flag; it inflates
 * detached and passes the result to bind, which finds ppq_name then ppq_counts and throws on the
 * first that is absent.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for one personal print queue row: its name and job counts.
 */
public final class RowPpqBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ppqName;

  @NonNull
  public final TextView ppqCounts;

  private RowPpqBinding(@NonNull LinearLayout rootView, @NonNull TextView ppqName,
      @NonNull TextView ppqCounts) {
    this.rootView = rootView;
    this.ppqName = ppqName;
    this.ppqCounts = ppqCounts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With attachToParent true, parent must be non-null because addView is called on it; with false
   * the row is returned unattached.
   */
  @NonNull
  public static RowPpqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_ppq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If both children are missing, the NullPointerException names ppq_name, since that ID is
   * checked first.
   */
  @NonNull
  public static RowPpqBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ppq_name;
      TextView ppqName = ViewBindings.findChildViewById(rootView, id);
      if (ppqName == null) {
        break missingId;
      }
      id = R.id.ppq_counts;
      TextView ppqCounts = ViewBindings.findChildViewById(rootView, id);
      if (ppqCounts == null) {
        break missingId;
      }
      return new RowPpqBinding((LinearLayout) rootView, ppqName, ppqCounts);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
