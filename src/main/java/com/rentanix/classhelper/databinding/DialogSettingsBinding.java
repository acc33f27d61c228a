/*
 * Binds the dialog_settings layout, whose root is a ScrollView, to typed fields: two buttons, two
 * check boxes, five EditText inputs and two text views. inflate creates the tree and passes the
 * ScrollView to bind. bind looks up all eleven children in a fixed order and constructs the
 * binding only when every one is found, so callers can read or set any input without null checks.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogSettingsBinding implements ViewBinding {
  /**
   * Typed as ScrollView rather than LinearLayout, so getRoot returns a ScrollView and bind
   * requires that root class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button buttonNo;

  @NonNull
  public final Button buttonYes;

  @NonNull
  public final CheckBox itemCap;

  @NonNull
  public final EditText itemDev;

  @NonNull
  public final EditText itemIp;

  @NonNull
  public final EditText itemPort;

  @NonNull
  public final CheckBox itemReq;

  @NonNull
  public final EditText itemUser;

  @NonNull
  public final EditText itemWidth;

  @NonNull
  public final TextView itemWidthMax;

  @NonNull
  public final TextView tvSettingsTitle;

  /**
   * Takes the eleven views in the same order bind finds them; only bind calls it.
   */
  private DialogSettingsBinding(@NonNull ScrollView rootView, @NonNull Button buttonNo,
      @NonNull Button buttonYes, @NonNull CheckBox itemCap, @NonNull EditText itemDev,
      @NonNull EditText itemIp, @NonNull EditText itemPort, @NonNull CheckBox itemReq,
      @NonNull EditText itemUser, @NonNull EditText itemWidth, @NonNull TextView itemWidthMax,
      @NonNull TextView tvSettingsTitle) {
    this.rootView = rootView;
    this.buttonNo = buttonNo;
    this.buttonYes = buttonYes;
    this.itemCap = itemCap;
    this.itemDev = itemDev;
    this.itemIp = itemIp;
    this.itemPort = itemPort;
    this.itemReq = itemReq;
    this.itemUser = itemUser;
    this.itemWidth = itemWidth;
    this.itemWidthMax = itemWidthMax;
    this.tvSettingsTitle = tvSettingsTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the ScrollView itself. If attachToParent is true,
    // the parent, which must then be non-null, receives it through addView.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The buttons are checked first, so a layout missing both button_no and item_width reports
      // button_no.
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

      id = R.id.item_cap;
      // The CheckBox and EditText locals make a lookup throw ClassCastException, not break out, if
      // an id belongs to a view of another class.
      CheckBox itemCap = ViewBindings.findChildViewById(rootView, id);
      if (itemCap == null) {
        break missingId;
      }

      id = R.id.item_dev;
      EditText itemDev = ViewBindings.findChildViewById(rootView, id);
      if (itemDev == null) {
        break missingId;
      }

      id = R.id.item_ip;
      EditText itemIp = ViewBindings.findChildViewById(rootView, id);
      if (itemIp == null) {
        break missingId;
      }

      id = R.id.item_port;
      EditText itemPort = ViewBindings.findChildViewById(rootView, id);
      if (itemPort == null) {
        break missingId;
      }

      id = R.id.item_req;
      CheckBox itemReq = ViewBindings.findChildViewById(rootView, id);
      if (itemReq == null) {
        break missingId;
      }

      id = R.id.item_user;
      EditText itemUser = ViewBindings.findChildViewById(rootView, id);
      if (itemUser == null) {
        break missingId;
      }

      id = R.id.item_width;
      EditText itemWidth = ViewBindings.findChildViewById(rootView, id);
      if (itemWidth == null) {
        break missingId;
      }

      id = R.id.item_width_max;
      TextView itemWidthMax = ViewBindings.findChildViewById(rootView, id);
      if (itemWidthMax == null) {
        break missingId;
      }

      id = R.id.tvSettingsTitle;
      TextView tvSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless bind receives a ScrollView root.
      return new DialogSettingsBinding((ScrollView) rootView, buttonNo, buttonYes, itemCap, itemDev,
          itemIp, itemPort, itemReq, itemUser, itemWidth, itemWidthMax, tvSettingsTitle);
    }
    // The message carries the id's resource name, of the form package:id/entry, rather than the
    // raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
