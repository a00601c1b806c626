/*
 * Binds the background-data-restrictions layout to its one CheckBox. inflate builds
 * R.layout.background_data_restrictions and passes the root to bind. bind requires a
 * checkboxDontAsk child under a LinearLayout root and throws an exception naming that ID if the
 * child is absent.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class BackgroundDataRestrictionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxDontAsk;

  private BackgroundDataRestrictionsBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox checkboxDontAsk) {
    this.rootView = rootView;
    this.checkboxDontAsk = checkboxDontAsk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackgroundDataRestrictionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackgroundDataRestrictionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout's own root is returned and handed to bind. The parent
    // only supplies layout parameters.
    View root = inflater.inflate(R.layout.background_data_restrictions, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackgroundDataRestrictionsBinding bind(@NonNull View rootView) {
    // The lookup records its ID first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.checkboxDontAsk;
      // R.id.checkboxDontAsk is one ID value shared with the energy-save request layout, so this
      // finds whichever such checkbox lies under the tree passed in.
      CheckBox checkboxDontAsk = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDontAsk == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails with ClassCastException here, after the checkbox
      // has been found.
      return new BackgroundDataRestrictionsBinding((LinearLayout) rootView, checkboxDontAsk);
    }
    // The message names the ID in the form package:id/checkboxDontAsk.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
