/*
 * Binds the row layout for one installed application: an icon, a name text, an
 * installedApplicationRevDns text, a uid text, a Switch and a separator text. The inflate
 * overloads create R.layout.fragment_installedapplication and pass it to bind. bind finds the six
 * children in a fixed order and throws a NullPointerException that names the first id it cannot
 * find. The fields are public and final, so callers set text, icon and switch state directly on
 * the bound views.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class FragmentInstalledapplicationBinding implements ViewBinding {
  /**
   * Root of the row. bind casts the passed view to LinearLayout, so any other root type fails with
   * a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView applicationsSeparator;

  @NonNull
  public final ImageView installedApplicationIcon;

  @NonNull
  public final TextView installedApplicationName;

  @NonNull
  public final TextView installedApplicationRevDns;

  @NonNull
  public final TextView installedApplicationUid;

  /**
   * Declared as the platform android.widget.Switch, so the view with this id must be that class or
   * a subclass of it, or the assignment in bind fails.
   */
  @NonNull
  public final Switch switchInstalledApplication;

  private FragmentInstalledapplicationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView applicationsSeparator, @NonNull ImageView installedApplicationIcon,
      @NonNull TextView installedApplicationName, @NonNull TextView installedApplicationRevDns,
      @NonNull TextView installedApplicationUid, @NonNull Switch switchInstalledApplication) {
    this.rootView = rootView;
    this.applicationsSeparator = applicationsSeparator;
    this.installedApplicationIcon = installedApplicationIcon;
    this.installedApplicationName = installedApplicationName;
    this.installedApplicationRevDns = installedApplicationRevDns;
    this.installedApplicationUid = installedApplicationUid;
    this.switchInstalledApplication = switchInstalledApplication;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInstalledapplicationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since it is dereferenced for addView.
   */
  @NonNull
  public static FragmentInstalledapplicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout root, which bind
    // needs, while still letting parent supply layout params.
    View root = inflater.inflate(R.layout.fragment_installedapplication, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInstalledapplicationBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      // The separator is checked first, so a layout that lacks both it and the switch reports the
      // separator's id.
      id = R.id.applicationsSeparator;
      TextView applicationsSeparator = ViewBindings.findChildViewById(rootView, id);
      if (applicationsSeparator == null) {
        break missingId;
      }

      id = R.id.installedApplicationIcon;
      ImageView installedApplicationIcon = ViewBindings.findChildViewById(rootView, id);
      if (installedApplicationIcon == null) {
        break missingId;
      }

      id = R.id.installedApplicationName;
      TextView installedApplicationName = ViewBindings.findChildViewById(rootView, id);
      if (installedApplicationName == null) {
        break missingId;
      }

      id = R.id.installedApplicationRevDns;
      TextView installedApplicationRevDns = ViewBindings.findChildViewById(rootView, id);
      if (installedApplicationRevDns == null) {
        break missingId;
      }

      id = R.id.installedApplicationUid;
      TextView installedApplicationUid = ViewBindings.findChildViewById(rootView, id);
      if (installedApplicationUid == null) {
        break missingId;
      }

      // The switch is looked up last; a failure here means the five views before it were all
      // found.
      id = R.id.switchInstalledApplication;
      Switch switchInstalledApplication = ViewBindings.findChildViewById(rootView, id);
      if (switchInstalledApplication == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view. The root is cast to LinearLayout here.
      return new FragmentInstalledapplicationBinding((LinearLayout) rootView, applicationsSeparator,
          installedApplicationIcon, installedApplicationName, installedApplicationRevDns,
          installedApplicationUid, switchInstalledApplication);
    }
    // id still holds the id of the failed lookup, because it is assigned before each search and
    // never changed after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
