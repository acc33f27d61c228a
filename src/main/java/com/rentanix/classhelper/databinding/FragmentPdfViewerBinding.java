/*
 * Binds the fragment_pdf_viewer layout, rooted at a LinearLayout, to a WebView, a PDFView and an
 * appcompat Toolbar. Both inflate overloads end in bind, and bind either returns a holder with all
 * three views or throws, so a layout that keeps only one of the two content views cannot be bound.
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
import com.github.barteksc.pdfviewer.PDFView;

public final class FragmentPdfViewerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView internetwebView;

  @NonNull
  public final PDFView pdfView;

  @NonNull
  public final Toolbar toolbarPdf;

  private FragmentPdfViewerBinding(@NonNull LinearLayout rootView,
      @NonNull WebView internetwebView, @NonNull PDFView pdfView, @NonNull Toolbar toolbarPdf) {
    this.rootView = rootView;
    this.internetwebView = internetwebView;
    this.pdfView = pdfView;
    this.toolbarPdf = toolbarPdf;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPdfViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPdfViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout root, not parent, which bind then
    // casts to LinearLayout.
    View root = inflater.inflate(R.layout.fragment_pdf_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPdfViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // internetwebView is looked up first, then pdfView, then toolbar_pdf; id holds the one being
    // looked up, so a break reports the first absent of the three.
    missingId: {
      id = R.id.internetwebView;
      WebView internetwebView = ViewBindings.findChildViewById(rootView, id);
      if (internetwebView == null) {
        break missingId;
      }

      id = R.id.pdfView;
      // The assignment to PDFView casts the found view, so a different view type under this id
      // throws ClassCastException here.
      PDFView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.toolbar_pdf;
      Toolbar toolbarPdf = ViewBindings.findChildViewById(rootView, id);
      if (toolbarPdf == null) {
        break missingId;
      }

      return new FragmentPdfViewerBinding((LinearLayout) rootView, internetwebView, pdfView,
          toolbarPdf);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
