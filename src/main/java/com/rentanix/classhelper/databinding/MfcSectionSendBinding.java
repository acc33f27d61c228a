/*
 * Binds mfc_section_send, a LinearLayout holding a RecyclerView list, its subtitle, an empty-state
 * container, and clear and refresh buttons. Either inflate overload creates the layout and
 * forwards it to bind, and bind can also wrap a tree built elsewhere. It checks every required
 * child and either returns a fully populated binding or throws, so a returned instance never has a
 * null field.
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

public final class MfcSectionSendBinding implements ViewBinding {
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

  private MfcSectionSendBinding(@NonNull LinearLayout rootView, @NonNull ImageButton mfcClearSend,
      @NonNull LinearLayout mfcEmptySend, @NonNull ImageButton mfcRefreshSend,
      @NonNull RecyclerView mfcSendList, @NonNull TextView mfcSendSub) {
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
  public static MfcSectionSendBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's layout_ attributes have no parent to form
    // layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfcSectionSendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the inflated layout itself; the parent, if any, only supplies
    // layout params.
    View root = inflater.inflate(R.layout.mfc_section_send, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfcSectionSendBinding bind(@NonNull View rootView) {
    int id;
    // The order of checks decides which ID is reported. id is set before each lookup, so a break
    // leaves it pointing at the failed one; with mfc_send_sub missing after four successes, the
    // error reports mfc_send_sub.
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

      // The cast assumes the layout root is a LinearLayout.
      return new MfcSectionSendBinding((LinearLayout) rootView, mfcClearSend, mfcEmptySend,
          mfcRefreshSend, mfcSendList, mfcSendSub);
    }
    // The exception carries the resource name, so the missing ID is readable in the stack trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
