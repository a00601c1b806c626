/*
 * Binds the log list screen: a HorizontalScrollView, a RecyclerView and a FloatingActionButton
 * under a ConstraintLayout root. inflate creates R.layout.fragment_log_list and passes it to bind.
 * bind finds three children by id and takes listLogScroll from the root itself, so listLogScroll
 * and getRoot return the same object.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvania.proxifier.R;

public final class FragmentLogListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final RecyclerView listLog;

  /**
   * Refers to the same ConstraintLayout as rootView, not to a separate child.
   */
  @NonNull
  public final ConstraintLayout listLogScroll;

  @NonNull
  public final FloatingActionButton logFloatingActionButton;

  private FragmentLogListBinding(@NonNull ConstraintLayout rootView,
      @NonNull HorizontalScrollView horizontalScrollView, @NonNull RecyclerView listLog,
      @NonNull ConstraintLayout listLogScroll,
      @NonNull FloatingActionButton logFloatingActionButton) {
    this.rootView = rootView;
    this.horizontalScrollView = horizontalScrollView;
    this.listLog = listLog;
    this.listLogScroll = listLogScroll;
    this.logFloatingActionButton = logFloatingActionButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the inflater returns the layout root for bind; parent, if given,
    // only supplies layout params until the addView below.
    View root = inflater.inflate(R.layout.fragment_log_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogListBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.listLog;
      RecyclerView listLog = ViewBindings.findChildViewById(rootView, id);
      if (listLog == null) {
        break missingId;
      }

      // listLogScroll is the root, and findChildViewById searches only descendants, so the root is
      // cast instead of looked up. id is not reassigned here, so this step has no missing-id path,
      // and a root that is not a ConstraintLayout fails with a ClassCastException.
      ConstraintLayout listLogScroll = (ConstraintLayout) rootView;

      // The button is looked up last; a failure here reports its id after the scroll view and the
      // list were both found.
      id = R.id.logFloatingActionButton;
      FloatingActionButton logFloatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (logFloatingActionButton == null) {
        break missingId;
      }

      return new FragmentLogListBinding((ConstraintLayout) rootView, horizontalScrollView, listLog,
          listLogScroll, logFloatingActionButton);
    }
    // id holds the id of the lookup that returned null; the cast of listLogScroll never sets id,
    // so it can never be the id reported here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
