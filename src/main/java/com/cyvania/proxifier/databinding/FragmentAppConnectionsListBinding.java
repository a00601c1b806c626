/*
 * Binds the app-connections list layout to typed fields. inflate builds
 * R.layout.fragment_app_connections_list, can add it to a parent, and passes the root to bind.
 * bind looks up six children by ID in a fixed order: a drop-down image, name and short-info texts,
 * a group icon, a vertical line view and a RecyclerView. It throws an exception naming the first
 * one that is absent. The private constructor runs only after every lookup succeeds, so each
 * public field is non-null.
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

public final class FragmentAppConnectionsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appConnectionDropDown;

  @NonNull
  public final TextView appConnectionName;

  @NonNull
  public final TextView appConnectionShortInfo;

  @NonNull
  public final ImageView connectionAppGroupIcon;

  /**
   * This is typed as plain View, so any view that carries this ID satisfies the lookup.
   */
  @NonNull
  public final View connectionAppVerticalLine;

  @NonNull
  public final RecyclerView listAppConnections;

  /**
   * bind is the only caller, and it calls this only after all six lookups have succeeded.
   */
  private FragmentAppConnectionsListBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView appConnectionDropDown, @NonNull TextView appConnectionName,
      @NonNull TextView appConnectionShortInfo, @NonNull ImageView connectionAppGroupIcon,
      @NonNull View connectionAppVerticalLine, @NonNull RecyclerView listAppConnections) {
    this.rootView = rootView;
    this.appConnectionDropDown = appConnectionDropDown;
    this.appConnectionName = appConnectionName;
    this.appConnectionShortInfo = appConnectionShortInfo;
    this.connectionAppGroupIcon = connectionAppGroupIcon;
    this.connectionAppVerticalLine = connectionAppVerticalLine;
    this.listAppConnections = listAppConnections;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppConnectionsListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a parent and stays unattached until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppConnectionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout's own root is returned and handed to bind rather than
    // the parent.
    View root = inflater.inflate(R.layout.fragment_app_connections_list, parent, false);
    if (attachToParent) {
      // The root is attached by hand, so parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppConnectionsListBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be reported by name.
    int id;
    // Breaking out of this block leaves id at the lookup that failed. For example, if
    // connectionAppGroupIcon is absent, the drop-down and both texts have already been found, the
    // vertical line and list lookups are skipped, and the message names connectionAppGroupIcon.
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

      id = R.id.appConnectionShortInfo;
      TextView appConnectionShortInfo = ViewBindings.findChildViewById(rootView, id);
      if (appConnectionShortInfo == null) {
        break missingId;
      }

      id = R.id.connectionAppGroupIcon;
      ImageView connectionAppGroupIcon = ViewBindings.findChildViewById(rootView, id);
      if (connectionAppGroupIcon == null) {
        break missingId;
      }

      id = R.id.connectionAppVerticalLine;
      // No cast is needed here because the declared type is View; a lookup that returns any view
      // type is accepted.
      View connectionAppVerticalLine = ViewBindings.findChildViewById(rootView, id);
      if (connectionAppVerticalLine == null) {
        break missingId;
      }

      id = R.id.listAppConnections;
      RecyclerView listAppConnections = ViewBindings.findChildViewById(rootView, id);
      if (listAppConnections == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails with ClassCastException here, after
      // all six lookups have passed.
      return new FragmentAppConnectionsListBinding((LinearLayout) rootView, appConnectionDropDown,
          appConnectionName, appConnectionShortInfo, connectionAppGroupIcon,
          connectionAppVerticalLine, listAppConnections);
    }
    // getResourceName turns id into its full name in the form package:id/entry, so the message
    // shows which of the six children the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
