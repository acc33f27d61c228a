/*
 * Binds the dialog_image_preview layout, whose LinearLayout root must contain one ImageView with
 * the id image_preview, exposed as imagePreview.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogImagePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imagePreview;

  private DialogImagePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imagePreview) {
    this.rootView = rootView;
    this.imagePreview = imagePreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, root-level layout_ attributes of the layout are not turned into layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImagePreviewBinding bind(@NonNull View rootView) {
    // With only one required view no labeled block is needed; the check throws directly and names
    // the id by its resource name.
    int id = R.id.image_preview;
    ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
    if (imagePreview == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Throws ClassCastException if the layout's root is not a LinearLayout.
    return new DialogImagePreviewBinding((LinearLayout) rootView, imagePreview);
  }
}
