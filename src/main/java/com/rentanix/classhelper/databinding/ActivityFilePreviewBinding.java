/*
 * Wraps the file preview layout, activity_file_preview, so callers get its card, image, title,
 * message, meta and page text, and its close, previous, next and open-external buttons as typed
 * fields instead of repeated findViewById calls. Callers either call inflate, which inflates the
 * layout and passes its root to bind, or call bind directly with a root they already inflated.
 * bind looks up each child by id in a fixed order and throws at the first one that is absent, so a
 * binding it returns never holds a null field. getRoot returns the top-level FrameLayout.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class ActivityFilePreviewBinding implements ViewBinding {
  /**
   * Kept private and reachable only through getRoot; it is the same object as previewRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout previewCard;

  @NonNull
  public final ImageButton previewCloseButton;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final TextView previewMessage;

  @NonNull
  public final TextView previewMeta;

  @NonNull
  public final Button previewNextButton;

  @NonNull
  public final Button previewOpenExternalButton;

  @NonNull
  public final TextView previewPageInfo;

  @NonNull
  public final Button previewPrevButton;

  /**
   * Not found by id: bind fills it by casting the root, because the child lookups search below the
   * root and would not match the root itself.
   */
  @NonNull
  public final FrameLayout previewRoot;

  @NonNull
  public final TextView previewTitle;

  private ActivityFilePreviewBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout previewCard,
      @NonNull ImageButton previewCloseButton, @NonNull ImageView previewImage,
      @NonNull TextView previewMessage, @NonNull TextView previewMeta,
      @NonNull Button previewNextButton, @NonNull Button previewOpenExternalButton,
      @NonNull TextView previewPageInfo, @NonNull Button previewPrevButton,
      @NonNull FrameLayout previewRoot, @NonNull TextView previewTitle) {
    this.rootView = rootView;
    this.previewCard = previewCard;
    this.previewCloseButton = previewCloseButton;
    this.previewImage = previewImage;
    this.previewMessage = previewMessage;
    this.previewMeta = previewMeta;
    this.previewNextButton = previewNextButton;
    this.previewOpenExternalButton = previewOpenExternalButton;
    this.previewPageInfo = previewPageInfo;
    this.previewPrevButton = previewPrevButton;
    this.previewRoot = previewRoot;
    this.previewTitle = previewTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFilePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the layout's root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFilePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached. A given parent only supplies layout params for the root, and the
    // addView below does the attaching. With attachToParent true the parent must be non-null, or
    // addView fails.
    View root = inflater.inflate(R.layout.activity_file_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Can still throw if the inflated layout lacks one of the ids bind expects.
    return bind(root);
  }

  @NonNull
  public static ActivityFilePreviewBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below on the first missing view.
    int id;
    missingId: {
      id = R.id.previewCard;
      LinearLayout previewCard = ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.previewCloseButton;
      ImageButton previewCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (previewCloseButton == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.previewMessage;
      TextView previewMessage = ViewBindings.findChildViewById(rootView, id);
      if (previewMessage == null) {
        break missingId;
      }

      id = R.id.previewMeta;
      TextView previewMeta = ViewBindings.findChildViewById(rootView, id);
      if (previewMeta == null) {
        break missingId;
      }

      id = R.id.previewNextButton;
      Button previewNextButton = ViewBindings.findChildViewById(rootView, id);
      if (previewNextButton == null) {
        break missingId;
      }

      id = R.id.previewOpenExternalButton;
      Button previewOpenExternalButton = ViewBindings.findChildViewById(rootView, id);
      if (previewOpenExternalButton == null) {
        break missingId;
      }

      id = R.id.previewPageInfo;
      TextView previewPageInfo = ViewBindings.findChildViewById(rootView, id);
      if (previewPageInfo == null) {
        break missingId;
      }

      id = R.id.previewPrevButton;
      Button previewPrevButton = ViewBindings.findChildViewById(rootView, id);
      if (previewPrevButton == null) {
        break missingId;
      }

      // This cast runs before the previewTitle check, so a root that is not a FrameLayout throws
      // ClassCastException before a missing title could be reported.
      FrameLayout previewRoot = (FrameLayout) rootView;

      id = R.id.previewTitle;
      TextView previewTitle = ViewBindings.findChildViewById(rootView, id);
      if (previewTitle == null) {
        break missingId;
      }

      return new ActivityFilePreviewBinding((FrameLayout) rootView, previewCard,
          previewCloseButton, previewImage, previewMessage, previewMeta, previewNextButton,
          previewOpenExternalButton, previewPageInfo, previewPrevButton, previewRoot, previewTitle);
    }
    // Only reached through a break, and id still holds the id whose lookup failed. For example, a
    // layout without previewMeta gives a message ending in id/previewMeta.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here surfaces a layout mismatch at bind time rather than later, when a field would
    // be used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
