/*
 * Binds mfc_section_receive_base: a LinearLayout root with clear and refresh ImageButtons, an
 * empty-state LinearLayout, a RecyclerView list and a subtitle TextView. Callers either inflate,
 * which creates the view tree detached and optionally adds it to a parent, or call bind on an
 * existing tree. Both routes end in one bind pass that resolves all five children by ID. The
 * instance holds only final references, so its views are fixed once it is built.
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

public final class MfcSectionReceiveBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton mfcClearRecv;

  @NonNull
  public final LinearLayout mfcEmptyRecv;

  @NonNull
  public final RecyclerView mfcRecvList;

  @NonNull
  public final TextView mfcRecvSub;

  @NonNull
  public final ImageButton mfcRefreshRecv;

  private MfcSectionReceiveBaseBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton mfcClearRecv, @NonNull LinearLayout mfcEmptyRecv,
      @NonNull RecyclerView mfcRecvList, @NonNull TextView mfcRecvSub,
      @NonNull ImageButton mfcRefreshRecv) {
    this.rootView = rootView;
    this.mfcClearRecv = mfcClearRecv;
    this.mfcEmptyRecv = mfcEmptyRecv;
    this.mfcRecvList = mfcRecvList;
    this.mfcRecvSub = mfcRecvSub;
    this.mfcRefreshRecv = mfcRefreshRecv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MfcSectionReceiveBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfcSectionReceiveBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends layout params only; root is the layout's own top view, which bind casts to
    // LinearLayout.
    View root = inflater.inflate(R.layout.mfc_section_receive_base, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfcSectionReceiveBaseBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. The first null breaks out with id still set to that view's ID,
    // so a layout lacking mfc_recv_list fails naming that ID, and the views after it are never
    // looked up.
    missingId: {
      id = R.id.mfc_clear_recv;
      ImageButton mfcClearRecv = ViewBindings.findChildViewById(rootView, id);
      if (mfcClearRecv == null) {
        break missingId;
      }

      id = R.id.mfc_empty_recv;
      LinearLayout mfcEmptyRecv = ViewBindings.findChildViewById(rootView, id);
      if (mfcEmptyRecv == null) {
        break missingId;
      }

      id = R.id.mfc_recv_list;
      RecyclerView mfcRecvList = ViewBindings.findChildViewById(rootView, id);
      if (mfcRecvList == null) {
        break missingId;
      }

      id = R.id.mfc_recv_sub;
      TextView mfcRecvSub = ViewBindings.findChildViewById(rootView, id);
      if (mfcRecvSub == null) {
        break missingId;
      }

      id = R.id.mfc_refresh_recv;
      ImageButton mfcRefreshRecv = ViewBindings.findChildViewById(rootView, id);
      if (mfcRefreshRecv == null) {
        break missingId;
      }

      // All five lookups succeeded; the cast demands a LinearLayout root, else ClassCastException.
      return new MfcSectionReceiveBaseBinding((LinearLayout) rootView, mfcClearRecv, mfcEmptyRecv,
          mfcRecvList, mfcRecvSub, mfcRefreshRecv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
