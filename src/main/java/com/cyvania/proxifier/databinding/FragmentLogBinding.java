/*
 * Binds the layout for one log entry: an application icon, two application name texts, date and
 * time texts, and the log line in both a multi-line and a single-line TextView. inflate creates
 * R.layout.fragment_log and passes it to bind. bind checks the seven children in order and throws
 * a NullPointerException on the first one that is missing. A returned binding therefore has every
 * field non-null.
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

public final class FragmentLogBinding implements ViewBinding {
  /**
   * Root of the entry. It must be a LinearLayout because bind casts to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView logAppName;

  @NonNull
  public final TextView logAppShortName;

  @NonNull
  public final ImageView logApplicationIcon;

  @NonNull
  public final TextView logDateText;

  @NonNull
  public final TextView logLineText;

  /**
   * Both logLineText and logLineTextSingleLine are required by bind; which one receives text is
   * left to the callers.
   */
  @NonNull
  public final TextView logLineTextSingleLine;

  @NonNull
  public final TextView logTimeText;

  private FragmentLogBinding(@NonNull LinearLayout rootView, @NonNull TextView logAppName,
      @NonNull TextView logAppShortName, @NonNull ImageView logApplicationIcon,
      @NonNull TextView logDateText, @NonNull TextView logLineText,
      @NonNull TextView logLineTextSingleLine, @NonNull TextView logTimeText) {
    this.rootView = rootView;
    this.logAppName = logAppName;
    this.logAppShortName = logAppShortName;
    this.logApplicationIcon = logApplicationIcon;
    this.logDateText = logDateText;
    this.logLineText = logLineText;
    this.logLineTextSingleLine = logLineTextSingleLine;
    this.logTimeText = logTimeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, since addView is called on it.
   */
  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the inflater returns the layout root and not parent; the optional
    // addView below attaches it afterwards.
    View root = inflater.inflate(R.layout.fragment_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookups run in field order, and each assigns id first so that a failed search leaves the
      // missing id behind for the error message.
      id = R.id.logAppName;
      TextView logAppName = ViewBindings.findChildViewById(rootView, id);
      if (logAppName == null) {
        break missingId;
      }

      id = R.id.logAppShortName;
      TextView logAppShortName = ViewBindings.findChildViewById(rootView, id);
      if (logAppShortName == null) {
        break missingId;
      }

      id = R.id.logApplicationIcon;
      ImageView logApplicationIcon = ViewBindings.findChildViewById(rootView, id);
      if (logApplicationIcon == null) {
        break missingId;
      }

      id = R.id.logDateText;
      TextView logDateText = ViewBindings.findChildViewById(rootView, id);
      if (logDateText == null) {
        break missingId;
      }

      id = R.id.logLineText;
      TextView logLineText = ViewBindings.findChildViewById(rootView, id);
      if (logLineText == null) {
        break missingId;
      }

      id = R.id.logLineTextSingleLine;
      TextView logLineTextSingleLine = ViewBindings.findChildViewById(rootView, id);
      if (logLineTextSingleLine == null) {
        break missingId;
      }

      id = R.id.logTimeText;
      TextView logTimeText = ViewBindings.findChildViewById(rootView, id);
      if (logTimeText == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The root is cast to LinearLayout here.
      return new FragmentLogBinding((LinearLayout) rootView, logAppName, logAppShortName,
          logApplicationIcon, logDateText, logLineText, logLineTextSingleLine, logTimeText);
    }
    // For example, if logDateText is absent, the first three lookups succeed and id ends as
    // R.id.logDateText, whose resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
