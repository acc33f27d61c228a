/*
 * Wraps the dialog_file_center_actions layout so callers reach its close icon, three text views
 * and list container through typed final fields instead of repeated lookups. Both inflate
 * overloads build the view tree and hand its root to bind. bind resolves every child by id and
 * fails on the first one missing. Only after that does it call the private constructor, so a
 * returned binding holds all five views. getRoot returns the top LinearLayout that callers show or
 * add to a window.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogFileCenterActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView fileActionCloseIcon;

  @NonNull
  public final TextView fileActionDescription;

  @NonNull
  public final TextView fileActionHeader;

  /**
   * Typed as LinearLayout, so bind throws ClassCastException if the view with this id is of an
   * unrelated class.
   */
  @NonNull
  public final LinearLayout fileActionListContainer;

  @NonNull
  public final TextView fileActionTitle;

  /**
   * Private, so bind is the only way to create an instance, and it passes only views it has
   * already checked for null.
   */
  private DialogFileCenterActionsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView fileActionCloseIcon, @NonNull TextView fileActionDescription,
      @NonNull TextView fileActionHeader, @NonNull LinearLayout fileActionListContainer,
      @NonNull TextView fileActionTitle) {
    this.rootView = rootView;
    this.fileActionCloseIcon = fileActionCloseIcon;
    this.fileActionDescription = fileActionDescription;
    this.fileActionHeader = fileActionHeader;
    this.fileActionListContainer = fileActionListContainer;
    this.fileActionTitle = fileActionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFileCenterActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflater has no ViewGroup to build layout params from, so the root's
    // own layout_ attributes from the XML are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFileCenterActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root itself rather than the parent;
    // parent only supplies layout params, and attaching is done below.
    View root = inflater.inflate(R.layout.dialog_file_center_actions, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFileCenterActionsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.fileActionCloseIcon;
      AppCompatImageView fileActionCloseIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileActionCloseIcon == null) {
        break missingId;
      }

      id = R.id.fileActionDescription;
      TextView fileActionDescription = ViewBindings.findChildViewById(rootView, id);
      if (fileActionDescription == null) {
        break missingId;
      }

      id = R.id.fileActionHeader;
      TextView fileActionHeader = ViewBindings.findChildViewById(rootView, id);
      if (fileActionHeader == null) {
        break missingId;
      }

      id = R.id.fileActionListContainer;
      LinearLayout fileActionListContainer = ViewBindings.findChildViewById(rootView, id);
      if (fileActionListContainer == null) {
        break missingId;
      }

      id = R.id.fileActionTitle;
      TextView fileActionTitle = ViewBindings.findChildViewById(rootView, id);
      if (fileActionTitle == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; a root of another class throws
      // ClassCastException here.
      return new DialogFileCenterActionsBinding((LinearLayout) rootView, fileActionCloseIcon,
          fileActionDescription, fileActionHeader, fileActionListContainer, fileActionTitle);
    }
    // id still holds the first missing view in check order; with both fileActionHeader and
    // fileActionTitle absent, the message names fileActionHeader.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
