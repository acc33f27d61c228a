/*
 * Binds mfc_section_shared_base: a LinearLayout root with a RecyclerView list and subtitle, pick
 * and refresh ImageButtons, and an empty-state LinearLayout carrying its own title and description
 * TextViews. inflate creates the tree without attaching it, attaches it by hand if asked, and
 * returns the result of bind. bind resolves all seven children by ID in a fixed order, so a
 * returned binding always has every field set; otherwise it throws naming the first missing view.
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

public final class MfcSectionSharedBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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

  private MfcSectionSharedBaseBinding(@NonNull LinearLayout rootView,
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
  public static MfcSectionSharedBaseBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing is attached and the root's layout_ attributes have no parent
    // to form layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfcSectionSharedBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root is this layout's top view, as bind requires, while a given parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.mfc_section_shared_base, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfcSectionSharedBaseBinding bind(@NonNull View rootView) {
    int id;
    // Seven lookups run in order: empty container, its description, its title, pick, refresh,
    // list, subtitle. id is set before each one, so a break leaves it at the failed lookup; if
    // mfc_empty_shared_title is absent, the two before it succeed and the error names
    // mfc_empty_shared_title.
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

      // Reached only when all seven views were found; the cast needs a LinearLayout root or it
      // throws ClassCastException.
      return new MfcSectionSharedBaseBinding((LinearLayout) rootView, mfcEmptyShared,
          mfcEmptySharedDesc, mfcEmptySharedTitle, mfcPickShared, mfcRefreshShared, mfcSharedList,
          mfcSharedSub);
    }
    // id here is the ID of the lookup that broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
