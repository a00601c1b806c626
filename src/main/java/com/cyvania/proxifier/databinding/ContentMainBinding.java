/*
 * Binds the main content layout to a ViewPager and a TabLayout. inflate builds
 * R.layout.content_main, can add it to a parent, and passes the root to bind. bind finds the pager
 * first, then the tabs, and throws an exception naming the first one that is absent. Both children
 * and the LinearLayout root are fixed once the binding is built.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cyvania.proxifier.R;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager mainViewContainer;

  @NonNull
  public final TabLayout slidingTabs;

  private ContentMainBinding(@NonNull LinearLayout rootView,
      @NonNull ViewPager mainViewContainer, @NonNull TabLayout slidingTabs) {
    this.rootView = rootView;
    this.mainViewContainer = mainViewContainer;
    this.slidingTabs = slidingTabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the layout's own root is returned and bound. The parent, if
    // any, only supplies layout parameters.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.mainViewContainer;
      ViewPager mainViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainViewContainer == null) {
        break missingId;
      }

      // The layout ID is sliding_tabs while the field is slidingTabs. Renaming the ID in the
      // layout changes R.id.sliding_tabs, which this line names directly.
      id = R.id.sliding_tabs;
      TabLayout slidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (slidingTabs == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails here with ClassCastException once
      // both lookups have passed.
      return new ContentMainBinding((LinearLayout) rootView, mainViewContainer, slidingTabs);
    }
    // If the pager is missing, the tab lookup never runs, so the message names mainViewContainer
    // even when both are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
