/*
 * Wraps a layout whose root view is itself a RecyclerView, so one reference fills both the root
 * and listRules. inflate builds the view tree and hands it to bind, which checks only for null and
 * casts, with no child lookup by id.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cyvania.proxifier.R;

public final class FragmentRuleListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView listRules;

  private FragmentRuleListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView listRules) {
    this.rootView = rootView;
    this.listRules = listRules;
  }

  @NonNull
  @Override
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRuleListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRuleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it never adds the view itself; the addView below does
    // that only on request and uses parent directly, so passing true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_rule_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRuleListBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout root is not a RecyclerView.
    RecyclerView listRules = (RecyclerView) rootView;

    return new FragmentRuleListBinding((RecyclerView) rootView, listRules);
  }
}
