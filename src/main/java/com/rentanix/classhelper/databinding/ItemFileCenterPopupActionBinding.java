/*
 * Binds a layout whose root is a single TextView. Both inflate overloads inflate
 * R.layout.item_file_center_popup_action and pass it to bind. Bind needs no id lookups, because
 * the root and fcPopupActionText are the same view.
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

public final class ItemFileCenterPopupActionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView fcPopupActionText;

  private ItemFileCenterPopupActionBinding(@NonNull TextView rootView,
      @NonNull TextView fcPopupActionText) {
    this.rootView = rootView;
    this.fcPopupActionText = fcPopupActionText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileCenterPopupActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileCenterPopupActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_file_center_popup_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileCenterPopupActionBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass the cast and produce a binding whose two fields
    // are both null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout root is not a TextView; both fields then
    // refer to that one view.
    TextView fcPopupActionText = (TextView) rootView;

    return new ItemFileCenterPopupActionBinding((TextView) rootView, fcPopupActionText);
  }
}
