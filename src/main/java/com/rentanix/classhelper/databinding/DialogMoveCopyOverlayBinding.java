/*
 * Gives typed access to the three buttons and two text views in the dialog_move_copy_overlay
 * layout under a LinearLayout root. Callers either inflate the layout here, optionally adding it
 * to a parent, or bind a root that is already inflated. Both paths end in bind, which looks up the
 * five children in order and throws on the first one absent, so a returned binding never has a
 * null field.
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

public final class DialogMoveCopyOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonClose;

  @NonNull
  public final Button buttonCopy;

  @NonNull
  public final Button buttonMove;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textTitle;

  /**
   * Stores the views exactly as bind found them; no lookups happen after construction.
   */
  private DialogMoveCopyOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonClose, @NonNull Button buttonCopy, @NonNull Button buttonMove,
      @NonNull TextView textMessage, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.buttonCopy = buttonCopy;
    this.buttonMove = buttonMove;
    this.textMessage = textMessage;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMoveCopyOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is left detached and gets no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMoveCopyOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here, so the returned View is the layout root; passing true would return the
    // parent, and bind would then cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_move_copy_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMoveCopyOverlayBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Checks run in field order (close, copy, move, message, title), and the first null decides
      // which id the exception names.
      id = R.id.button_close;
      Button buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      id = R.id.button_copy;
      Button buttonCopy = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopy == null) {
        break missingId;
      }

      id = R.id.button_move;
      Button buttonMove = ViewBindings.findChildViewById(rootView, id);
      if (buttonMove == null) {
        break missingId;
      }

      id = R.id.text_message;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new DialogMoveCopyOverlayBinding((LinearLayout) rootView, buttonClose, buttonCopy,
          buttonMove, textMessage, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
