/*
 * Wraps the item_teacher_send_queue layout: a LinearLayout root holding three TextViews for a
 * transfer's meta, name and status. Both inflate overloads end in bind, which looks up each child
 * by ID. If one is absent, bind throws with that view's resource name; otherwise it hands typed
 * references to the private constructor, so callers reach the views through public final fields
 * without repeated lookups.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class ItemTeacherSendQueueBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView transferFileMeta;

  @NonNull
  public final TextView transferFileName;

  @NonNull
  public final TextView transferFileStatus;

  private ItemTeacherSendQueueBinding(@NonNull LinearLayout rootView,
      @NonNull TextView transferFileMeta, @NonNull TextView transferFileName,
      @NonNull TextView transferFileStatus) {
    this.rootView = rootView;
    this.transferFileMeta = transferFileMeta;
    this.transferFileName = transferFileName;
    this.transferFileStatus = transferFileStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTeacherSendQueueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTeacherSendQueueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout params but returns the layout's
    // own root rather than parent, which is what bind needs; attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_teacher_send_queue, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so that flag needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTeacherSendQueueBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so after a break it still holds the ID that failed; a
    // missing transferFileName, for example, makes the message name that resource, and the later
    // lookups never run.
    missingId: {
      id = R.id.transferFileMeta;
      TextView transferFileMeta = ViewBindings.findChildViewById(rootView, id);
      if (transferFileMeta == null) {
        break missingId;
      }

      id = R.id.transferFileName;
      TextView transferFileName = ViewBindings.findChildViewById(rootView, id);
      if (transferFileName == null) {
        break missingId;
      }

      id = R.id.transferFileStatus;
      TextView transferFileStatus = ViewBindings.findChildViewById(rootView, id);
      if (transferFileStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, else a ClassCastException is
      // thrown.
      return new ItemTeacherSendQueueBinding((LinearLayout) rootView, transferFileMeta,
          transferFileName, transferFileStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
