/*
 * Binds mfc_section_send_base: a LinearLayout root containing clear and refresh ImageButtons, an
 * empty-state LinearLayout, a RecyclerView list and a subtitle TextView. inflate builds the tree
 * detached, optionally attaches it, then passes it to bind. bind resolves each required child by
 * ID in a fixed order and stops at the first one missing. The result is an unchangeable set of
 * typed view references.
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

public final class MfcSectionSendBaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton mfcClearSend;

  @NonNull
  public final LinearLayout mfcEmptySend;

  @NonNull
  public final ImageButton mfcRefreshSend;

  @NonNull
  public final RecyclerView mfcSendList;

  @NonNull
  public final TextView mfcSendSub;

  private MfcSectionSendBaseBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton mfcClearSend, @NonNull LinearLayout mfcEmptySend,
      @NonNull ImageButton mfcRefreshSend, @NonNull RecyclerView mfcSendList,
      @NonNull TextView mfcSendSub) {
    this.rootView = rootView;
    this.mfcClearSend = mfcClearSend;
    this.mfcEmptySend = mfcEmptySend;
    this.mfcRefreshSend = mfcRefreshSend;
    this.mfcSendList = mfcSendList;
    this.mfcSendSub = mfcSendSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MfcSectionSendBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfcSectionSendBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps root as the layout's top view, which bind casts, while parent still
    // provides layout params.
    View root = inflater.inflate(R.layout.mfc_section_send_base, parent, false);
    if (attachToParent) {
      // Used only when attachToParent is true; parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfcSectionSendBaseBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id left at the missing view's ID.
    // The order is clear, empty, refresh, list, subtitle, so with both mfc_refresh_send and
    // mfc_send_list absent the error names mfc_refresh_send.
    missingId: {
      id = R.id.mfc_clear_send;
      ImageButton mfcClearSend = ViewBindings.findChildViewById(rootView, id);
      if (mfcClearSend == null) {
        break missingId;
      }

      id = R.id.mfc_empty_send;
      LinearLayout mfcEmptySend = ViewBindings.findChildViewById(rootView, id);
      if (mfcEmptySend == null) {
        break missingId;
      }

      id = R.id.mfc_refresh_send;
      ImageButton mfcRefreshSend = ViewBindings.findChildViewById(rootView, id);
      if (mfcRefreshSend == null) {
        break missingId;
      }

      id = R.id.mfc_send_list;
      RecyclerView mfcSendList = ViewBindings.findChildViewById(rootView, id);
      if (mfcSendList == null) {
        break missingId;
      }

      id = R.id.mfc_send_sub;
      TextView mfcSendSub = ViewBindings.findChildViewById(rootView, id);
      if (mfcSendSub == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout; any other root type throws ClassCastException.
      return new MfcSectionSendBaseBinding((LinearLayout) rootView, mfcClearSend, mfcEmptySend,
          mfcRefreshSend, mfcSendList, mfcSendSub);
    }
    // The message is built from the resource name, not the raw integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
