/*
 * Binds the fragment_broad_cast_receive layout, whose root is a FrameLayout, and exposes a button,
 * a LinearLayout content card, a list view and a password overlay frame. inflate builds the tree
 * and passes it to bind. bind searches for each child by id in a fixed order and throws on the
 * first one absent. The root is reachable twice, through getRoot and through overlayRoot.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentBroadCastReceiveBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonNo;

  @NonNull
  public final LinearLayout contentCard;

  @NonNull
  public final ListView listView;

  @NonNull
  public final FrameLayout overlayRoot;

  @NonNull
  public final FrameLayout passwordOverlay;

  private FragmentBroadCastReceiveBinding(@NonNull FrameLayout rootView, @NonNull Button buttonNo,
      @NonNull LinearLayout contentCard, @NonNull ListView listView,
      @NonNull FrameLayout overlayRoot, @NonNull FrameLayout passwordOverlay) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.contentCard = contentCard;
    this.listView = listView;
    this.overlayRoot = overlayRoot;
    this.passwordOverlay = passwordOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBroadCastReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBroadCastReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_broad_cast_receive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBroadCastReceiveBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in this order, so if several views are missing the exception reports button_no
      // before the others.
      id = R.id.button_no;
      Button buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.contentCard;
      LinearLayout contentCard = ViewBindings.findChildViewById(rootView, id);
      if (contentCard == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // overlayRoot is the root view itself rather than a child, so it needs no lookup or null
      // check. It and rootView point to the same FrameLayout.
      FrameLayout overlayRoot = (FrameLayout) rootView;

      id = R.id.passwordOverlay;
      FrameLayout passwordOverlay = ViewBindings.findChildViewById(rootView, id);
      if (passwordOverlay == null) {
        break missingId;
      }

      // The root was already cast for overlayRoot above, so a root that is not a FrameLayout fails
      // with ClassCastException there, before any later lookup.
      return new FragmentBroadCastReceiveBinding((FrameLayout) rootView, buttonNo, contentCard,
          listView, overlayRoot, passwordOverlay);
    }
    // id still holds the last id assigned before the break. For example, it is
    // R.id.passwordOverlay when only that overlay is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
