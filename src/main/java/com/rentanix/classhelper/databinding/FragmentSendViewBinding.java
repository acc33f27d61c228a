/*
 * Holds final references to the views of R.layout.fragment_send_view: a LinearLayout root holding
 * a Button and a Toolbar. Both inflate overloads build the tree and pass its root to bind. Bind
 * resolves each child by id and throws on the first one missing; the binding keeps no other state.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentSendViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button gotoSendFolderButton;

  @NonNull
  public final Toolbar toolbarSend;

  private FragmentSendViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button gotoSendFolderButton, @NonNull Toolbar toolbarSend) {
    this.rootView = rootView;
    this.gotoSendFolderButton = gotoSendFolderButton;
    this.toolbarSend = toolbarSend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSendViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a parent, and the caller has to add
    // it to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSendViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that adding to the parent happens at most once, below. Parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_send_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSendViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      id = R.id.gotoSendFolderButton;
      Button gotoSendFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (gotoSendFolderButton == null) {
        break missingId;
      }

      id = R.id.toolbar_send;
      Toolbar toolbarSend = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSend == null) {
        break missingId;
      }

      return new FragmentSendViewBinding((LinearLayout) rootView, gotoSendFolderButton, toolbarSend);
    }
    // getResourceName gives the package:type/entry form, so a missing toolbar yields a message
    // ending in id/toolbar_send.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
