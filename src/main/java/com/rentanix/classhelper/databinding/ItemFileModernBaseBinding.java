/*
 * Collects the views of R.layout.item_file_modern_base: a CardView root holding three TextViews
 * (mfiBadge, mfiMeta, mfiName) and an ImageButton (mfiMore). Both inflate overloads inflate that
 * layout and hand the root to bind. Bind looks each child up by id and throws on the first one
 * missing. The binding keeps only final references and no other state.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class ItemFileModernBaseBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView mfiBadge;

  @NonNull
  public final TextView mfiMeta;

  @NonNull
  public final ImageButton mfiMore;

  @NonNull
  public final TextView mfiName;

  /**
   * Only bind calls this, once all four lookups have returned views.
   */
  private ItemFileModernBaseBinding(@NonNull CardView rootView, @NonNull TextView mfiBadge,
      @NonNull TextView mfiMeta, @NonNull ImageButton mfiMore, @NonNull TextView mfiName) {
    this.rootView = rootView;
    this.mfiBadge = mfiBadge;
    this.mfiMeta = mfiMeta;
    this.mfiMore = mfiMore;
    this.mfiName = mfiName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFileModernBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileModernBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params here. It receives the root below when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_file_modern_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileModernBaseBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      // The four ids are checked in the order badge, meta, more, name. With mfi_meta and mfi_name
      // both absent, the error names mfi_meta.
      id = R.id.mfi_badge;
      TextView mfiBadge = ViewBindings.findChildViewById(rootView, id);
      if (mfiBadge == null) {
        break missingId;
      }

      id = R.id.mfi_meta;
      TextView mfiMeta = ViewBindings.findChildViewById(rootView, id);
      if (mfiMeta == null) {
        break missingId;
      }

      id = R.id.mfi_more;
      ImageButton mfiMore = ViewBindings.findChildViewById(rootView, id);
      if (mfiMore == null) {
        break missingId;
      }

      id = R.id.mfi_name;
      TextView mfiName = ViewBindings.findChildViewById(rootView, id);
      if (mfiName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a CardView.
      return new ItemFileModernBaseBinding((CardView) rootView, mfiBadge, mfiMeta, mfiMore,
          mfiName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
