/*
 * Binds the rule-editing layout: EditText fields for an application name, target addresses and
 * target ports, a Spinner for the rule action, and three buttons, buttonReverRule, buttonSaveRule
 * and buttonShowInstalledApplicationsList. inflate creates R.layout.fragment_rule and passes it to
 * bind. bind finds all seven children in order or throws a NullPointerException that names the
 * first absent id. The binding only holds references; reading, checking and saving the entered
 * values is left to its callers.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvania.proxifier.R;

public final class FragmentRuleBinding implements ViewBinding {
  /**
   * Root of the form. bind casts the passed view to LinearLayout, so the layout must have one at
   * its top.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText appName;

  @NonNull
  public final Button buttonReverRule;

  @NonNull
  public final Button buttonSaveRule;

  @NonNull
  public final Button buttonShowInstalledApplicationsList;

  @NonNull
  public final Spinner spinnerRuleAction;

  @NonNull
  public final EditText targetAddresses;

  @NonNull
  public final EditText targetPorts;

  private FragmentRuleBinding(@NonNull LinearLayout rootView, @NonNull EditText appName,
      @NonNull Button buttonReverRule, @NonNull Button buttonSaveRule,
      @NonNull Button buttonShowInstalledApplicationsList, @NonNull Spinner spinnerRuleAction,
      @NonNull EditText targetAddresses, @NonNull EditText targetPorts) {
    this.rootView = rootView;
    this.appName = appName;
    this.buttonReverRule = buttonReverRule;
    this.buttonSaveRule = buttonSaveRule;
    this.buttonShowInstalledApplicationsList = buttonShowInstalledApplicationsList;
    this.spinnerRuleAction = spinnerRuleAction;
    this.targetAddresses = targetAddresses;
    this.targetPorts = targetPorts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static FragmentRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root that bind expects; attaching, if
    // requested, happens in the addView call below.
    View root = inflater.inflate(R.layout.fragment_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRuleBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      // Each step assigns id before searching, so when a lookup returns null, id already names
      // that view for the error below.
      id = R.id.appName;
      EditText appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.buttonReverRule;
      Button buttonReverRule = ViewBindings.findChildViewById(rootView, id);
      if (buttonReverRule == null) {
        break missingId;
      }

      id = R.id.buttonSaveRule;
      Button buttonSaveRule = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveRule == null) {
        break missingId;
      }

      id = R.id.buttonShowInstalledApplicationsList;
      Button buttonShowInstalledApplicationsList = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowInstalledApplicationsList == null) {
        break missingId;
      }

      id = R.id.spinnerRuleAction;
      Spinner spinnerRuleAction = ViewBindings.findChildViewById(rootView, id);
      if (spinnerRuleAction == null) {
        break missingId;
      }

      id = R.id.targetAddresses;
      EditText targetAddresses = ViewBindings.findChildViewById(rootView, id);
      if (targetAddresses == null) {
        break missingId;
      }

      // The ports field is checked last; a failure here means the six views before it were found.
      id = R.id.targetPorts;
      EditText targetPorts = ViewBindings.findChildViewById(rootView, id);
      if (targetPorts == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeeded. The root is cast to LinearLayout here.
      return new FragmentRuleBinding((LinearLayout) rootView, appName, buttonReverRule,
          buttonSaveRule, buttonShowInstalledApplicationsList, spinnerRuleAction, targetAddresses,
          targetPorts);
    }
    // For example, if spinnerRuleAction is missing, the four lookups before it succeed and id ends
    // as R.id.spinnerRuleAction, whose full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
