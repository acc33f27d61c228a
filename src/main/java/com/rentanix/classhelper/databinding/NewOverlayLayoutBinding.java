/*
 * Binds the new_overlay_layout view tree, whose root is a FrameLayout, to typed fields: three
 * buttons, an AppCompat Toolbar and an inner FrameLayout container. Both inflate methods inflate
 * the layout and hand its root to bind. bind finds five child ids in turn and throws on the first
 * one absent, so a returned binding always has every field set.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class NewOverlayLayoutBinding implements ViewBinding {
  /**
   * The same view bind receives, cast to FrameLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button newChatButton;

  @NonNull
  public final Button newCloseButton;

  @NonNull
  public final Button newFileButton;

  @NonNull
  public final Toolbar newOtoolbarWebview;

  /**
   * Looked up by its own id, so it is a separate container from rootView even though both are
   * FrameLayouts.
   */
  @NonNull
  public final FrameLayout newWebViewContainer;

  private NewOverlayLayoutBinding(@NonNull FrameLayout rootView, @NonNull Button newChatButton,
      @NonNull Button newCloseButton, @NonNull Button newFileButton,
      @NonNull Toolbar newOtoolbarWebview, @NonNull FrameLayout newWebViewContainer) {
    this.rootView = rootView;
    this.newChatButton = newChatButton;
    this.newCloseButton = newCloseButton;
    this.newFileButton = newFileButton;
    this.newOtoolbarWebview = newOtoolbarWebview;
    this.newWebViewContainer = newWebViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewOverlayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewOverlayLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets layout params from parent, but addView runs only when attachToParent is true,
    // and then parent must not be null.
    View root = inflater.inflate(R.layout.new_overlay_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewOverlayLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.new_chatButton;
      Button newChatButton = ViewBindings.findChildViewById(rootView, id);
      if (newChatButton == null) {
        break missingId;
      }

      id = R.id.new_closeButton;
      Button newCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (newCloseButton == null) {
        break missingId;
      }

      id = R.id.new_fileButton;
      Button newFileButton = ViewBindings.findChildViewById(rootView, id);
      if (newFileButton == null) {
        break missingId;
      }

      id = R.id.new_otoolbar_webview;
      // The lookup result is cast to the androidx Toolbar class, so a view of another class under
      // this id throws ClassCastException instead of being reported as missing.
      Toolbar newOtoolbarWebview = ViewBindings.findChildViewById(rootView, id);
      if (newOtoolbarWebview == null) {
        break missingId;
      }

      id = R.id.new_webViewContainer;
      FrameLayout newWebViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (newWebViewContainer == null) {
        break missingId;
      }

      // The cast of rootView throws ClassCastException if the layout's root is not a FrameLayout.
      return new NewOverlayLayoutBinding((FrameLayout) rootView, newChatButton, newCloseButton,
          newFileButton, newOtoolbarWebview, newWebViewContainer);
    }
    // A missing new_fileButton, for example, gives a message ending in id/new_fileButton; later
    // ids are not checked once one is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
