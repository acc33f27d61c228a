/*
 * Maps R.layout.item_file_modern onto typed fields: a CardView root with three TextViews and an
 * ImageButton. It uses the same ids, field names and lookup order as ItemFileModernBaseBinding but
 * a separate layout resource and type, so one cannot be passed where the other is expected. Both
 * inflate overloads pass the inflated root to bind. Bind resolves each child by id and throws on
 * the first one missing.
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

public final class ItemFileModernBinding implements ViewBinding {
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

  private ItemFileModernBinding(@NonNull CardView rootView, @NonNull TextView mfiBadge,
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
  public static ItemFileModernBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, and the
    // caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFileModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the root is added at most once, below. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_file_modern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileModernBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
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

      return new ItemFileModernBinding((CardView) rootView, mfiBadge, mfiMeta, mfiMore, mfiName);
    }
    // A missing mfi_more, for example, gives a message ending in id/mfi_more; only the first
    // missing id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
