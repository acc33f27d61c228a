/*
 * Wraps R.layout.item_file_center_action_button: a LinearLayout root holding two TextViews,
 * fileActionButton and fileActionHint. Both inflate overloads inflate that layout and pass the
 * root to bind. Bind looks the two children up by id and throws on the first one missing.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class ItemFileCenterActionButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView fileActionButton;

  @NonNull
  public final TextView fileActionHint;

  private ItemFileCenterActionButtonBinding(@NonNull LinearLayout rootView,
      @NonNull TextView fileActionButton, @NonNull TextView fileActionHint) {
    this.rootView = rootView;
    this.fileActionButton = fileActionButton;
    this.fileActionHint = fileActionHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileCenterActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not turned into layout params, and
    // the caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileCenterActionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false so the root is added to parent at most once, below. Parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_file_center_action_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileCenterActionButtonBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      // If both views are absent, the error names fileActionButton, since it is looked up first.
      id = R.id.fileActionButton;
      TextView fileActionButton = ViewBindings.findChildViewById(rootView, id);
      if (fileActionButton == null) {
        break missingId;
      }

      id = R.id.fileActionHint;
      TextView fileActionHint = ViewBindings.findChildViewById(rootView, id);
      if (fileActionHint == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new ItemFileCenterActionButtonBinding((LinearLayout) rootView, fileActionButton,
          fileActionHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
