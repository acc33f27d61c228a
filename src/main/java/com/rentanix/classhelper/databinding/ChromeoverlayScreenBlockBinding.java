/*
 * Holds typed references to the views of the screen-block overlay layout: a FrameLayout root with
 * two ImageViews. Callers either inflate the layout, which then hands its root to bind, or pass an
 * existing root to bind directly. bind resolves every child before constructing, so a returned
 * binding never has a null field.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

/**
 * ViewBinding layout for the screen-block overlay.
 */
public final class ChromeoverlayScreenBlockBinding implements ViewBinding {
  /**
   * This is the same object as overlayRoot. It is kept private and exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView centerImage;

  @NonNull
  public final ImageView lockIcon;

  /**
   * This view is not looked up by id; bind casts the root itself into this field, so it and
   * getRoot return one view.
   */
  @NonNull
  public final FrameLayout overlayRoot;

  private ChromeoverlayScreenBlockBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView centerImage, @NonNull ImageView lockIcon,
      @NonNull FrameLayout overlayRoot) {
    this.rootView = rootView;
    this.centerImage = centerImage;
    this.lockIcon = lockIcon;
    this.overlayRoot = overlayRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChromeoverlayScreenBlockBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChromeoverlayScreenBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached and attached by hand below, so bind receives the
    // layout's own root and not the parent; parent only supplies layout params here. Passing true
    // with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.chromeoverlay_screen_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChromeoverlayScreenBlockBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step overwrites id before searching, so on a break id holds the first missing view and
    // later views are not checked. Example: if center_image is found but lock_icon is not, id
    // equals R.id.lock_icon when control leaves the block.
    missingId: {
      id = R.id.center_image;
      ImageView centerImage = ViewBindings.findChildViewById(rootView, id);
      if (centerImage == null) {
        break missingId;
      }

      id = R.id.lock_icon;
      ImageView lockIcon = ViewBindings.findChildViewById(rootView, id);
      if (lockIcon == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails here with ClassCastException instead of the
      // missing-view error.
      FrameLayout overlayRoot = (FrameLayout) rootView;

      return new ChromeoverlayScreenBlockBinding((FrameLayout) rootView, centerImage, lockIcon,
          overlayRoot);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // names the view instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
