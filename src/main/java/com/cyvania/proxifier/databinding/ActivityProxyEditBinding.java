/*
 * Binds the proxy edit form layout to typed fields. inflate builds R.layout.activity_proxy_edit,
 * can add it to a parent, and passes the root to bind. bind looks up, in a fixed order, the
 * address, name, password, port and username input layouts, the save button, the toolbar and three
 * radio buttons. It throws an exception naming the first one that is absent. The root LinearLayout
 * is exposed twice: through getRoot and as proxyEditContainer.
 */
package com.cyvania.proxifier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvania.proxifier.R;

public final class ActivityProxyEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout proxyEditAddress;

  /**
   * This refers to the same object as the root that getRoot returns; bind assigns it by cast, not
   * by lookup.
   */
  @NonNull
  public final LinearLayout proxyEditContainer;

  @NonNull
  public final TextInputLayout proxyEditName;

  @NonNull
  public final TextInputLayout proxyEditPassword;

  @NonNull
  public final TextInputLayout proxyEditPort;

  @NonNull
  public final Button proxyEditSave;

  @NonNull
  public final Toolbar proxyEditToolbar;

  @NonNull
  public final TextInputLayout proxyEditUsername;

  /**
   * No group view is bound, so code that uses this binding reaches the HTTPS, no-proxy and SOCKS
   * buttons only one at a time.
   */
  @NonNull
  public final RadioButton radioButtonHttps;

  @NonNull
  public final RadioButton radioButtonNoProxy;

  @NonNull
  public final RadioButton radioButtonSocks;

  /**
   * Only bind calls this constructor, once every lookup has succeeded, so none of the eleven
   * public fields is null on a constructed binding.
   */
  private ActivityProxyEditBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout proxyEditAddress, @NonNull LinearLayout proxyEditContainer,
      @NonNull TextInputLayout proxyEditName, @NonNull TextInputLayout proxyEditPassword,
      @NonNull TextInputLayout proxyEditPort, @NonNull Button proxyEditSave,
      @NonNull Toolbar proxyEditToolbar, @NonNull TextInputLayout proxyEditUsername,
      @NonNull RadioButton radioButtonHttps, @NonNull RadioButton radioButtonNoProxy,
      @NonNull RadioButton radioButtonSocks) {
    this.rootView = rootView;
    this.proxyEditAddress = proxyEditAddress;
    this.proxyEditContainer = proxyEditContainer;
    this.proxyEditName = proxyEditName;
    this.proxyEditPassword = proxyEditPassword;
    this.proxyEditPort = proxyEditPort;
    this.proxyEditSave = proxyEditSave;
    this.proxyEditToolbar = proxyEditToolbar;
    this.proxyEditUsername = proxyEditUsername;
    this.radioButtonHttps = radioButtonHttps;
    this.radioButtonNoProxy = radioButtonNoProxy;
    this.radioButtonSocks = radioButtonSocks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProxyEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a parent and is left unattached for
    // the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProxyEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the form's own root is returned and handed to bind. The parent is
    // used only to generate the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_proxy_edit, parent, false);
    if (attachToParent) {
      // The root is attached by hand, so parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProxyEditBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing view can be reported by name.
    int id;
    // Breaking out of this block leaves id set to the failed lookup. For example, if proxyEditPort
    // is absent, id holds R.id.proxyEditPort when control reaches the exception, and the save,
    // toolbar, username and radio lookups never run.
    missingId: {
      id = R.id.proxyEditAddress;
      TextInputLayout proxyEditAddress = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditAddress == null) {
        break missingId;
      }

      // The container is the root view itself, taken by cast between lookups without changing id.
      // A root that is not a LinearLayout throws ClassCastException here, after the address lookup
      // has already passed.
      LinearLayout proxyEditContainer = (LinearLayout) rootView;

      id = R.id.proxyEditName;
      TextInputLayout proxyEditName = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditName == null) {
        break missingId;
      }

      id = R.id.proxyEditPassword;
      TextInputLayout proxyEditPassword = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditPassword == null) {
        break missingId;
      }

      id = R.id.proxyEditPort;
      TextInputLayout proxyEditPort = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditPort == null) {
        break missingId;
      }

      id = R.id.proxyEditSave;
      Button proxyEditSave = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditSave == null) {
        break missingId;
      }

      id = R.id.proxyEditToolbar;
      Toolbar proxyEditToolbar = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditToolbar == null) {
        break missingId;
      }

      id = R.id.proxyEditUsername;
      TextInputLayout proxyEditUsername = ViewBindings.findChildViewById(rootView, id);
      if (proxyEditUsername == null) {
        break missingId;
      }

      id = R.id.radioButtonHttps;
      RadioButton radioButtonHttps = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonHttps == null) {
        break missingId;
      }

      id = R.id.radioButtonNoProxy;
      RadioButton radioButtonNoProxy = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonNoProxy == null) {
        break missingId;
      }

      id = R.id.radioButtonSocks;
      RadioButton radioButtonSocks = ViewBindings.findChildViewById(rootView, id);
      if (radioButtonSocks == null) {
        break missingId;
      }

      // rootView reaches the constructor twice: once as the root and once through
      // proxyEditContainer. The two fields therefore name one object.
      return new ActivityProxyEditBinding((LinearLayout) rootView, proxyEditAddress,
          proxyEditContainer, proxyEditName, proxyEditPassword, proxyEditPort, proxyEditSave,
          proxyEditToolbar, proxyEditUsername, radioButtonHttps, radioButtonNoProxy,
          radioButtonSocks);
    }
    // getResourceName gives the full name, in the form package:id/entry, of whichever lookup broke
    // out of the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
