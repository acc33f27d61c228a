/*
 * Binds the fragment_chat layout: a RelativeLayout root that doubles as chatFrame, plus a
 * RecyclerView, a LinearLayout, an EditText and a TextView exposed as inputButton. inflate creates
 * the view tree from the layout and delegates to bind. bind resolves each child by id and stops at
 * the first one missing, so no field is ever left null.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentChatBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout chatFrame;

  @NonNull
  public final RecyclerView chatListview;

  @NonNull
  public final TextView inputButton;

  @NonNull
  public final LinearLayout inputForm;

  @NonNull
  public final EditText inputText;

  private FragmentChatBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout chatFrame,
      @NonNull RecyclerView chatListview, @NonNull TextView inputButton,
      @NonNull LinearLayout inputForm, @NonNull EditText inputText) {
    this.rootView = rootView;
    this.chatFrame = chatFrame;
    this.chatListview = chatListview;
    this.inputButton = inputButton;
    this.inputForm = inputForm;
    this.inputText = inputText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached. With attachToParent true it is added to parent afterward, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // chatFrame is the root cast directly, not a child lookup. Because this runs before any id
      // is assigned, a root of the wrong type throws ClassCastException rather than the
      // missing-view exception.
      RelativeLayout chatFrame = (RelativeLayout) rootView;

      // From here each lookup stores its id first, so a break always leaves id naming a view that
      // is absent.
      id = R.id.chat_listview;
      RecyclerView chatListview = ViewBindings.findChildViewById(rootView, id);
      if (chatListview == null) {
        break missingId;
      }

      id = R.id.input_button;
      TextView inputButton = ViewBindings.findChildViewById(rootView, id);
      if (inputButton == null) {
        break missingId;
      }

      id = R.id.input_form;
      LinearLayout inputForm = ViewBindings.findChildViewById(rootView, id);
      if (inputForm == null) {
        break missingId;
      }

      id = R.id.input_text;
      EditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      // chatFrame and the private rootView hold the same RelativeLayout, so getRoot and chatFrame
      // return one object.
      return new FragmentChatBinding((RelativeLayout) rootView, chatFrame, chatListview,
          inputButton, inputForm, inputText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
