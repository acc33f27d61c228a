/*
 * Binds the dialog_teacher_send_center layout, rooted at a LinearLayout, to three AppCompatButton
 * controls, a close icon, a list container, a ProgressBar and three text views. The inflate
 * overloads build the view tree and hand the root to bind. bind resolves the nine children in
 * declaration order and throws on the first one missing. Only when all are found does it call the
 * private constructor, so every field of a returned binding is set and, being final, never
 * changes.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogTeacherSendCenterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All three buttons are AppCompatButton, so bind requires those ids to resolve to
   * AppCompatButton or a subclass.
   */
  @NonNull
  public final AppCompatButton btnTransferCancel;

  @NonNull
  public final AppCompatButton btnTransferClose;

  @NonNull
  public final AppCompatButton btnTransferStart;

  @NonNull
  public final AppCompatImageView transferCloseIcon;

  @NonNull
  public final TextView transferGuide;

  /**
   * Declared as LinearLayout, so callers can use LinearLayout-specific methods on it without
   * casting.
   */
  @NonNull
  public final LinearLayout transferListContainer;

  /**
   * The binding sets no range or progress here or on any other view; all view state is left to
   * callers.
   */
  @NonNull
  public final ProgressBar transferProgressBar;

  @NonNull
  public final TextView transferProgressLabel;

  @NonNull
  public final TextView transferSummary;

  /**
   * Assigns each view once and adds no listeners, so wiring the buttons and icon is up to the
   * caller.
   */
  private DialogTeacherSendCenterBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton btnTransferCancel, @NonNull AppCompatButton btnTransferClose,
      @NonNull AppCompatButton btnTransferStart, @NonNull AppCompatImageView transferCloseIcon,
      @NonNull TextView transferGuide, @NonNull LinearLayout transferListContainer,
      @NonNull ProgressBar transferProgressBar, @NonNull TextView transferProgressLabel,
      @NonNull TextView transferSummary) {
    this.rootView = rootView;
    this.btnTransferCancel = btnTransferCancel;
    this.btnTransferClose = btnTransferClose;
    this.btnTransferStart = btnTransferStart;
    this.transferCloseIcon = transferCloseIcon;
    this.transferGuide = transferGuide;
    this.transferListContainer = transferListContainer;
    this.transferProgressBar = transferProgressBar;
    this.transferProgressLabel = transferProgressLabel;
    this.transferSummary = transferSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTeacherSendCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, leaving root layout params unset.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTeacherSendCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the returned View stays the layout root, which bind needs; letting
    // the inflater attach would return the parent instead.
    View root = inflater.inflate(R.layout.dialog_teacher_send_center, parent, false);
    // parent must be non-null here, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTeacherSendCenterBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookup order follows the fields: buttons, close icon, guide, list, progress bar, then the
      // two labels; the first one missing is named in the exception.
      id = R.id.btnTransferCancel;
      AppCompatButton btnTransferCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferCancel == null) {
        break missingId;
      }

      id = R.id.btnTransferClose;
      AppCompatButton btnTransferClose = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferClose == null) {
        break missingId;
      }

      id = R.id.btnTransferStart;
      AppCompatButton btnTransferStart = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferStart == null) {
        break missingId;
      }

      id = R.id.transferCloseIcon;
      AppCompatImageView transferCloseIcon = ViewBindings.findChildViewById(rootView, id);
      if (transferCloseIcon == null) {
        break missingId;
      }

      id = R.id.transferGuide;
      TextView transferGuide = ViewBindings.findChildViewById(rootView, id);
      if (transferGuide == null) {
        break missingId;
      }

      id = R.id.transferListContainer;
      LinearLayout transferListContainer = ViewBindings.findChildViewById(rootView, id);
      if (transferListContainer == null) {
        break missingId;
      }

      id = R.id.transferProgressBar;
      // If this id resolves to a view that is not a ProgressBar, the assignment throws
      // ClassCastException rather than breaking out.
      ProgressBar transferProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (transferProgressBar == null) {
        break missingId;
      }

      id = R.id.transferProgressLabel;
      TextView transferProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (transferProgressLabel == null) {
        break missingId;
      }

      id = R.id.transferSummary;
      TextView transferSummary = ViewBindings.findChildViewById(rootView, id);
      if (transferSummary == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all nine lookups succeed.
      return new DialogTeacherSendCenterBinding((LinearLayout) rootView, btnTransferCancel,
          btnTransferClose, btnTransferStart, transferCloseIcon, transferGuide,
          transferListContainer, transferProgressBar, transferProgressLabel, transferSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
