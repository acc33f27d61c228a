/*
 * Binds the fragment_modern_file_center layout, rooted at a ConstraintLayout, to two ImageButtons,
 * a LinearLayout and an EditText. It uses the same mfc_ ids for close, header card, search and
 * sort as the base variant's binding but has no content board or left rail fields, so code that
 * reads those two fields compiles only against the base binding.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentModernFileCenterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton mfcClose;

  @NonNull
  public final LinearLayout mfcHeaderCard;

  @NonNull
  public final EditText mfcSearch;

  @NonNull
  public final ImageButton mfcSort;

  private FragmentModernFileCenterBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton mfcClose, @NonNull LinearLayout mfcHeaderCard,
      @NonNull EditText mfcSearch, @NonNull ImageButton mfcSort) {
    this.rootView = rootView;
    this.mfcClose = mfcClose;
    this.mfcHeaderCard = mfcHeaderCard;
    this.mfcSearch = mfcSearch;
    this.mfcSort = mfcSort;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModernFileCenterBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller is responsible for adding getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModernFileCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params; returning the layout root instead of parent is what
    // lets bind cast it.
    View root = inflater.inflate(R.layout.fragment_modern_file_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModernFileCenterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Four lookups in field order; the id assigned just before each lets the code after the block
    // name whichever view was absent first.
    missingId: {
      id = R.id.mfc_close;
      ImageButton mfcClose = ViewBindings.findChildViewById(rootView, id);
      if (mfcClose == null) {
        break missingId;
      }

      id = R.id.mfc_header_card;
      LinearLayout mfcHeaderCard = ViewBindings.findChildViewById(rootView, id);
      if (mfcHeaderCard == null) {
        break missingId;
      }

      id = R.id.mfc_search;
      EditText mfcSearch = ViewBindings.findChildViewById(rootView, id);
      if (mfcSearch == null) {
        break missingId;
      }

      id = R.id.mfc_sort;
      ImageButton mfcSort = ViewBindings.findChildViewById(rootView, id);
      if (mfcSort == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root.
      return new FragmentModernFileCenterBinding((ConstraintLayout) rootView, mfcClose,
          mfcHeaderCard, mfcSearch, mfcSort);
    }
    // Builds a readable id name for the exception, which is thrown only when the block was left
    // early.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
