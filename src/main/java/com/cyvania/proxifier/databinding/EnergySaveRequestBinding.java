/*
 * Binds the energy-save request layout to its one CheckBox. inflate builds
 * R.layout.energy_save_request and passes the root to bind. bind requires a checkboxDontAsk child
 * under a LinearLayout root and throws an exception naming that ID if the child is absent.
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

public final class EnergySaveRequestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkboxDontAsk;

  private EnergySaveRequestBinding(@NonNull LinearLayout rootView,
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
  public static EnergySaveRequestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnergySaveRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout's own root is returned and bound. The parent only
    // supplies layout parameters.
    View root = inflater.inflate(R.layout.energy_save_request, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnergySaveRequestBinding bind(@NonNull View rootView) {
    // The lookup records its ID first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.checkboxDontAsk;
      // This uses the same R.id.checkboxDontAsk value as the background-data binding; which
      // checkbox is found depends only on the tree passed to bind.
      CheckBox checkboxDontAsk = ViewBindings.findChildViewById(rootView, id);
      if (checkboxDontAsk == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails with ClassCastException here, after the lookup has
      // passed.
      return new EnergySaveRequestBinding((LinearLayout) rootView, checkboxDontAsk);
    }
    // The message names the ID in the form package:id/checkboxDontAsk.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
