/*
 * Binds menu_action_connect, a FrameLayout root holding one AppCompatImageView. inflate creates
 * the layout detached and optionally adds it to parent. bind then looks up the image by ID and
 * either wraps both views or throws with the resource name of the missing one.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class MenuActionConnectBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView imgConnectLogo;

  private MenuActionConnectBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView imgConnectLogo) {
    this.rootView = rootView;
    this.imgConnectLogo = imgConnectLogo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuActionConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuActionConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params here, so root is the layout's own
    // FrameLayout and not parent; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.menu_action_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuActionConnectBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.img_connect_logo;
      // The lookup searches the children of rootView and their descendants for img_connect_logo.
      AppCompatImageView imgConnectLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgConnectLogo == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root.
      return new MenuActionConnectBinding((FrameLayout) rootView, imgConnectLogo);
    }
    // Runs only after a break, when id holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
