/*
 * Binds the printer-list screen's layout. inflate loads R.layout.activity_printer_list and passes
 * the root to bind. bind finds four required children by id in a fixed order, then either builds
 * the binding or throws a NullPointerException naming the first id not found. The root must be a
 * FrameLayout and serves as both rootView and screenLayout.
 */
package com.prilavio.vpsxprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.prilavio.vpsxprint.R;

/**
 * Instances exist only through bind, so every public field is set and non-null once an instance is
 * built.
 */
public final class ActivityPrinterListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView animatedNearbyScan;

  @NonNull
  public final RelativeLayout filterViewLayout;

  @NonNull
  public final RecyclerView printerList;

  @NonNull
  public final SwipeRefreshLayout printerListSwipeRefresh;

  /**
   * The same object as rootView, not a separate child view.
   */
  @NonNull
  public final FrameLayout screenLayout;

  private ActivityPrinterListBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView animatedNearbyScan, @NonNull RelativeLayout filterViewLayout,
      @NonNull RecyclerView printerList, @NonNull SwipeRefreshLayout printerListSwipeRefresh,
      @NonNull FrameLayout screenLayout) {
    this.rootView = rootView;
    this.animatedNearbyScan = animatedNearbyScan;
    this.filterViewLayout = filterViewLayout;
    this.printerList = printerList;
    this.printerListSwipeRefresh = printerListSwipeRefresh;
    this.screenLayout = screenLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrinterListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrinterListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps root as the inflated layout's top view. When attachToParent is
    // true, parent must be non-null, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_printer_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrinterListBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block with id still holding that lookup's id, so the throw
    // below can name it.
    missingId: {
      id = R.id.animated_nearby_scan;
      ImageView animatedNearbyScan = ViewBindings.findChildViewById(rootView, id);
      if (animatedNearbyScan == null) {
        break missingId;
      }
      id = R.id.filter_view_layout;
      RelativeLayout filterViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (filterViewLayout == null) {
        break missingId;
      }
      id = R.id.printer_list;
      RecyclerView printerList = ViewBindings.findChildViewById(rootView, id);
      if (printerList == null) {
        break missingId;
      }
      id = R.id.printer_list_swipe_refresh;
      SwipeRefreshLayout printerListSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (printerListSwipeRefresh == null) {
        break missingId;
      }
      // Taken by casting the root, not by an id lookup, because the child search does not cover
      // rootView itself. A root of another class throws a ClassCastException here.
      FrameLayout screenLayout = (FrameLayout) rootView;
      return new ActivityPrinterListBinding((FrameLayout) rootView, animatedNearbyScan,
          filterViewLayout, printerList, printerListSwipeRefresh, screenLayout);
    }
    // Converts the failed id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
