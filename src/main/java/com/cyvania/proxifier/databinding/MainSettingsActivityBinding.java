/*
 * Binds the settings screen layout, exposing its toolbar, two log level spinners, three switches,
 * a save and a folder button, a FrameLayout container and a plain View. inflate builds the tree
 * without letting the inflater attach it, optionally adds it to the parent, then delegates to
 * bind. bind looks up ten children in a fixed order and stops at the first missing one, throwing a
 * NullPointerException that names its resource id. Only when all ten are found does it build the
 * binding, with the root cast to LinearLayout.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

/**
 * Holds final references to the views found at bind time; if the view tree is rebuilt, a new
 * binding is needed.
 */
public final class MainSettingsActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner logFileLevel;

  @NonNull
  public final Button logFileOpenFolderButton;

  @NonNull
  public final Spinner logScreenLevel;

  @NonNull
  public final FrameLayout settings;

  @NonNull
  public final Switch settingsBlockUdp;

  @NonNull
  public final Switch settingsDontAskAboutEnergy;

  @NonNull
  public final Switch settingsResolveHostnames;

  @NonNull
  public final Button settingsSave;

  @NonNull
  public final Toolbar settingsToolbar;

  /**
   * Typed as plain View because its lookup asks for no narrower type, so only View methods are
   * available without a cast.
   */
  @NonNull
  public final View view;

  private MainSettingsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner logFileLevel, @NonNull Button logFileOpenFolderButton,
      @NonNull Spinner logScreenLevel, @NonNull FrameLayout settings,
      @NonNull Switch settingsBlockUdp, @NonNull Switch settingsDontAskAboutEnergy,
      @NonNull Switch settingsResolveHostnames, @NonNull Button settingsSave,
      @NonNull Toolbar settingsToolbar, @NonNull View view) {
    this.rootView = rootView;
    this.logFileLevel = logFileLevel;
    this.logFileOpenFolderButton = logFileOpenFolderButton;
    this.logScreenLevel = logScreenLevel;
    this.settings = settings;
    this.settingsBlockUdp = settingsBlockUdp;
    this.settingsDontAskAboutEnergy = settingsDontAskAboutEnergy;
    this.settingsResolveHostnames = settingsResolveHostnames;
    this.settingsSave = settingsSave;
    this.settingsToolbar = settingsToolbar;
    this.view = view;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainSettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainSettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false attach flag stops the inflater from adding the root, while parent still supplies
    // layout parameters; the addView below attaches only when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.main_settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainSettingsActivityBinding bind(@NonNull View rootView) {
    // id holds the first child that could not be found, for the error message.
    int id;
    missingId: {
      // Lookups run in this order, so when several children are missing the message names only the
      // first: a tree lacking both logScreenLevel and settingsSave reports logScreenLevel.
      id = R.id.logFileLevel;
      // findChildViewById searches the views below rootView, so each child may sit at any depth
      // under the root.
      Spinner logFileLevel = ViewBindings.findChildViewById(rootView, id);
      if (logFileLevel == null) {
        break missingId;
      }

      id = R.id.logFileOpenFolderButton;
      Button logFileOpenFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (logFileOpenFolderButton == null) {
        break missingId;
      }

      id = R.id.logScreenLevel;
      Spinner logScreenLevel = ViewBindings.findChildViewById(rootView, id);
      if (logScreenLevel == null) {
        break missingId;
      }

      id = R.id.settings;
      FrameLayout settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.settingsBlockUdp;
      Switch settingsBlockUdp = ViewBindings.findChildViewById(rootView, id);
      if (settingsBlockUdp == null) {
        break missingId;
      }

      id = R.id.settingsDontAskAboutEnergy;
      Switch settingsDontAskAboutEnergy = ViewBindings.findChildViewById(rootView, id);
      if (settingsDontAskAboutEnergy == null) {
        break missingId;
      }

      id = R.id.settingsResolveHostnames;
      Switch settingsResolveHostnames = ViewBindings.findChildViewById(rootView, id);
      if (settingsResolveHostnames == null) {
        break missingId;
      }

      id = R.id.settingsSave;
      Button settingsSave = ViewBindings.findChildViewById(rootView, id);
      if (settingsSave == null) {
        break missingId;
      }

      id = R.id.settingsToolbar;
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException here instead of returning a binding.
      return new MainSettingsActivityBinding((LinearLayout) rootView, logFileLevel,
          logFileOpenFolderButton, logScreenLevel, settings, settingsBlockUdp,
          settingsDontAskAboutEnergy, settingsResolveHostnames, settingsSave, settingsToolbar, view);
    }
    // Reached only through a break, with id holding the first missing child; resolving its name
    // uses rootView's Resources, giving a message such as Missing required view with ID: followed
    // by the package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
