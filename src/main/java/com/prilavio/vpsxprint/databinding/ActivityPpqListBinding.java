/*
 * Inflates or wraps the Ppq list layout and keeps its list and empty-state text as public final
 * fields. inflate always ends in bind, which requires both views to be present and throws, naming
 * the first absent ID, otherwise.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for the personal print queue list (VxPpqListActivity).
 */
public final class ActivityPpqListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView ppqList;

  @NonNull
  public final TextView ppqListEmpty;

  /**
   * Called only from bind, so both view fields are non-null and fixed.
   */
  private ActivityPpqListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView ppqList,
      @NonNull TextView ppqListEmpty) {
    this.rootView = rootView;
    this.ppqList = ppqList;
    this.ppqListEmpty = ppqListEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPpqListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPpqListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params for parent. addView
    // below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_ppq_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPpqListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each search so that a break leaves it naming the missing view. If
      // ppq_list is absent, ppq_list_empty is never looked up.
      id = R.id.ppq_list;
      RecyclerView ppqList = ViewBindings.findChildViewById(rootView, id);
      if (ppqList == null) {
        break missingId;
      }
      id = R.id.ppq_list_empty;
      TextView ppqListEmpty = ViewBindings.findChildViewById(rootView, id);
      if (ppqListEmpty == null) {
        break missingId;
      }
      // The cast requires a LinearLayout root. Any other root type throws ClassCastException even
      // though both children were found.
      return new ActivityPpqListBinding((LinearLayout) rootView, ppqList, ppqListEmpty);
    }
    // Reached only through a break. The resource name makes the exception message identify the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
