/*
 * Binds the fragment_receive_view layout, rooted at a LinearLayout, to a Button and an appcompat
 * Toolbar. inflate turns the layout into views and delegates to bind, which finds both ids and
 * returns the holder or throws NullPointerException naming the first id it could not find.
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

public final class FragmentReceiveViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button gotoReceiveFolderButton;

  @NonNull
  public final Toolbar toolbarReceive;

  private FragmentReceiveViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button gotoReceiveFolderButton, @NonNull Toolbar toolbarReceive) {
    this.rootView = rootView;
    this.gotoReceiveFolderButton = gotoReceiveFolderButton;
    this.toolbarReceive = toolbarReceive;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReceiveViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReceiveViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is this layout's root, the view bind casts;
    // parent.addView below does the attaching instead.
    View root = inflater.inflate(R.layout.fragment_receive_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReceiveViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If gotoReceiveFolderButton is absent the break happens with id on it and toolbar_receive is
    // never searched, so only one missing id is ever reported.
    missingId: {
      id = R.id.gotoReceiveFolderButton;
      Button gotoReceiveFolderButton = ViewBindings.findChildViewById(rootView, id);
      if (gotoReceiveFolderButton == null) {
        break missingId;
      }

      id = R.id.toolbar_receive;
      Toolbar toolbarReceive = ViewBindings.findChildViewById(rootView, id);
      if (toolbarReceive == null) {
        break missingId;
      }

      return new FragmentReceiveViewBinding((LinearLayout) rootView, gotoReceiveFolderButton,
          toolbarReceive);
    }
    // The message is the prefix plus the id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
