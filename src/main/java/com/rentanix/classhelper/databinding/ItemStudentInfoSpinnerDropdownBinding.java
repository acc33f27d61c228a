/*
 * Wraps item_student_info_spinner_dropdown, whose root is a lone TextView exposed both through
 * getRoot and as text1. It has the same single-view shape as ItemStudentInfoSpinnerBinding but
 * inflates a separate layout resource, so the two rows can differ in the layout files. bind only
 * casts the root and does no child lookups.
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

public final class ItemStudentInfoSpinnerDropdownBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text1;

  private ItemStudentInfoSpinnerDropdownBinding(@NonNull TextView rootView,
      @NonNull TextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStudentInfoSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStudentInfoSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching. attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_student_info_spinner_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStudentInfoSpinnerDropdownBinding bind(@NonNull View rootView) {
    // The annotation does not stop a null at run time, hence this explicit check.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as text1, and a root of any other type throws ClassCastException.
    TextView text1 = (TextView) rootView;

    return new ItemStudentInfoSpinnerDropdownBinding((TextView) rootView, text1);
  }
}
