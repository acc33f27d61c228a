/*
 * Binds the fragment_public_user_reg_form layout, rooted at a LinearLayout, to two Buttons, an
 * EditText, a Spinner and a TextView. inflate produces the view tree and passes it to bind; bind
 * resolves the five ids and the private constructor stores them in final fields. It shares ids
 * such as button_yes, item_user_reg and titleTextView with the other form bindings; each bind
 * searches only the root it is given, so equal ids across layouts do not clash.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentPublicUserRegFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final EditText itemUserReg;

  @NonNull
  public final Spinner numberSpinner;

  @NonNull
  public final TextView titleTextView;

  private FragmentPublicUserRegFormBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonNo, @NonNull Button buttonYes, @NonNull EditText itemUserReg,
      @NonNull Spinner numberSpinner, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.itemUserReg = itemUserReg;
    this.numberSpinner = numberSpinner;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPublicUserRegFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPublicUserRegFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached even when attaching is requested, so bind gets the form's
    // own root; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_public_user_reg_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPublicUserRegFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // button_no, button_yes, item_user_reg, numberSpinner and titleTextView are found in that
    // order; id is updated before each, so leaving the block reports the earliest one absent.
    missingId: {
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

      // Reached only with all five views non-null; a root other than LinearLayout throws at the
      // cast.
      return new FragmentPublicUserRegFormBinding((LinearLayout) rootView, buttonNo, buttonYes,
          itemUserReg, numberSpinner, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
