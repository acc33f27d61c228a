/*
 * Holds typed references to the user registration form layout: a title, a text field, grade, class
 * and number spinners, a Chromebook checkbox, and yes and no buttons, all under a ScrollView root.
 * inflate builds the layout and forwards its root to bind. bind resolves each child by id in a
 * fixed order and throws on the first missing one, so a returned binding has no null fields.
 * getRoot and userRegScrollView return the same ScrollView.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentUserRegFormBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final CheckBox chromebookCheckBox;

  @NonNull
  public final Spinner classSpinner;

  @NonNull
  public final Spinner gradeSpinner;

  @NonNull
  public final EditText itemUserReg;

  @NonNull
  public final Spinner numberSpinner;

  @NonNull
  public final TextView titleTextView;

  /**
   * Filled by casting the root rather than by a lookup, since the child search does not match the
   * root view itself.
   */
  @NonNull
  public final ScrollView userRegScrollView;

  private FragmentUserRegFormBinding(@NonNull ScrollView rootView, @NonNull Button buttonNo,
      @NonNull Button buttonYes, @NonNull CheckBox chromebookCheckBox, @NonNull Spinner classSpinner,
      @NonNull Spinner gradeSpinner, @NonNull EditText itemUserReg, @NonNull Spinner numberSpinner,
      @NonNull TextView titleTextView, @NonNull ScrollView userRegScrollView) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.chromebookCheckBox = chromebookCheckBox;
    this.classSpinner = classSpinner;
    this.gradeSpinner = gradeSpinner;
    this.itemUserReg = itemUserReg;
    this.numberSpinner = numberSpinner;
    this.titleTextView = titleTextView;
    this.userRegScrollView = userRegScrollView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserRegFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserRegFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached. A non-null parent only provides layout params, and addView attaches it
    // when asked. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_user_reg_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserRegFormBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below on the first missing view.
    int id;
    missingId: {
      // Layout ids such as button_no and item_user_reg map onto camel-case fields. Renaming an id
      // in the layout means changing the matching R.id reference here.
      id = R.id.button_no;
      Button buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.button_yes;
      Button buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.chromebookCheckBox;
      CheckBox chromebookCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (chromebookCheckBox == null) {
        break missingId;
      }

      id = R.id.classSpinner;
      Spinner classSpinner = ViewBindings.findChildViewById(rootView, id);
      if (classSpinner == null) {
        break missingId;
      }

      id = R.id.gradeSpinner;
      Spinner gradeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (gradeSpinner == null) {
        break missingId;
      }

      id = R.id.item_user_reg;
      EditText itemUserReg = ViewBindings.findChildViewById(rootView, id);
      if (itemUserReg == null) {
        break missingId;
      }

      id = R.id.numberSpinner;
      Spinner numberSpinner = ViewBindings.findChildViewById(rootView, id);
      if (numberSpinner == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root type is checked only after every child was found, so a wrong root type shows up
      // as ClassCastException, not as a missing-view error.
      ScrollView userRegScrollView = (ScrollView) rootView;

      return new FragmentUserRegFormBinding((ScrollView) rootView, buttonNo, buttonYes,
          chromebookCheckBox, classSpinner, gradeSpinner, itemUserReg, numberSpinner, titleTextView,
          userRegScrollView);
    }
    // id keeps the value from the failed step. A form without item_user_reg reports a name ending
    // in id/item_user_reg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
