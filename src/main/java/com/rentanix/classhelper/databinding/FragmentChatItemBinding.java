/*
 * Binds the fragment_chat_item layout, a LinearLayout root holding two parallel sets of views told
 * apart by the suffixes 0 and 1. Each set is a LinearLayout container and two TextViews. All six
 * views are required: bind finds each by id and throws if any is absent. inflate builds the tree
 * from the layout before calling bind, and bind can also wrap a tree inflated elsewhere.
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

public final class FragmentChatItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout chatMsgContainer0;

  @NonNull
  public final LinearLayout chatMsgContainer1;

  @NonNull
  public final TextView chatMsgText0;

  @NonNull
  public final TextView chatMsgText1;

  @NonNull
  public final TextView chatMsgTime0;

  @NonNull
  public final TextView chatMsgTime1;

  private FragmentChatItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout chatMsgContainer0, @NonNull LinearLayout chatMsgContainer1,
      @NonNull TextView chatMsgText0, @NonNull TextView chatMsgText1,
      @NonNull TextView chatMsgTime0, @NonNull TextView chatMsgTime1) {
    this.rootView = rootView;
    this.chatMsgContainer0 = chatMsgContainer0;
    this.chatMsgContainer1 = chatMsgContainer1;
    this.chatMsgText0 = chatMsgText0;
    this.chatMsgText1 = chatMsgText1;
    this.chatMsgTime0 = chatMsgTime0;
    this.chatMsgTime1 = chatMsgTime1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. A true attachToParent adds the root to parent just below, so
    // parent must not be null then.
    View root = inflater.inflate(R.layout.fragment_chat_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order is containers first, then texts, then times, with suffix 0 before 1 in each
      // pair. This order decides which id the exception names when more than one view is missing.
      id = R.id.chat_msg_container0;
      LinearLayout chatMsgContainer0 = ViewBindings.findChildViewById(rootView, id);
      if (chatMsgContainer0 == null) {
        break missingId;
      }

      id = R.id.chat_msg_container1;
      LinearLayout chatMsgContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (chatMsgContainer1 == null) {
        break missingId;
      }

      id = R.id.chat_msg_text0;
      TextView chatMsgText0 = ViewBindings.findChildViewById(rootView, id);
      if (chatMsgText0 == null) {
        break missingId;
      }

      id = R.id.chat_msg_text1;
      TextView chatMsgText1 = ViewBindings.findChildViewById(rootView, id);
      if (chatMsgText1 == null) {
        break missingId;
      }

      id = R.id.chat_msg_time0;
      TextView chatMsgTime0 = ViewBindings.findChildViewById(rootView, id);
      if (chatMsgTime0 == null) {
        break missingId;
      }

      id = R.id.chat_msg_time1;
      TextView chatMsgTime1 = ViewBindings.findChildViewById(rootView, id);
      if (chatMsgTime1 == null) {
        break missingId;
      }

      // The root must be a LinearLayout. The cast throws ClassCastException otherwise, and only
      // after all six lookups have succeeded.
      return new FragmentChatItemBinding((LinearLayout) rootView, chatMsgContainer0,
          chatMsgContainer1, chatMsgText0, chatMsgText1, chatMsgTime0, chatMsgTime1);
    }
    // id names the view that caused the break. For example, it is R.id.chat_msg_time1 when every
    // other view exists but that one does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
