/*
 * Binds the dialog_webview layout, exposing its single WebView popupWebView beneath a LinearLayout
 * root.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class DialogWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView popupWebView;

  private DialogWebviewBinding(@NonNull LinearLayout rootView, @NonNull WebView popupWebView) {
    this.rootView = rootView;
    this.popupWebView = popupWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false), so the root is neither attached nor given
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_webview, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWebviewBinding bind(@NonNull View rootView) {
    // With one required view, the check throws immediately instead of using a labeled block, and
    // the message gives the id's resource name.
    int id = R.id.popupWebView;
    WebView popupWebView = ViewBindings.findChildViewById(rootView, id);
    if (popupWebView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Throws ClassCastException if the root passed in is not a LinearLayout.
    return new DialogWebviewBinding((LinearLayout) rootView, popupWebView);
  }
}
