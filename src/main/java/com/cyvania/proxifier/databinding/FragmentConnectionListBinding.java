/*
 * Wraps the connection-list layout, whose root is itself the RecyclerView, so getRoot and
 * listConnections return the same object. Either inflate overload inflates
 * R.layout.fragment_connection_list and passes it to bind, which does no child lookups.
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

public final class FragmentConnectionListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView listConnections;

  private FragmentConnectionListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView listConnections) {
    this.rootView = rootView;
    this.listConnections = listConnections;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConnectionListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_connection_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectionListBinding bind(@NonNull View rootView) {
    // The explicit check gives a null argument a NullPointerException that names rootView, because
    // no child lookup runs here that would fail first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The list is the root view itself, so it is cast rather than searched for; a root of any
    // other type fails with a ClassCastException.
    RecyclerView listConnections = (RecyclerView) rootView;

    return new FragmentConnectionListBinding((RecyclerView) rootView, listConnections);
  }
}
