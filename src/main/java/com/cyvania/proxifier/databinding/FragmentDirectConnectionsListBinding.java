/*
 * Binds the layout for a group of direct connections: a header made of an icon, a name, a
 * drop-down image, a short info text and a vertical line, plus a nested RecyclerView. inflate
 * creates R.layout.fragment_direct_connections_list and passes it to bind. bind looks up all six
 * required children in declaration order and stops at the first absent one with a
 * NullPointerException that names it. A returned binding therefore has every field set and stays
 * tied to one view tree.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class FragmentDirectConnectionsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appConnectionDropDown;

  @NonNull
  public final TextView appConnectionName;

  @NonNull
  public final ImageView connectionAppGroupIcon;

  /**
   * Typed as a plain View, so bind accepts a view of any class that carries this id.
   */
  @NonNull
  public final View connectionAppVerticalLine;

  @NonNull
  public final TextView directConnectionShortInfo;

  @NonNull
  public final RecyclerView listAppConnections;

  private FragmentDirectConnectionsListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView appConnectionDropDown, @NonNull TextView appConnectionName,
      @NonNull ImageView connectionAppGroupIcon, @NonNull View connectionAppVerticalLine,
      @NonNull TextView directConnectionShortInfo, @NonNull RecyclerView listAppConnections) {
    this.rootView = rootView;
    this.appConnectionDropDown = appConnectionDropDown;
    this.appConnectionName = appConnectionName;
    this.connectionAppGroupIcon = connectionAppGroupIcon;
    this.connectionAppVerticalLine = connectionAppVerticalLine;
    this.directConnectionShortInfo = directConnectionShortInfo;
    this.listAppConnections = listAppConnections;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectConnectionsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true. The root is added with addView after
   * inflating, so the returned binding wraps the layout root and not the parent.
   */
  @NonNull
  public static FragmentDirectConnectionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root layout params that match parent
    // without adding it yet.
    View root = inflater.inflate(R.layout.fragment_direct_connections_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectConnectionsListBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.appConnectionDropDown;
      ImageView appConnectionDropDown = ViewBindings.findChildViewById(rootView, id);
      if (appConnectionDropDown == null) {
        break missingId;
      }

      id = R.id.appConnectionName;
      TextView appConnectionName = ViewBindings.findChildViewById(rootView, id);
      if (appConnectionName == null) {
        break missingId;
      }

      id = R.id.connectionAppGroupIcon;
      ImageView connectionAppGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (connectionAppGroupIcon == null) {
        break missingId;
      }

      id = R.id.connectionAppVerticalLine;
      View connectionAppVerticalLine = ViewBindings.findChildViewById(rootView, id);
      if (connectionAppVerticalLine == null) {
        break missingId;
      }

      id = R.id.directConnectionShortInfo;
      TextView directConnectionShortInfo = ViewBindings.findChildViewById(rootView, id);
      if (directConnectionShortInfo == null) {
        break missingId;
      }

      // The nested list is searched among the descendants of rootView like the other views.
      // Because it is looked up last, a missing list is reported only after all five header views
      // were found.
      id = R.id.listAppConnections;
      RecyclerView listAppConnections = ViewBindings.findChildViewById(rootView, id);
      if (listAppConnections == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout must have a LinearLayout at its top.
      return new FragmentDirectConnectionsListBinding((LinearLayout) rootView, appConnectionDropDown,
          appConnectionName, connectionAppGroupIcon, connectionAppVerticalLine,
          directConnectionShortInfo, listAppConnections);
    }
    // id is the one whose lookup returned null, because each step assigns id before searching and
    // breaks out as soon as a lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
