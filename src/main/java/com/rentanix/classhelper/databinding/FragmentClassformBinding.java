/*
 * Binds the fragment_classform layout: a LinearLayout root with two buttons, an image view, a
 * title text view, a RadioGroup and two RadioButtons, each exposed as a public final field.
 * inflate creates the tree from the layout resource and passes it to bind, and bind can also wrap
 * a tree inflated elsewhere. bind checks all seven children by id in the order of the fields and
 * throws NullPointerException naming the first missing one.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentClassformBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final RadioButton radioAll;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton radioOneByOne;

  @NonNull
  public final TextView textTitle;

  private FragmentClassformBinding(@NonNull LinearLayout rootView, @NonNull Button buttonNo,
      @NonNull Button buttonYes, @NonNull ImageView imageView, @NonNull RadioButton radioAll,
      @NonNull RadioGroup radioGroup, @NonNull RadioButton radioOneByOne,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.imageView = imageView;
    this.radioAll = radioAll;
    this.radioGroup = radioGroup;
    this.radioOneByOne = radioOneByOne;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClassformBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment, so the root takes no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClassformBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled below rather than by the inflater, so a true value with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_classform, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClassformBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button_no;
      Button buttonNo = ViewBindings.findChildViewById(rootView, id);
      if (buttonNo == null) {
        break missingId;
      }

      id = R.id.button_yes;
      Button buttonYes = ViewBindings.findChildViewById(rootView, id);
      if (buttonYes == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Each radio button is found by searching from rootView, not from radioGroup, and radio_all
      // is checked before radio_group exists in this method.
      id = R.id.radio_all;
      RadioButton radioAll = ViewBindings.findChildViewById(rootView, id);
      if (radioAll == null) {
        break missingId;
      }

      id = R.id.radio_group;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.radio_one_by_one;
      RadioButton radioOneByOne = ViewBindings.findChildViewById(rootView, id);
      if (radioOneByOne == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast to LinearLayout runs only after all seven lookups pass. A root of another type
      // throws ClassCastException here.
      return new FragmentClassformBinding((LinearLayout) rootView, buttonNo, buttonYes, imageView,
          radioAll, radioGroup, radioOneByOne, textTitle);
    }
    // getResourceName turns the stored id into its full resource name for the message. id is the
    // one whose lookup just returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
