/*
 * Binds the activity_document_list layout. bind finds the toolbar, progress circle, swipe-refresh
 * container and RecyclerView by id in that order and wraps the toolbar in its own
 * ToolbarActionBinding. It stops at the first missing view and throws with that view's resource
 * name. Both inflate overloads end in bind. The root must be a FrameLayout, because bind casts it
 * without a check.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;
import com.prilavio.vpsxprint.screens.views.CircleProgressLayout;

/**
 * Binding for the document list screen.
 */
public final class ActivityDocumentListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding for the included toolbar layout rather than a View, giving typed access to
   * the toolbar's own children.
   */
  @NonNull
  public final ToolbarActionBinding actionToolbar;

  @NonNull
  public final CircleProgressLayout circleProgress;

  @NonNull
  public final SwipeRefreshLayout documentListSwipeRefresh;

  @NonNull
  public final RecyclerView recyclerView;

  private ActivityDocumentListBinding(@NonNull FrameLayout rootView,
      @NonNull ToolbarActionBinding actionToolbar,
      @NonNull CircleProgressLayout circleProgress,
      @NonNull SwipeRefreshLayout documentListSwipeRefresh,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.actionToolbar = actionToolbar;
    this.circleProgress = circleProgress;
    this.documentListSwipeRefresh = documentListSwipeRefresh;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDocumentListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDocumentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent without attaching, so layout parameters come from parent while bind
    // receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_document_list, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDocumentListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.action_toolbar;
      // The toolbar is found with findViewById and handed to its own binding, so its inner views
      // are bound before the remaining lookups here run.
      View actionToolbarView = rootView.findViewById(id);
      if (actionToolbarView == null) {
        break missingId;
      }
      ToolbarActionBinding actionToolbar = ToolbarActionBinding.bind(actionToolbarView);
      // id is reassigned before each lookup so the error path names the view that was missing. A
      // layout without document_list_swipe_refresh fails with that name after the toolbar and
      // progress circle were found.
      id = R.id.circleProgress;
      CircleProgressLayout circleProgress = ViewBindings.findChildViewById(rootView, id);
      if (circleProgress == null) {
        break missingId;
      }
      id = R.id.document_list_swipe_refresh;
      SwipeRefreshLayout documentListSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (documentListSwipeRefresh == null) {
        break missingId;
      }
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }
      // The cast requires the layout's root to be a FrameLayout. Any other root type throws
      // ClassCastException here.
      return new ActivityDocumentListBinding((FrameLayout) rootView, actionToolbar, circleProgress, documentListSwipeRefresh, recyclerView);
    }
    // getResourceName returns package:type/name, so the message names the exact view that is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
