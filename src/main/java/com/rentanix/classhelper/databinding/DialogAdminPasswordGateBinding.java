/*
 * Binds the admin password dialog layout: a LinearLayout root with two Buttons, an ImageButton, an
 * EditText and three TextViews. The inflate overloads build the tree and pass its root to bind.
 * bind looks up all seven children in a fixed order and constructs the binding only when every one
 * exists. On the first absent view it throws a NullPointerException naming that view's resource,
 * so a returned binding has all fields non-null.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogAdminPasswordGateBinding implements ViewBinding {
  /**
   * The private root matches the type getRoot returns. The seven public fields below are its
   * descendants.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAdminPasswordCancel;

  @NonNull
  public final Button btnAdminPasswordConfirm;

  @NonNull
  public final ImageButton btnToggleAdminPassword;

  /**
   * This is typed as EditText, so callers get text-entry methods here without casting.
   */
  @NonNull
  public final EditText etAdminPassword;

  @NonNull
  public final TextView tvPasswordDialogDescription;

  @NonNull
  public final TextView tvPasswordDialogTitle;

  @NonNull
  public final TextView tvPasswordError;

  /**
   * The constructor is private, so bind is the only path that creates an instance, and only after
   * all seven lookups succeed. References are stored as given.
   */
  private DialogAdminPasswordGateBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnAdminPasswordCancel, @NonNull Button btnAdminPasswordConfirm,
      @NonNull ImageButton btnToggleAdminPassword, @NonNull EditText etAdminPassword,
      @NonNull TextView tvPasswordDialogDescription, @NonNull TextView tvPasswordDialogTitle,
      @NonNull TextView tvPasswordError) {
    this.rootView = rootView;
    this.btnAdminPasswordCancel = btnAdminPasswordCancel;
    this.btnAdminPasswordConfirm = btnAdminPasswordConfirm;
    this.btnToggleAdminPassword = btnToggleAdminPassword;
    this.etAdminPassword = etAdminPassword;
    this.tvPasswordDialogDescription = tvPasswordDialogDescription;
    this.tvPasswordDialogTitle = tvPasswordDialogTitle;
    this.tvPasswordError = tvPasswordError;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminPasswordGateBinding inflate(@NonNull LayoutInflater inflater) {
    // This forwards with a null parent and false, so the root gets no container layout params and
    // is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminPasswordGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached so the returned view is the layout root. Attaching is
    // done separately below, which throws NullPointerException if attachToParent is true and
    // parent is null.
    View root = inflater.inflate(R.layout.dialog_admin_password_gate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminPasswordGateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups go cancel, confirm, toggle, password field, description, title, error, and the first
    // null stops the rest. Example: if tvPasswordDialogTitle and tvPasswordError are both missing,
    // six steps run and the break leaves id at R.id.tvPasswordDialogTitle. tvPasswordError is
    // never checked.
    missingId: {
      id = R.id.btnAdminPasswordCancel;
      Button btnAdminPasswordCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminPasswordCancel == null) {
        break missingId;
      }

      id = R.id.btnAdminPasswordConfirm;
      Button btnAdminPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnAdminPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.btnToggleAdminPassword;
      ImageButton btnToggleAdminPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAdminPassword == null) {
        break missingId;
      }

      id = R.id.etAdminPassword;
      EditText etAdminPassword = ViewBindings.findChildViewById(rootView, id);
      if (etAdminPassword == null) {
        break missingId;
      }

      id = R.id.tvPasswordDialogDescription;
      TextView tvPasswordDialogDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordDialogDescription == null) {
        break missingId;
      }

      id = R.id.tvPasswordDialogTitle;
      TextView tvPasswordDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordDialogTitle == null) {
        break missingId;
      }

      id = R.id.tvPasswordError;
      TextView tvPasswordError = ViewBindings.findChildViewById(rootView, id);
      if (tvPasswordError == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all seven children
      // were found.
      return new DialogAdminPasswordGateBinding((LinearLayout) rootView, btnAdminPasswordCancel,
          btnAdminPasswordConfirm, btnToggleAdminPassword, etAdminPassword,
          tvPasswordDialogDescription, tvPasswordDialogTitle, tvPasswordError);
    }
    // The message carries the full resource name of the first missing id, not the integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
