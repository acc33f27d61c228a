/*
 * Binds the tab layout that has a close image, an icon image and a title text, all under a
 * LinearLayout root. inflate builds the views and calls bind. bind checks the three children in a
 * fixed order and constructs the binding only when all exist, otherwise it throws naming the first
 * one absent.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

/**
 * ViewBinding layout for tab items that display an icon, title, and close button.
 */
public final class CustomTabXBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field and the two below are assigned only through the private constructor, which bind
   * calls after all three lookups succeed.
   */
  @NonNull
  public final ImageView tabClose;

  @NonNull
  public final ImageView tabIcon;

  @NonNull
  public final TextView tabTitle;

  private CustomTabXBinding(@NonNull LinearLayout rootView, @NonNull ImageView tabClose,
      @NonNull ImageView tabIcon, @NonNull TextView tabTitle) {
    this.rootView = rootView;
    this.tabClose = tabClose;
    this.tabIcon = tabIcon;
    this.tabTitle = tabTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomTabXBinding inflate(@NonNull LayoutInflater inflater) {
    // This forwards with a null parent and false, so nothing is attached and no parent layout
    // params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomTabXBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added manually, so bind sees the layout's
    // own root. A null parent with attachToParent true throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.custom_tab_x, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomTabXBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in the order close, icon, title, and the first failure stops the rest. Example:
    // with tabClose present and tabIcon and tabTitle both missing, the break happens with id equal
    // to R.id.tabIcon, so only tabIcon is reported.
    missingId: {
      id = R.id.tabClose;
      ImageView tabClose = ViewBindings.findChildViewById(rootView, id);
      if (tabClose == null) {
        break missingId;
      }

      id = R.id.tabIcon;
      ImageView tabIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabIcon == null) {
        break missingId;
      }

      id = R.id.tabTitle;
      TextView tabTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a LinearLayout.
      return new CustomTabXBinding((LinearLayout) rootView, tabClose, tabIcon, tabTitle);
    }
    // id here is always the id of the lookup that just returned null, because each step sets id
    // before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
