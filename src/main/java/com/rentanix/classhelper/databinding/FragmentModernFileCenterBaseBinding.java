/*
 * Binds the fragment_modern_file_center_base layout, rooted at a ConstraintLayout, to six child
 * views: two ImageButtons, three LinearLayouts and an EditText. The three LinearLayouts are
 * ViewGroups, so they can hold further views while this holder only keeps the references.
 * Instances come from inflate, which delegates to bind, or from bind on a view inflated elsewhere.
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

public final class FragmentModernFileCenterBaseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton mfcClose;

  @NonNull
  public final LinearLayout mfcContentBoard;

  @NonNull
  public final LinearLayout mfcHeaderCard;

  @NonNull
  public final LinearLayout mfcLeftRail;

  @NonNull
  public final EditText mfcSearch;

  @NonNull
  public final ImageButton mfcSort;

  private FragmentModernFileCenterBaseBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton mfcClose, @NonNull LinearLayout mfcContentBoard,
      @NonNull LinearLayout mfcHeaderCard, @NonNull LinearLayout mfcLeftRail,
      @NonNull EditText mfcSearch, @NonNull ImageButton mfcSort) {
    this.rootView = rootView;
    this.mfcClose = mfcClose;
    this.mfcContentBoard = mfcContentBoard;
    this.mfcHeaderCard = mfcHeaderCard;
    this.mfcLeftRail = mfcLeftRail;
    this.mfcSearch = mfcSearch;
    this.mfcSort = mfcSort;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentModernFileCenterBaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent; the root then carries only the layout's own params until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentModernFileCenterBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here so the call returns the layout's root for bind to cast; adding
    // to parent is handled right after.
    View root = inflater.inflate(R.layout.fragment_modern_file_center_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentModernFileCenterBaseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Ids are checked in the order mfc_close, mfc_content_board, mfc_header_card, mfc_left_rail,
    // mfc_search, mfc_sort; id is set before each lookup, so a break leaves it on the first one
    // missing.
    missingId: {
      id = R.id.mfc_close;
      ImageButton mfcClose = ViewBindings.findChildViewById(rootView, id);
      if (mfcClose == null) {
        break missingId;
      }

      id = R.id.mfc_content_board;
      LinearLayout mfcContentBoard = ViewBindings.findChildViewById(rootView, id);
      if (mfcContentBoard == null) {
        break missingId;
      }

      id = R.id.mfc_header_card;
      LinearLayout mfcHeaderCard = ViewBindings.findChildViewById(rootView, id);
      if (mfcHeaderCard == null) {
        break missingId;
      }

      id = R.id.mfc_left_rail;
      LinearLayout mfcLeftRail = ViewBindings.findChildViewById(rootView, id);
      if (mfcLeftRail == null) {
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

      // All six views were found; the root must be a ConstraintLayout or the cast throws.
      return new FragmentModernFileCenterBaseBinding((ConstraintLayout) rootView, mfcClose,
          mfcContentBoard, mfcHeaderCard, mfcLeftRail, mfcSearch, mfcSort);
    }
    // Converts the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
