/*
 * Binds the web view fragment layout, a LinearLayout holding an accent bar view, a TabLayout, a
 * toolbar and a NoScrollViewPager, to typed fields. inflate creates the layout and hands its root
 * to bind. bind checks the four children in order, stops at the first missing one and throws with
 * its resource name. Otherwise it returns a holder whose getRoot is that LinearLayout.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.NoScrollViewPager;
import com.rentanix.classhelper.R;
import com.google.android.material.tabs.TabLayout;

public final class FragmentWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any kind of view under this id satisfies the lookup.
   */
  @NonNull
  public final View lessonTopAccentBar;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbarWebview;

  @NonNull
  public final NoScrollViewPager viewPager;

  private FragmentWebviewBinding(@NonNull LinearLayout rootView, @NonNull View lessonTopAccentBar,
      @NonNull TabLayout tabLayout, @NonNull Toolbar toolbarWebview,
      @NonNull NoScrollViewPager viewPager) {
    this.rootView = rootView;
    this.lessonTopAccentBar = lessonTopAccentBar;
    this.tabLayout = tabLayout;
    this.toolbarWebview = toolbarWebview;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only shapes the root's layout params. Attaching happens separately and
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewBinding bind(@NonNull View rootView) {
    // Each lookup breaks out to the error below on the first missing view.
    int id;
    missingId: {
      id = R.id.lesson_top_accent_bar;
      View lessonTopAccentBar = ViewBindings.findChildViewById(rootView, id);
      if (lessonTopAccentBar == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_webview;
      Toolbar toolbarWebview = ViewBindings.findChildViewById(rootView, id);
      if (toolbarWebview == null) {
        break missingId;
      }

      id = R.id.viewPager;
      // The element under viewPager must be a NoScrollViewPager or a subclass, or this assignment
      // throws ClassCastException.
      NoScrollViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here and stored only as rootView. A different root type
      // throws ClassCastException.
      return new FragmentWebviewBinding((LinearLayout) rootView, lessonTopAccentBar, tabLayout,
          toolbarWebview, viewPager);
    }
    // For example, a layout without tabLayout yields a message ending in id/tabLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
