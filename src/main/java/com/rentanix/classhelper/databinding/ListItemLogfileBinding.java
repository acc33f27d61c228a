/*
 * Binding for list_item_logfile, whose root is itself the single TextView, so no child lookup is
 * done: bind casts the given view and stores it twice, as the root and as logFileName.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rentanix.classhelper.R;

/**
 * Layout with one row represents log file entry.
 */
public final class ListItemLogfileBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView logFileName;

  private ListItemLogfileBinding(@NonNull TextView rootView, @NonNull TextView logFileName) {
    this.rootView = rootView;
    this.logFileName = logFileName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemLogfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemLogfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root is the TextView itself, with parent used only for layout params;
    // addView follows only when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_logfile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemLogfileBinding bind(@NonNull View rootView) {
    // Explicit guard, since the annotation alone does not stop a null argument; the message names
    // the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Requires the root to be a TextView, else ClassCastException.
    TextView logFileName = (TextView) rootView;

    return new ListItemLogfileBinding((TextView) rootView, logFileName);
  }
}
