/*
 * Binds the statistics layout: inflate builds the tree from the layout resource and passes its
 * root to bind, which finds the single TextView by id and wraps it together with the FrameLayout
 * root. If the child is absent, bind throws a NullPointerException naming its resource id, so
 * callers get either a complete binding or an exception.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class FragmentStatisticksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView statisticsTextView;

  private FragmentStatisticksBinding(@NonNull FrameLayout rootView,
      @NonNull TextView statisticsTextView) {
    this.rootView = rootView;
    this.statisticsTextView = statisticsTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStatisticksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStatisticksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_statisticks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStatisticksBinding bind(@NonNull View rootView) {
    // id holds the first child that could not be found, for the error message.
    int id;
    // The labeled block lets a failed lookup jump straight past the return to the error path, with
    // id still set to that child.
    missingId: {
      id = R.id.statisticsTextView;
      TextView statisticsTextView = ViewBindings.findChildViewById(rootView, id);
      if (statisticsTextView == null) {
        break missingId;
      }

      // The root cast to FrameLayout throws ClassCastException if the layout uses another root
      // type.
      return new FragmentStatisticksBinding((FrameLayout) rootView, statisticsTextView);
    }
    // getResourceName turns the numeric id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
