/*
 * Inflates or wraps the job list layout and keeps typed references to its list, its empty-state
 * text and its two buttons, so callers need no ID lookups of their own. Both inflate overloads end
 * in bind, and bind is the only caller of the private constructor, so every instance has passed
 * the check that all four views exist.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Binding for the print release job lists (VxJobListActivity, NodeJobListActivity).
 */
public final class ActivityJobListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView jobList;

  @NonNull
  public final TextView jobListEmpty;

  @NonNull
  public final Button releaseButton;

  @NonNull
  public final Button deleteButton;

  /**
   * Private, so the checks in bind cannot be skipped, and every field is final and set once.
   */
  private ActivityJobListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView jobList,
      @NonNull TextView jobListEmpty, @NonNull Button releaseButton, @NonNull Button deleteButton) {
    this.rootView = rootView;
    this.jobList = jobList;
    this.jobListEmpty = jobListEmpty;
    this.releaseButton = releaseButton;
    this.deleteButton = deleteButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJobListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJobListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build the root's layout params
    // from parent while leaving attachment to the step below. When attachToParent is true, parent
    // must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_job_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJobListBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this block leaves id
    // naming the first view not found. For example, if job_list is found but job_list_empty is
    // not, id ends as R.id.job_list_empty and the later lookups never run.
    missingId: {
      id = R.id.job_list;
      RecyclerView jobList = ViewBindings.findChildViewById(rootView, id);
      if (jobList == null) {
        break missingId;
      }
      id = R.id.job_list_empty;
      TextView jobListEmpty = ViewBindings.findChildViewById(rootView, id);
      if (jobListEmpty == null) {
        break missingId;
      }
      id = R.id.release_button;
      Button releaseButton = ViewBindings.findChildViewById(rootView, id);
      if (releaseButton == null) {
        break missingId;
      }
      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }
      // The cast requires the layout's root to be a LinearLayout. Any other root type throws
      // ClassCastException here, after all four lookups have succeeded.
      return new ActivityJobListBinding((LinearLayout) rootView, jobList, jobListEmpty,
          releaseButton, deleteButton);
    }
    // Reached only through a break. The numeric ID is turned into its resource name so that the
    // exception text says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
