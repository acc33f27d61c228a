/*
 * Binds the fragment_file_explorer layout, whose LinearLayout root holds eighteen required
 * children: three RecyclerViews, seven ImageViews, four TextViews and four LinearLayouts, all
 * exposed as public final fields. inflate builds the tree from the layout and hands it to bind.
 * bind may also be given a tree inflated elsewhere, as long as its root is a LinearLayout. bind
 * resolves the children one by one in a fixed order and throws NullPointerException naming the
 * first id it cannot find, so a binding is never built with a null field.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class FragmentFileExplorerBinding implements ViewBinding {
  /**
   * No public field refers to the root, so getRoot is the only way to reach it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView categoryFileList;

  @NonNull
  public final TextView closeButton;

  @NonNull
  public final ImageView deleteReceivedFilesButton;

  @NonNull
  public final ImageView deleteSendFilesButton;

  @NonNull
  public final LinearLayout docsHeaderRow;

  @NonNull
  public final TextView downloads;

  @NonNull
  public final ImageView fileViewerIcon;

  @NonNull
  public final TextView folderPermissionHint;

  @NonNull
  public final ImageView iconMyDocuments;

  @NonNull
  public final TextView myDocuments;

  @NonNull
  public final RecyclerView receivedFileList;

  @NonNull
  public final LinearLayout receivedFilesSection;

  @NonNull
  public final ImageView refreshReceivedButton;

  @NonNull
  public final ImageView refreshSendButton;

  @NonNull
  public final ImageView refreshShareButton;

  @NonNull
  public final RecyclerView sendFileList;

  @NonNull
  public final LinearLayout sendFilesSection;

  @NonNull
  public final LinearLayout titleBar;

  private FragmentFileExplorerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView categoryFileList, @NonNull TextView closeButton,
      @NonNull ImageView deleteReceivedFilesButton, @NonNull ImageView deleteSendFilesButton,
      @NonNull LinearLayout docsHeaderRow, @NonNull TextView downloads,
      @NonNull ImageView fileViewerIcon, @NonNull TextView folderPermissionHint,
      @NonNull ImageView iconMyDocuments, @NonNull TextView myDocuments,
      @NonNull RecyclerView receivedFileList, @NonNull LinearLayout receivedFilesSection,
      @NonNull ImageView refreshReceivedButton, @NonNull ImageView refreshSendButton,
      @NonNull ImageView refreshShareButton, @NonNull RecyclerView sendFileList,
      @NonNull LinearLayout sendFilesSection, @NonNull LinearLayout titleBar) {
    this.rootView = rootView;
    this.categoryFileList = categoryFileList;
    this.closeButton = closeButton;
    this.deleteReceivedFilesButton = deleteReceivedFilesButton;
    this.deleteSendFilesButton = deleteSendFilesButton;
    this.docsHeaderRow = docsHeaderRow;
    this.downloads = downloads;
    this.fileViewerIcon = fileViewerIcon;
    this.folderPermissionHint = folderPermissionHint;
    this.iconMyDocuments = iconMyDocuments;
    this.myDocuments = myDocuments;
    this.receivedFileList = receivedFileList;
    this.receivedFilesSection = receivedFilesSection;
    this.refreshReceivedButton = refreshReceivedButton;
    this.refreshSendButton = refreshSendButton;
    this.refreshShareButton = refreshShareButton;
    this.sendFileList = sendFileList;
    this.sendFilesSection = sendFilesSection;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFileExplorerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root is left detached and without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFileExplorerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater, and the root is added to parent below instead. That
    // addView throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_file_explorer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so if a required view is missing the exception is thrown
    // with the inflated root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentFileExplorerBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup jump past the constructor call straight to the exception.
    // The String declared after the block has the same name but does not clash with the label,
    // since labels and variables live in separate namespaces.
    missingId: {
      // Lookups follow the field order. For example, if both categoryFileList and titleBar are
      // absent, the message names categoryFileList because it is checked first.
      id = R.id.categoryFileList;
      RecyclerView categoryFileList = ViewBindings.findChildViewById(rootView, id);
      if (categoryFileList == null) {
        break missingId;
      }

      id = R.id.closeButton;
      TextView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.deleteReceivedFilesButton;
      ImageView deleteReceivedFilesButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteReceivedFilesButton == null) {
        break missingId;
      }

      id = R.id.deleteSendFilesButton;
      ImageView deleteSendFilesButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteSendFilesButton == null) {
        break missingId;
      }

      // This id uses underscores while the field uses camel case, so the layout must define
      // docs_header_row, not docsHeaderRow.
      id = R.id.docs_header_row;
      LinearLayout docsHeaderRow = ViewBindings.findChildViewById(rootView, id);
      if (docsHeaderRow == null) {
        break missingId;
      }

      id = R.id.downloads;
      TextView downloads = ViewBindings.findChildViewById(rootView, id);
      if (downloads == null) {
        break missingId;
      }

      id = R.id.fileViewerIcon;
      ImageView fileViewerIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileViewerIcon == null) {
        break missingId;
      }

      // Every lookup starts again from rootView, so whether a view is found depends only on its id
      // somewhere below the root, not on which earlier view it sits under.
      id = R.id.folderPermissionHint;
      TextView folderPermissionHint = ViewBindings.findChildViewById(rootView, id);
      if (folderPermissionHint == null) {
        break missingId;
      }

      id = R.id.iconMyDocuments;
      ImageView iconMyDocuments = ViewBindings.findChildViewById(rootView, id);
      if (iconMyDocuments == null) {
        break missingId;
      }

      id = R.id.myDocuments;
      TextView myDocuments = ViewBindings.findChildViewById(rootView, id);
      if (myDocuments == null) {
        break missingId;
      }

      // The list and its section are checked separately. A layout that kept receivedFileList but
      // dropped receivedFilesSection would still fail at the next lookup.
      id = R.id.receivedFileList;
      RecyclerView receivedFileList = ViewBindings.findChildViewById(rootView, id);
      if (receivedFileList == null) {
        break missingId;
      }

      id = R.id.receivedFilesSection;
      LinearLayout receivedFilesSection = ViewBindings.findChildViewById(rootView, id);
      if (receivedFilesSection == null) {
        break missingId;
      }

      // The three refresh buttons are checked back to back. Any one missing stops bind before
      // sendFileList is looked up.
      id = R.id.refreshReceivedButton;
      ImageView refreshReceivedButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshReceivedButton == null) {
        break missingId;
      }

      id = R.id.refreshSendButton;
      ImageView refreshSendButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshSendButton == null) {
        break missingId;
      }

      id = R.id.refreshShareButton;
      ImageView refreshShareButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshShareButton == null) {
        break missingId;
      }

      id = R.id.sendFileList;
      RecyclerView sendFileList = ViewBindings.findChildViewById(rootView, id);
      if (sendFileList == null) {
        break missingId;
      }

      id = R.id.sendFilesSection;
      LinearLayout sendFilesSection = ViewBindings.findChildViewById(rootView, id);
      if (sendFilesSection == null) {
        break missingId;
      }

      id = R.id.titleBar;
      LinearLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // The cast happens only after all eighteen lookups succeed. A root that is not a
      // LinearLayout then fails with ClassCastException instead of the missing-view message.
      return new FragmentFileExplorerBinding((LinearLayout) rootView, categoryFileList, closeButton,
          deleteReceivedFilesButton, deleteSendFilesButton, docsHeaderRow, downloads, fileViewerIcon,
          folderPermissionHint, iconMyDocuments, myDocuments, receivedFileList,
          receivedFilesSection, refreshReceivedButton, refreshSendButton, refreshShareButton,
          sendFileList, sendFilesSection, titleBar);
    }
    // getResourceName returns the "package:type/entry" form. For example, a missing title bar
    // gives "Missing required view with ID: com.rentanix.classhelper:id/titleBar".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so inflate and other callers pass it on without declaring
    // it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
