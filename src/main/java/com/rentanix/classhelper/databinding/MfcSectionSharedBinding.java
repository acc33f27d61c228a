/*
 * Holds typed references to the views of the mfc_section_shared layout: a LinearLayout root, an
 * empty-state panel with a title and a description, two image buttons, a RecyclerView and a
 * subtitle text. Callers either inflate the layout through one of the two inflate methods, which
 * both end in bind, or call bind on a view tree they already hold. bind looks up seven child ids
 * in a fixed order and builds the object only when all are found; otherwise it throws. Every field
 * is final and set once in the private constructor, so a binding always refers to one view tree.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

/**
 * Shared 탭 — 공유 문서 리스트
 */
public final class MfcSectionSharedBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot; its type is LinearLayout because bind casts the view
   * it receives to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Panel holding the empty-state title and description; this class sets no visibility on it or on
   * the list.
   */
  @NonNull
  public final LinearLayout mfcEmptyShared;

  @NonNull
  public final TextView mfcEmptySharedDesc;

  @NonNull
  public final TextView mfcEmptySharedTitle;

  @NonNull
  public final ImageButton mfcPickShared;

  @NonNull
  public final ImageButton mfcRefreshShared;

  @NonNull
  public final RecyclerView mfcSharedList;

  @NonNull
  public final TextView mfcSharedSub;

  private MfcSectionSharedBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout mfcEmptyShared, @NonNull TextView mfcEmptySharedDesc,
      @NonNull TextView mfcEmptySharedTitle, @NonNull ImageButton mfcPickShared,
      @NonNull ImageButton mfcRefreshShared, @NonNull RecyclerView mfcSharedList,
      @NonNull TextView mfcSharedSub) {
    this.rootView = rootView;
    this.mfcEmptyShared = mfcEmptyShared;
    this.mfcEmptySharedDesc = mfcEmptySharedDesc;
    this.mfcEmptySharedTitle = mfcEmptySharedTitle;
    this.mfcPickShared = mfcPickShared;
    this.mfcRefreshShared = mfcRefreshShared;
    this.mfcSharedList = mfcSharedList;
    this.mfcSharedSub = mfcSharedSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MfcSectionSharedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater builds no layout params for the root, so its layout_ size
    // attributes from the layout file are not applied until a container supplies params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfcSectionSharedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params for the root from
    // parent while the add stays in this method; attachToParent true requires a non-null parent,
    // since addView is then called on it.
    View root = inflater.inflate(R.layout.mfc_section_shared, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfcSectionSharedBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.mfc_empty_shared;
      LinearLayout mfcEmptyShared = ViewBindings.findChildViewById(rootView, id);
      if (mfcEmptyShared == null) {
        break missingId;
      }

      id = R.id.mfc_empty_shared_desc;
      TextView mfcEmptySharedDesc = ViewBindings.findChildViewById(rootView, id);
      if (mfcEmptySharedDesc == null) {
        break missingId;
      }

      id = R.id.mfc_empty_shared_title;
      TextView mfcEmptySharedTitle = ViewBindings.findChildViewById(rootView, id);
      if (mfcEmptySharedTitle == null) {
        break missingId;
      }

      id = R.id.mfc_pick_shared;
      ImageButton mfcPickShared = ViewBindings.findChildViewById(rootView, id);
      if (mfcPickShared == null) {
        break missingId;
      }

      id = R.id.mfc_refresh_shared;
      ImageButton mfcRefreshShared = ViewBindings.findChildViewById(rootView, id);
      if (mfcRefreshShared == null) {
        break missingId;
      }

      id = R.id.mfc_shared_list;
      RecyclerView mfcSharedList = ViewBindings.findChildViewById(rootView, id);
      if (mfcSharedList == null) {
        break missingId;
      }

      id = R.id.mfc_shared_sub;
      TextView mfcSharedSub = ViewBindings.findChildViewById(rootView, id);
      if (mfcSharedSub == null) {
        break missingId;
      }

      // The cast requires the bound view itself to be a LinearLayout; any other root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new MfcSectionSharedBinding((LinearLayout) rootView, mfcEmptyShared,
          mfcEmptySharedDesc, mfcEmptySharedTitle, mfcPickShared, mfcRefreshShared, mfcSharedList,
          mfcSharedSub);
    }
    // If two views are missing, only the earlier one in the lookup order is reported; a missing
    // list, for example, gives a message ending in id/mfc_shared_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
