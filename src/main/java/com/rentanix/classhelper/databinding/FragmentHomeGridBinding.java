/*
 * Binds the fragment_home_grid layout, rooted at a LinearLayout, to eleven child views: seven
 * CardViews and four TextViews. inflate turns the layout into a view tree and hands it to bind,
 * which resolves every id in a fixed order and builds the holder through the private constructor;
 * the holder keeps no other state. The fields are final, so code that re-inflates the layout needs
 * a new instance from inflate or bind.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentHomeGridBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cardClassWindow;

  @NonNull
  public final CardView cardFileCenter;

  @NonNull
  public final CardView cardLogs;

  @NonNull
  public final CardView cardMyPassword;

  @NonNull
  public final CardView cardSettings;

  @NonNull
  public final CardView cardUserInfo;

  /**
   * Declared as a CardView like the six cards above, so the layout must use a CardView for this id
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CardView panelAccessibilityNotice;

  @NonNull
  public final TextView tvAccessibilityNoticeMessage;

  @NonNull
  public final TextView tvChatClearBadge;

  @NonNull
  public final TextView tvChatTitle;

  @NonNull
  public final TextView tvWaitTitle;

  private FragmentHomeGridBinding(@NonNull LinearLayout rootView,
      @NonNull CardView cardClassWindow, @NonNull CardView cardFileCenter,
      @NonNull CardView cardLogs, @NonNull CardView cardMyPassword,
      @NonNull CardView cardSettings, @NonNull CardView cardUserInfo,
      @NonNull CardView panelAccessibilityNotice, @NonNull TextView tvAccessibilityNoticeMessage,
      @NonNull TextView tvChatClearBadge, @NonNull TextView tvChatTitle,
      @NonNull TextView tvWaitTitle) {
    this.rootView = rootView;
    this.cardClassWindow = cardClassWindow;
    this.cardFileCenter = cardFileCenter;
    this.cardLogs = cardLogs;
    this.cardMyPassword = cardMyPassword;
    this.cardSettings = cardSettings;
    this.cardUserInfo = cardUserInfo;
    this.panelAccessibilityNotice = panelAccessibilityNotice;
    this.tvAccessibilityNoticeMessage = tvAccessibilityNoticeMessage;
    this.tvChatClearBadge = tvChatClearBadge;
    this.tvChatTitle = tvChatTitle;
    this.tvWaitTitle = tvWaitTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeGridBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent, nothing attached, the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested, so bind always receives
    // the layout's own root rather than the parent, which is what the LinearLayout cast in bind
    // needs.
    View root = inflater.inflate(R.layout.fragment_home_grid, parent, false);
    // A true flag with a null parent throws NullPointerException from addView before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeGridBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Eleven lookups in field order; each sets id first, so breaking out leaves id on the first
    // view not found, e.g. if cardLogs is absent the message names cardLogs even when later ids
    // are also absent.
    missingId: {
      id = R.id.cardClassWindow;
      CardView cardClassWindow = ViewBindings.findChildViewById(rootView, id);
      if (cardClassWindow == null) {
        break missingId;
      }

      id = R.id.cardFileCenter;
      CardView cardFileCenter = ViewBindings.findChildViewById(rootView, id);
      if (cardFileCenter == null) {
        break missingId;
      }

      id = R.id.cardLogs;
      CardView cardLogs = ViewBindings.findChildViewById(rootView, id);
      if (cardLogs == null) {
        break missingId;
      }

      id = R.id.cardMyPassword;
      CardView cardMyPassword = ViewBindings.findChildViewById(rootView, id);
      if (cardMyPassword == null) {
        break missingId;
      }

      id = R.id.cardSettings;
      CardView cardSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardSettings == null) {
        break missingId;
      }

      id = R.id.cardUserInfo;
      CardView cardUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardUserInfo == null) {
        break missingId;
      }

      id = R.id.panelAccessibilityNotice;
      CardView panelAccessibilityNotice = ViewBindings.findChildViewById(rootView, id);
      if (panelAccessibilityNotice == null) {
        break missingId;
      }

      id = R.id.tvAccessibilityNoticeMessage;
      TextView tvAccessibilityNoticeMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvAccessibilityNoticeMessage == null) {
        break missingId;
      }

      id = R.id.tv_chat_clear_badge;
      TextView tvChatClearBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvChatClearBadge == null) {
        break missingId;
      }

      id = R.id.tv_chat_title;
      TextView tvChatTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChatTitle == null) {
        break missingId;
      }

      id = R.id.tv_wait_title;
      TextView tvWaitTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitTitle == null) {
        break missingId;
      }

      // Only reached after all eleven lookups returned non-null; the cast throws
      // ClassCastException if rootView is not a LinearLayout.
      return new FragmentHomeGridBinding((LinearLayout) rootView, cardClassWindow, cardFileCenter,
          cardLogs, cardMyPassword, cardSettings, cardUserInfo, panelAccessibilityNotice,
          tvAccessibilityNoticeMessage, tvChatClearBadge, tvChatTitle, tvWaitTitle);
    }
    // getResourceName yields the package-qualified resource name for id, which the exception
    // message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
