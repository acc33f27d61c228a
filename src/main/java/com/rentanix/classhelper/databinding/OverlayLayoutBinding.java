/*
 * Gives typed, non-null references to 18 views of the overlay_layout layout, whose root must be a
 * FrameLayout. The inflate overloads inflate that layout, add it to a parent only on request, and
 * pass the root to bind. bind looks up each id in a fixed order, then either builds the binding
 * through the private constructor or throws, naming the first id not found. Every public field is
 * final, set once, and never null on a returned binding.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class OverlayLayoutBinding implements ViewBinding {
  /**
   * Private; getRoot returns it as the FrameLayout that bind cast it to.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnTextbookBigger;

  @NonNull
  public final TextView btnTextbookSmaller;

  @NonNull
  public final Button chatButton;

  @NonNull
  public final Button closeButton;

  /**
   * dragHandle and dragVHandle are typed as plain View, so bind accepts whatever View class the
   * layout declares for these ids.
   */
  @NonNull
  public final View dragHandle;

  @NonNull
  public final View dragVHandle;

  @NonNull
  public final Button fileButton;

  @NonNull
  public final LinearLayout geckoViewContainer;

  @NonNull
  public final FrameLayout geckoViewContainerBottom;

  @NonNull
  public final FrameLayout geckoViewContainerTop;

  @NonNull
  public final Button groupShareButton;

  @NonNull
  public final LinearLayout groupShareButtonGroup;

  @NonNull
  public final Button groupShareStopButton;

  /**
   * The three Toolbar fields use the androidx appcompat Toolbar, so the layout must declare that
   * class for these ids; any other class there fails with a ClassCastException when bind assigns
   * the looked-up view.
   */
  @NonNull
  public final Toolbar otoolbarPdf;

  @NonNull
  public final Toolbar otoolbarWebview;

  @NonNull
  public final Toolbar otoolbarYoutube;

  @NonNull
  public final LinearLayout splitResizePanel;

  @NonNull
  public final FrameLayout webViewContainer;

  /**
   * Called only from bind after all lookups have passed. Parameters follow the same order as the
   * fields and bind's call, so a new view must be added in all three places.
   */
  private OverlayLayoutBinding(@NonNull FrameLayout rootView, @NonNull TextView btnTextbookBigger,
      @NonNull TextView btnTextbookSmaller, @NonNull Button chatButton,
      @NonNull Button closeButton, @NonNull View dragHandle, @NonNull View dragVHandle,
      @NonNull Button fileButton, @NonNull LinearLayout geckoViewContainer,
      @NonNull FrameLayout geckoViewContainerBottom, @NonNull FrameLayout geckoViewContainerTop,
      @NonNull Button groupShareButton, @NonNull LinearLayout groupShareButtonGroup,
      @NonNull Button groupShareStopButton, @NonNull Toolbar otoolbarPdf,
      @NonNull Toolbar otoolbarWebview, @NonNull Toolbar otoolbarYoutube,
      @NonNull LinearLayout splitResizePanel, @NonNull FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.btnTextbookBigger = btnTextbookBigger;
    this.btnTextbookSmaller = btnTextbookSmaller;
    this.chatButton = chatButton;
    this.closeButton = closeButton;
    this.dragHandle = dragHandle;
    this.dragVHandle = dragVHandle;
    this.fileButton = fileButton;
    this.geckoViewContainer = geckoViewContainer;
    this.geckoViewContainerBottom = geckoViewContainerBottom;
    this.geckoViewContainerTop = geckoViewContainerTop;
    this.groupShareButton = groupShareButton;
    this.groupShareButtonGroup = groupShareButtonGroup;
    this.groupShareStopButton = groupShareStopButton;
    this.otoolbarPdf = otoolbarPdf;
    this.otoolbarWebview = otoolbarWebview;
    this.otoolbarYoutube = otoolbarYoutube;
    this.splitResizePanel = splitResizePanel;
    this.webViewContainer = webViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root comes back detached and its XML layout parameters are
    // not resolved against a parent.
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null whenever attachToParent is true, since addView is then called on it.
   */
  @NonNull
  public static OverlayLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater returning the inflated root rather than the parent, so bind
    // always receives the overlay root; attaching is done by the addView below.
    View root = inflater.inflate(R.layout.overlay_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still held in "id".
    int id;
    missingId: {
      // Order matters only for the message: the first id that comes back null is the one reported,
      // and later ids are not searched.
      id = R.id.btnTextbookBigger;
      TextView btnTextbookBigger = ViewBindings.findChildViewById(rootView, id);
      if (btnTextbookBigger == null) {
        break missingId;
      }

      id = R.id.btnTextbookSmaller;
      TextView btnTextbookSmaller = ViewBindings.findChildViewById(rootView, id);
      if (btnTextbookSmaller == null) {
        break missingId;
      }

      id = R.id.chatButton;
      Button chatButton = ViewBindings.findChildViewById(rootView, id);
      if (chatButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.dragVHandle;
      View dragVHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragVHandle == null) {
        break missingId;
      }

      id = R.id.fileButton;
      Button fileButton = ViewBindings.findChildViewById(rootView, id);
      if (fileButton == null) {
        break missingId;
      }

      id = R.id.geckoViewContainer;
      LinearLayout geckoViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (geckoViewContainer == null) {
        break missingId;
      }

      id = R.id.geckoViewContainerBottom;
      FrameLayout geckoViewContainerBottom = ViewBindings.findChildViewById(rootView, id);
      if (geckoViewContainerBottom == null) {
        break missingId;
      }

      id = R.id.geckoViewContainerTop;
      FrameLayout geckoViewContainerTop = ViewBindings.findChildViewById(rootView, id);
      if (geckoViewContainerTop == null) {
        break missingId;
      }

      id = R.id.groupShareButton;
      Button groupShareButton = ViewBindings.findChildViewById(rootView, id);
      if (groupShareButton == null) {
        break missingId;
      }

      id = R.id.groupShareButtonGroup;
      LinearLayout groupShareButtonGroup = ViewBindings.findChildViewById(rootView, id);
      if (groupShareButtonGroup == null) {
        break missingId;
      }

      id = R.id.groupShareStopButton;
      Button groupShareStopButton = ViewBindings.findChildViewById(rootView, id);
      if (groupShareStopButton == null) {
        break missingId;
      }

      id = R.id.otoolbar_pdf;
      Toolbar otoolbarPdf = ViewBindings.findChildViewById(rootView, id);
      if (otoolbarPdf == null) {
        break missingId;
      }

      id = R.id.otoolbar_webview;
      Toolbar otoolbarWebview = ViewBindings.findChildViewById(rootView, id);
      if (otoolbarWebview == null) {
        break missingId;
      }

      id = R.id.otoolbar_youtube;
      Toolbar otoolbarYoutube = ViewBindings.findChildViewById(rootView, id);
      if (otoolbarYoutube == null) {
        break missingId;
      }

      id = R.id.splitResizePanel;
      LinearLayout splitResizePanel = ViewBindings.findChildViewById(rootView, id);
      if (splitResizePanel == null) {
        break missingId;
      }

      id = R.id.webViewContainer;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after every lookup succeeds, so a root of another type
      // fails here with a ClassCastException rather than the missing-view error.
      return new OverlayLayoutBinding((FrameLayout) rootView, btnTextbookBigger, btnTextbookSmaller,
          chatButton, closeButton, dragHandle, dragVHandle, fileButton, geckoViewContainer,
          geckoViewContainerBottom, geckoViewContainerTop, groupShareButton, groupShareButtonGroup,
          groupShareStopButton, otoolbarPdf, otoolbarWebview, otoolbarYoutube, splitResizePanel,
          webViewContainer);
    }
    // For example, a missing splitResizePanel is reported as "Missing required view with ID:
    // com.rentanix.classhelper:id/splitResizePanel".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
