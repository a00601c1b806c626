/*
 * Binds the rule editing screen: a ScrollView root holding a save button, a toolbar and a
 * FrameLayout container. inflate turns the layout resource into views and delegates to bind, which
 * fetches the three children in order and constructs the binding only when all of them exist. Any
 * absent child ends bind with a NullPointerException carrying that child's resource name.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class RuleEditActivityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button ruleEditSave;

  @NonNull
  public final Toolbar ruleEditToolbar;

  @NonNull
  public final FrameLayout ruleSettings;

  private RuleEditActivityBinding(@NonNull ScrollView rootView, @NonNull Button ruleEditSave,
      @NonNull Toolbar ruleEditToolbar, @NonNull FrameLayout ruleSettings) {
    this.rootView = rootView;
    this.ruleEditSave = ruleEditSave;
    this.ruleEditToolbar = ruleEditToolbar;
    this.ruleSettings = ruleSettings;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RuleEditActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RuleEditActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root; attaching happens below only when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.rule_edit_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RuleEditActivityBinding bind(@NonNull View rootView) {
    // id holds the first child that could not be found, for the error message.
    int id;
    missingId: {
      id = R.id.ruleEditSave;
      Button ruleEditSave = ViewBindings.findChildViewById(rootView, id);
      if (ruleEditSave == null) {
        break missingId;
      }

      id = R.id.ruleEditToolbar;
      Toolbar ruleEditToolbar = ViewBindings.findChildViewById(rootView, id);
      if (ruleEditToolbar == null) {
        break missingId;
      }

      // The resource id uses an underscore name while the field is camel case, so an error here
      // shows rule_settings, not ruleSettings.
      id = R.id.rule_settings;
      FrameLayout ruleSettings = ViewBindings.findChildViewById(rootView, id);
      if (ruleSettings == null) {
        break missingId;
      }

      // Casting rootView to ScrollView relies on the layout root type; getRoot then returns it
      // already typed, so callers need no cast of their own.
      return new RuleEditActivityBinding((ScrollView) rootView, ruleEditSave, ruleEditToolbar,
          ruleSettings);
    }
    // id still holds whichever lookup failed; for example ruleEditToolbar if the save button was
    // found but the toolbar was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
