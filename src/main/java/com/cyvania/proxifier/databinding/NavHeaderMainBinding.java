/*
 * Binds the navigation header layout, whose LinearLayout root holds an ImageView and a version
 * TextView. inflate creates the tree and passes its root to bind, which finds both children by id,
 * in that order, and wraps them. The first missing child aborts bind with a NullPointerException
 * naming its id.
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

public final class NavHeaderMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView proxifierVersion;

  private NavHeaderMainBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView,
      @NonNull TextView proxifierVersion) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.proxifierVersion = proxifierVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Callers that need a parent only for layout parameters pass attachToParent false and add the
    // root themselves.
    View root = inflater.inflate(R.layout.nav_header_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderMainBinding bind(@NonNull View rootView) {
    // id holds the first child that could not be found, for the error message.
    int id;
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // This lookup runs only after imageView was found, so an error from here on names
      // proxifierVersion.
      id = R.id.proxifierVersion;
      TextView proxifierVersion = ViewBindings.findChildViewById(rootView, id);
      if (proxifierVersion == null) {
        break missingId;
      }

      // The root cast to LinearLayout throws ClassCastException if the header layout uses another
      // root type.
      return new NavHeaderMainBinding((LinearLayout) rootView, imageView, proxifierVersion);
    }
    // id holds whichever of the two lookups failed; a header missing both children reports
    // imageView, since it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
