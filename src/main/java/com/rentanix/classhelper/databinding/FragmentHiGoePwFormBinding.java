/*
 * Binds the fragment_hi_goe_pw_form layout, whose root is a ScrollView, to eight typed child
 * views: two Buttons, two ImageButtons, a CheckBox, two EditTexts and a TextView. Creation goes
 * through inflate, which calls bind, or through bind directly on an already inflated view; either
 * way every field is set once in the private constructor and never changes. A layout lacking any
 * of the eight ids cannot yield an instance.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentHiGoePwFormBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final ImageButton buttonResetId;

  @NonNull
  public final ImageButton buttonTogglePassword;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final CheckBox checkboxManageId;

  @NonNull
  public final EditText etStoredId;

  @NonNull
  public final EditText itemUserReg;

  @NonNull
  public final TextView titleTextView;

  private FragmentHiGoePwFormBinding(@NonNull ScrollView rootView, @NonNull Button buttonCancel,
      @NonNull ImageButton buttonResetId, @NonNull ImageButton buttonTogglePassword,
      @NonNull Button buttonYes, @NonNull CheckBox checkboxManageId, @NonNull EditText etStoredId,
      @NonNull EditText itemUserReg, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonResetId = buttonResetId;
    this.buttonTogglePassword = buttonTogglePassword;
    this.buttonYes = buttonYes;
    this.checkboxManageId = checkboxManageId;
    this.etStoredId = etStoredId;
    this.itemUserReg = itemUserReg;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHiGoePwFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHiGoePwFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attachment happens in the next
    // step, and asking to attach with a null parent throws NullPointerException in addView.
    View root = inflater.inflate(R.layout.fragment_hi_goe_pw_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHiGoePwFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, button_cancel first and titleTextView last, and each assigns id
    // before searching, so the first absent view stops the block with id still naming it.
    missingId: {
      id = R.id.button_cancel;
      Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.button_reset_id;
      ImageButton buttonResetId = ViewBindings.findChildViewById(rootView, id);
      if (buttonResetId == null) {
        break missingId;
      }

      id = R.id.button_toggle_password;
      ImageButton buttonTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (buttonTogglePassword == null) {
        break missingId;
      }

      id = R.id.button_yes;
      Button buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.checkbox_manage_id;
      CheckBox checkboxManageId = ViewBindings.findChildViewById(rootView, id);
      if (checkboxManageId == null) {
        break missingId;
      }

      id = R.id.et_stored_id;
      EditText etStoredId = ViewBindings.findChildViewById(rootView, id);
      if (etStoredId == null) {
        break missingId;
      }

      id = R.id.item_user_reg;
      EditText itemUserReg = ViewBindings.findChildViewById(rootView, id);
      if (itemUserReg == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast requires the bound view to be a
      // ScrollView.
      return new FragmentHiGoePwFormBinding((ScrollView) rootView, buttonCancel, buttonResetId,
          buttonTogglePassword, buttonYes, checkboxManageId, etStoredId, itemUserReg, titleTextView);
    }
    // Turns the numeric id into its resource name so the message shows the layout id rather than
    // an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
