/*
 * Binds the clear-chat confirmation layout: a LinearLayout root with two Buttons and two
 * TextViews. inflate creates the views and hands the root to bind. bind resolves the four children
 * in order and builds the binding only when all are present. Otherwise it throws naming the first
 * missing one.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogChatClearConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * All four public views are assigned once in the private constructor and are non-null for the
   * life of the binding.
   */
  @NonNull
  public final Button btnChatClearCancel;

  @NonNull
  public final Button btnChatClearConfirm;

  @NonNull
  public final TextView tvChatClearDialogDescription;

  @NonNull
  public final TextView tvChatClearDialogTitle;

  /**
   * The constructor can only be reached through bind, which guarantees every argument was found.
   */
  private DialogChatClearConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnChatClearCancel, @NonNull Button btnChatClearConfirm,
      @NonNull TextView tvChatClearDialogDescription, @NonNull TextView tvChatClearDialogTitle) {
    this.rootView = rootView;
    this.btnChatClearCancel = btnChatClearCancel;
    this.btnChatClearConfirm = btnChatClearConfirm;
    this.tvChatClearDialogDescription = tvChatClearDialogDescription;
    this.tvChatClearDialogTitle = tvChatClearDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatClearConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the parentless form, equal to inflate(inflater, null, false), so no layout params
    // come from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatClearConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false so the layout root comes back for bind. The optional addView
    // after it needs a non-null parent, or it throws NullPointerException.
    View root = inflater.inflate(R.layout.dialog_chat_clear_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatClearConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Order is cancel, confirm, description, title. Example: if only btnChatClearConfirm is
    // missing, the first lookup succeeds, the second breaks, and id remains
    // R.id.btnChatClearConfirm.
    missingId: {
      id = R.id.btnChatClearCancel;
      Button btnChatClearCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnChatClearCancel == null) {
        break missingId;
      }

      id = R.id.btnChatClearConfirm;
      Button btnChatClearConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnChatClearConfirm == null) {
        break missingId;
      }

      id = R.id.tvChatClearDialogDescription;
      TextView tvChatClearDialogDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvChatClearDialogDescription == null) {
        break missingId;
      }

      id = R.id.tvChatClearDialogTitle;
      TextView tvChatClearDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatClearDialogTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a LinearLayout.
      return new DialogChatClearConfirmBinding((LinearLayout) rootView, btnChatClearCancel,
          btnChatClearConfirm, tvChatClearDialogDescription, tvChatClearDialogTitle);
    }
    // Reached only through a break, so id names the first lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
