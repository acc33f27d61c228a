/*
 * Binds mfc_section_receive, which exposes a clear button, a refresh button, an empty-state
 * container, a RecyclerView and a subtitle under a LinearLayout root. Both inflate overloads
 * funnel into bind, and bind can also be used on a tree inflated elsewhere. It resolves each child
 * once by ID and either returns a binding with every reference set or throws naming the first
 * absent view. Fields are public and final, so callers read the views directly.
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

public final class MfcSectionReceiveBinding implements ViewBinding {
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

  private MfcSectionReceiveBinding(@NonNull LinearLayout rootView,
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
  public static MfcSectionReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfcSectionReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root, not parent;
    // parent still shapes its layout params.
    View root = inflater.inflate(R.layout.mfc_section_receive, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfcSectionReceiveBinding bind(@NonNull View rootView) {
    int id;
    // id records the lookup in progress; breaking out leaves it at the failed ID so the message
    // below names the right view, for example mfc_recv_sub if only the subtitle is absent.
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

      return new MfcSectionReceiveBinding((LinearLayout) rootView, mfcClearRecv, mfcEmptyRecv,
          mfcRecvList, mfcRecvSub, mfcRefreshRecv);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
