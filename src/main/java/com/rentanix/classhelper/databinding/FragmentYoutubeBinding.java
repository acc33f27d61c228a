/*
 * Binds the views of R.layout.fragment_youtube to typed fields: a LinearLayout root holding a
 * WebView and a Toolbar. Both inflate overloads inflate that layout and pass the root to bind.
 * Bind looks up YwebView and then toolbar_youtube by id and throws naming the first one not found.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentYoutubeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView YwebView;

  @NonNull
  public final Toolbar toolbarYoutube;

  /**
   * Only bind calls this, and only once both lookups have returned views, so no field holds null.
   */
  private FragmentYoutubeBinding(@NonNull LinearLayout rootView, @NonNull WebView YwebView,
      @NonNull Toolbar toolbarYoutube) {
    this.rootView = rootView;
    this.YwebView = YwebView;
    this.toolbarYoutube = toolbarYoutube;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYoutubeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYoutubeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater give the root layout params from the parent
    // without adding it twice. Attaching needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_youtube, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYoutubeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the error below.
    int id;
    missingId: {
      id = R.id.YwebView;
      WebView YwebView = ViewBindings.findChildViewById(rootView, id);
      if (YwebView == null) {
        break missingId;
      }

      id = R.id.toolbar_youtube;
      Toolbar toolbarYoutube = ViewBindings.findChildViewById(rootView, id);
      if (toolbarYoutube == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException instead of the
      // missing-view error.
      return new FragmentYoutubeBinding((LinearLayout) rootView, YwebView, toolbarYoutube);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
