/*
 * Binds the support screen layout, exposing its LinearLayout root and a single FrameLayout
 * container. inflate creates the views and hands the root to bind, which looks up the container by
 * id and throws a NullPointerException naming that id when it is absent.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class SupportActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout settings;

  private SupportActivityBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout settings) {
    this.rootView = rootView;
    this.settings = settings;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SupportActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupportActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root; addView below does so only when attachToParent is
    // true, and then parent must not be null.
    View root = inflater.inflate(R.layout.support_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SupportActivityBinding bind(@NonNull View rootView) {
    // id holds the first child that could not be found, for the error message.
    int id;
    missingId: {
      // The settings screen binding uses the same id; each binding searches only below its own
      // rootView, so the shared id causes no clash.
      id = R.id.settings;
      FrameLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // Casting rootView to LinearLayout throws ClassCastException if the support layout root has
      // another type.
      return new SupportActivityBinding((LinearLayout) rootView, settings);
    }
    // Reached only when the container is missing, so the message always names settings.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
