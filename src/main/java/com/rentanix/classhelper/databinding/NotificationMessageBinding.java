/*
 * Binds the notification_message layout, a LinearLayout root holding a logo image and two text
 * views, to typed fields. Both inflate methods inflate the layout and pass its root to bind, which
 * resolves noti_logo, noti_text and noti_title in that order and throws a NullPointerException
 * naming the first one it cannot find.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class NotificationMessageBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the received view to LinearLayout, so the layout root
   * must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView notiLogo;

  @NonNull
  public final TextView notiText;

  @NonNull
  public final TextView notiTitle;

  private NotificationMessageBinding(@NonNull LinearLayout rootView, @NonNull ImageView notiLogo,
      @NonNull TextView notiText, @NonNull TextView notiTitle) {
    this.rootView = rootView;
    this.notiLogo = notiLogo;
    this.notiText = notiText;
    this.notiTitle = notiTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; it is added to only when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationMessageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.noti_logo;
      // The result must be an ImageView; a view of another class under this id throws
      // ClassCastException rather than the missing-view error.
      ImageView notiLogo = ViewBindings.findChildViewById(rootView, id);
      if (notiLogo == null) {
        break missingId;
      }

      id = R.id.noti_text;
      TextView notiText = ViewBindings.findChildViewById(rootView, id);
      if (notiText == null) {
        break missingId;
      }

      id = R.id.noti_title;
      TextView notiTitle = ViewBindings.findChildViewById(rootView, id);
      if (notiTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups returned views.
      return new NotificationMessageBinding((LinearLayout) rootView, notiLogo, notiText, notiTitle);
    }
    // With noti_text absent, for example, the message ends in id/noti_text and noti_title is never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
