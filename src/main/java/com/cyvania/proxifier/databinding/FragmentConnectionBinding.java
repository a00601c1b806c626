/*
 * Binds the connection-detail layout to typed view references so callers can fill its icons and
 * texts without repeated id lookups. Either inflate overload inflates R.layout.fragment_connection
 * and passes the result to bind, and callers can also call bind directly on a view that is already
 * inflated. bind looks up all thirteen required children in a fixed order and throws on the first
 * one it cannot find, so a returned instance holds a non-null reference for every field. The
 * instance keeps no state beyond these final fields, so it stays tied to one view tree for its
 * whole life.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class FragmentConnectionBinding implements ViewBinding {
  /**
   * Root of the bound tree, also returned by getRoot. bind casts the passed view to LinearLayout,
   * so the layout's top element must be a LinearLayout or binding fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView connectionApplicationIcon;

  @NonNull
  public final TextView connectionApplicationName;

  @NonNull
  public final TextView connectionApplicationUid;

  @NonNull
  public final ImageView connectionDownstreamImage;

  @NonNull
  public final TextView connectionDownstreamTransferred;

  @NonNull
  public final TextView connectionLifeTime;

  @NonNull
  public final TextView connectionSessionId;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView connectionTarget;

  @NonNull
  public final ImageView connectionTimeImage;

  @NonNull
  public final TextView connectionType;

  @NonNull
  public final ImageView connectionUpstreamImage;

  @NonNull
  public final TextView connectionUpstreamTransferred;

  /**
   * Private, so instances come only from bind, which passes only views it found in the same tree.
   */
  private FragmentConnectionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView connectionApplicationIcon, @NonNull TextView connectionApplicationName,
      @NonNull TextView connectionApplicationUid, @NonNull ImageView connectionDownstreamImage,
      @NonNull TextView connectionDownstreamTransferred, @NonNull TextView connectionLifeTime,
      @NonNull TextView connectionSessionId, @NonNull TextView connectionStatus,
      @NonNull TextView connectionTarget, @NonNull ImageView connectionTimeImage,
      @NonNull TextView connectionType, @NonNull ImageView connectionUpstreamImage,
      @NonNull TextView connectionUpstreamTransferred) {
    this.rootView = rootView;
    this.connectionApplicationIcon = connectionApplicationIcon;
    this.connectionApplicationName = connectionApplicationName;
    this.connectionApplicationUid = connectionApplicationUid;
    this.connectionDownstreamImage = connectionDownstreamImage;
    this.connectionDownstreamTransferred = connectionDownstreamTransferred;
    this.connectionLifeTime = connectionLifeTime;
    this.connectionSessionId = connectionSessionId;
    this.connectionStatus = connectionStatus;
    this.connectionTarget = connectionTarget;
    this.connectionTimeImage = connectionTimeImage;
    this.connectionType = connectionType;
    this.connectionUpstreamImage = connectionUpstreamImage;
    this.connectionUpstreamTransferred = connectionUpstreamTransferred;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no layout params generated by a
   * container; the caller must add it somewhere itself.
   */
  @NonNull
  public static FragmentConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because it is dereferenced for addView.
   */
  @NonNull
  public static FragmentConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets LayoutInflater build layout params
    // for parent from the root's layout attributes. Attaching is left to the explicit addView
    // below because inflating with attach true would return parent, and bind needs the layout's
    // own root.
    View root = inflater.inflate(R.layout.fragment_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup uses ViewBindings.findChildViewById, which searches the descendants of rootView
   * and not rootView itself. Each typed local assumes the found view is of the declared widget
   * class.
   */
  @NonNull
  public static FragmentConnectionBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.connectionApplicationIcon;
      ImageView connectionApplicationIcon = ViewBindings.findChildViewById(rootView, id);
      if (connectionApplicationIcon == null) {
        break missingId;
      }

      id = R.id.connectionApplicationName;
      TextView connectionApplicationName = ViewBindings.findChildViewById(rootView, id);
      if (connectionApplicationName == null) {
        break missingId;
      }

      id = R.id.connectionApplicationUid;
      TextView connectionApplicationUid = ViewBindings.findChildViewById(rootView, id);
      if (connectionApplicationUid == null) {
        break missingId;
      }

      id = R.id.connectionDownstreamImage;
      ImageView connectionDownstreamImage = ViewBindings.findChildViewById(rootView, id);
      if (connectionDownstreamImage == null) {
        break missingId;
      }

      id = R.id.connectionDownstreamTransferred;
      TextView connectionDownstreamTransferred = ViewBindings.findChildViewById(rootView, id);
      if (connectionDownstreamTransferred == null) {
        break missingId;
      }

      id = R.id.connectionLifeTime;
      TextView connectionLifeTime = ViewBindings.findChildViewById(rootView, id);
      if (connectionLifeTime == null) {
        break missingId;
      }

      id = R.id.connectionSessionId;
      TextView connectionSessionId = ViewBindings.findChildViewById(rootView, id);
      if (connectionSessionId == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connectionTarget;
      TextView connectionTarget = ViewBindings.findChildViewById(rootView, id);
      if (connectionTarget == null) {
        break missingId;
      }

      id = R.id.connectionTimeImage;
      ImageView connectionTimeImage = ViewBindings.findChildViewById(rootView, id);
      if (connectionTimeImage == null) {
        break missingId;
      }

      id = R.id.connectionType;
      TextView connectionType = ViewBindings.findChildViewById(rootView, id);
      if (connectionType == null) {
        break missingId;
      }

      id = R.id.connectionUpstreamImage;
      ImageView connectionUpstreamImage = ViewBindings.findChildViewById(rootView, id);
      if (connectionUpstreamImage == null) {
        break missingId;
      }

      id = R.id.connectionUpstreamTransferred;
      TextView connectionUpstreamTransferred = ViewBindings.findChildViewById(rootView, id);
      if (connectionUpstreamTransferred == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The cast requires the layout root to be
      // a LinearLayout.
      return new FragmentConnectionBinding((LinearLayout) rootView, connectionApplicationIcon,
          connectionApplicationName, connectionApplicationUid, connectionDownstreamImage,
          connectionDownstreamTransferred, connectionLifeTime, connectionSessionId, connectionStatus,
          connectionTarget, connectionTimeImage, connectionType, connectionUpstreamImage,
          connectionUpstreamTransferred);
    }
    // id still holds the last id tried, which is the missing one. For example, if connectionStatus
    // is absent, the seven earlier lookups have succeeded, id equals R.id.connectionStatus, and
    // its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
