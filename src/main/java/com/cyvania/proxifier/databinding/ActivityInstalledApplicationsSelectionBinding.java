/*
 * Binds the installed-applications selection layout to typed fields. inflate builds
 * R.layout.activity_installed_applications_selection, can add it to a parent, and passes the root
 * to bind. bind looks up each required child by ID in a fixed order. It then either builds the
 * binding or throws an exception that names the first view it could not find. Each field is set
 * once in the private constructor, so every binding that inflate or bind returns holds all five
 * children, and getRoot returns the root LinearLayout.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class ActivityInstalledApplicationsSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonApplicationsMenu;

  @NonNull
  public final Button buttonApplicationsSave;

  @NonNull
  public final TextView currentlySelectedApplicationsText;

  @NonNull
  public final Toolbar installedAppToolBar;

  @NonNull
  public final RecyclerView listInstalledApplications;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded, so no public
   * field of a constructed binding is null.
   */
  private ActivityInstalledApplicationsSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton buttonApplicationsMenu, @NonNull Button buttonApplicationsSave,
      @NonNull TextView currentlySelectedApplicationsText, @NonNull Toolbar installedAppToolBar,
      @NonNull RecyclerView listInstalledApplications) {
    this.rootView = rootView;
    this.buttonApplicationsMenu = buttonApplicationsMenu;
    this.buttonApplicationsSave = buttonApplicationsSave;
    this.currentlySelectedApplicationsText = currentlySelectedApplicationsText;
    this.installedAppToolBar = installedAppToolBar;
    this.listInstalledApplications = listInstalledApplications;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInstalledApplicationsSelectionBinding inflate(
      @NonNull LayoutInflater inflater) {
    // This form has no parent, so the inflater gives the root no layout parameters from a parent
    // and attaches it nowhere; the caller places it, for example with setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInstalledApplicationsSelectionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent. The parent is still passed so the root gets layout parameters suited to it.
    View root = inflater.inflate(R.layout.activity_installed_applications_selection, parent, false);
    if (attachToParent) {
      // The root is attached by hand, so parent must be non-null whenever attachToParent is true,
      // or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInstalledApplicationsSelectionBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be reported by name.
    int id;
    // Breaking out of this labelled block skips the return and falls to the exception below, with
    // id still holding the ID that failed. Because the order is fixed, if both the save button and
    // the toolbar are absent, only the save button is reported.
    missingId: {
      id = R.id.buttonApplicationsMenu;
      ImageButton buttonApplicationsMenu = ViewBindings.findChildViewById(rootView, id);
      if (buttonApplicationsMenu == null) {
        break missingId;
      }

      id = R.id.buttonApplicationsSave;
      Button buttonApplicationsSave = ViewBindings.findChildViewById(rootView, id);
      if (buttonApplicationsSave == null) {
        break missingId;
      }

      id = R.id.currentlySelectedApplicationsText;
      TextView currentlySelectedApplicationsText = ViewBindings.findChildViewById(rootView, id);
      if (currentlySelectedApplicationsText == null) {
        break missingId;
      }

      id = R.id.installedAppToolBar;
      Toolbar installedAppToolBar = ViewBindings.findChildViewById(rootView, id);
      if (installedAppToolBar == null) {
        break missingId;
      }

      id = R.id.listInstalledApplications;
      RecyclerView listInstalledApplications = ViewBindings.findChildViewById(rootView, id);
      if (listInstalledApplications == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type fails here with
      // a ClassCastException rather than the missing-view error.
      return new ActivityInstalledApplicationsSelectionBinding((LinearLayout) rootView,
          buttonApplicationsMenu, buttonApplicationsSave, currentlySelectedApplicationsText,
          installedAppToolBar, listInstalledApplications);
    }
    // getResourceName turns the numeric ID into its full name in the form package:type/entry, so a
    // missing save button produces a message ending in id/buttonApplicationsSave.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
