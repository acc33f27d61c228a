/*
 * Gives typed, non-null references to the views of the nav_header_main layout, so callers need no
 * repeated id lookups. Both inflate overloads inflate that layout, add it to a parent only on
 * request, and hand the root to bind. bind looks up 32 child views by id in a fixed order, then
 * either builds the binding or throws, naming the first id it could not find. The private
 * constructor is reached only from bind, so every public field of a returned binding is set once
 * and is never null. The root must be a LinearLayout, because bind casts it and getRoot returns it
 * as one.
 */
package com.rentanix.classhelper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentanix.classhelper.R;

public final class NavHeaderMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as the LinearLayout that
   * bind cast it to.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below is final and set only by the constructor, so a binding points at the
   * same view objects for as long as it exists; a freshly inflated header needs a new binding.
   */
  @NonNull
  public final TextView navHeaderBroadcastHint;

  @NonNull
  public final LinearLayout navHeaderBroadcastList;

  @NonNull
  public final LinearLayout navHeaderBroadcastPanel;

  @NonNull
  public final ScrollView navHeaderBroadcastScroll;

  @NonNull
  public final TextView navHeaderBroadcastTitle;

  /**
   * Typed as plain View, so only View methods are available without a cast, and bind accepts
   * whatever View class the layout declares for this id.
   */
  @NonNull
  public final View navHeaderDot;

  @NonNull
  public final View navHeaderGoogleDivider;

  @NonNull
  public final TextView navHeaderGoogleLabel;

  @NonNull
  public final LinearLayout navHeaderGoogleRow;

  @NonNull
  public final TextView navHeaderGoogleValue;

  @NonNull
  public final TextView navHeaderGradeLabel;

  @NonNull
  public final TextView navHeaderGradeValue;

  @NonNull
  public final Button navHeaderGroupShareButton;

  @NonNull
  public final LinearLayout navHeaderGroupShareButtonRow;

  @NonNull
  public final TextView navHeaderGroupShareHint;

  @NonNull
  public final LinearLayout navHeaderGroupSharePanel;

  @NonNull
  public final Button navHeaderGroupShareStopButton;

  @NonNull
  public final TextView navHeaderGroupShareTitle;

  @NonNull
  public final TextView navHeaderHilearningTitle;

  @NonNull
  public final LinearLayout navHeaderInfoPanel;

  @NonNull
  public final TextView navHeaderIpSmall;

  @NonNull
  public final TextView navHeaderLiveBadge;

  @NonNull
  public final TextView navHeaderNameLabel;

  @NonNull
  public final TextView navHeaderNameValue;

  @NonNull
  public final TextView navHeaderNumberLabel;

  @NonNull
  public final TextView navHeaderNumberValue;

  @NonNull
  public final EditText navHeaderPinInput;

  @NonNull
  public final Button navHeaderPinJoinButton;

  @NonNull
  public final LinearLayout navHeaderPinSection;

  @NonNull
  public final TextView navHeaderSchoolName;

  @NonNull
  public final TextView navHeaderTeacherStatus;

  @NonNull
  public final TextView navHeaderVersion;

  /**
   * Private and called only from bind after every lookup has succeeded, so none of the arguments
   * can be null. The parameter order matches the field order and bind's call, so adding a view
   * means changing all three together.
   */
  private NavHeaderMainBinding(@NonNull LinearLayout rootView,
      @NonNull TextView navHeaderBroadcastHint, @NonNull LinearLayout navHeaderBroadcastList,
      @NonNull LinearLayout navHeaderBroadcastPanel, @NonNull ScrollView navHeaderBroadcastScroll,
      @NonNull TextView navHeaderBroadcastTitle, @NonNull View navHeaderDot,
      @NonNull View navHeaderGoogleDivider, @NonNull TextView navHeaderGoogleLabel,
      @NonNull LinearLayout navHeaderGoogleRow, @NonNull TextView navHeaderGoogleValue,
      @NonNull TextView navHeaderGradeLabel, @NonNull TextView navHeaderGradeValue,
      @NonNull Button navHeaderGroupShareButton,
      @NonNull LinearLayout navHeaderGroupShareButtonRow,
      @NonNull TextView navHeaderGroupShareHint, @NonNull LinearLayout navHeaderGroupSharePanel,
      @NonNull Button navHeaderGroupShareStopButton, @NonNull TextView navHeaderGroupShareTitle,
      @NonNull TextView navHeaderHilearningTitle, @NonNull LinearLayout navHeaderInfoPanel,
      @NonNull TextView navHeaderIpSmall, @NonNull TextView navHeaderLiveBadge,
      @NonNull TextView navHeaderNameLabel, @NonNull TextView navHeaderNameValue,
      @NonNull TextView navHeaderNumberLabel, @NonNull TextView navHeaderNumberValue,
      @NonNull EditText navHeaderPinInput, @NonNull Button navHeaderPinJoinButton,
      @NonNull LinearLayout navHeaderPinSection, @NonNull TextView navHeaderSchoolName,
      @NonNull TextView navHeaderTeacherStatus, @NonNull TextView navHeaderVersion) {
    this.rootView = rootView;
    this.navHeaderBroadcastHint = navHeaderBroadcastHint;
    this.navHeaderBroadcastList = navHeaderBroadcastList;
    this.navHeaderBroadcastPanel = navHeaderBroadcastPanel;
    this.navHeaderBroadcastScroll = navHeaderBroadcastScroll;
    this.navHeaderBroadcastTitle = navHeaderBroadcastTitle;
    this.navHeaderDot = navHeaderDot;
    this.navHeaderGoogleDivider = navHeaderGoogleDivider;
    this.navHeaderGoogleLabel = navHeaderGoogleLabel;
    this.navHeaderGoogleRow = navHeaderGoogleRow;
    this.navHeaderGoogleValue = navHeaderGoogleValue;
    this.navHeaderGradeLabel = navHeaderGradeLabel;
    this.navHeaderGradeValue = navHeaderGradeValue;
    this.navHeaderGroupShareButton = navHeaderGroupShareButton;
    this.navHeaderGroupShareButtonRow = navHeaderGroupShareButtonRow;
    this.navHeaderGroupShareHint = navHeaderGroupShareHint;
    this.navHeaderGroupSharePanel = navHeaderGroupSharePanel;
    this.navHeaderGroupShareStopButton = navHeaderGroupShareStopButton;
    this.navHeaderGroupShareTitle = navHeaderGroupShareTitle;
    this.navHeaderHilearningTitle = navHeaderHilearningTitle;
    this.navHeaderInfoPanel = navHeaderInfoPanel;
    this.navHeaderIpSmall = navHeaderIpSmall;
    this.navHeaderLiveBadge = navHeaderLiveBadge;
    this.navHeaderNameLabel = navHeaderNameLabel;
    this.navHeaderNameValue = navHeaderNameValue;
    this.navHeaderNumberLabel = navHeaderNumberLabel;
    this.navHeaderNumberValue = navHeaderNumberValue;
    this.navHeaderPinInput = navHeaderPinInput;
    this.navHeaderPinJoinButton = navHeaderPinJoinButton;
    this.navHeaderPinSection = navHeaderPinSection;
    this.navHeaderSchoolName = navHeaderSchoolName;
    this.navHeaderTeacherStatus = navHeaderTeacherStatus;
    this.navHeaderVersion = navHeaderVersion;
  }

  /**
   * Returns the same root on every call. When the binding was inflated without attaching, this is
   * the view the caller must add to a hierarchy.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the root's layout parameters from the XML are not
   * resolved against any parent, and the returned root stays detached until the caller adds it.
   */
  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because parent.addView runs whenever
   * attachToParent is true.
   */
  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the inflated root rather than the
    // parent, and bind always receives the header root; parent here only supplies layout
    // parameters. For example, inflate(inflater, container, true) inflates with container for
    // layout parameters, appends the root as container's last child, then binds that root.
    View root = inflater.inflate(R.layout.nav_header_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Works on any LinearLayout root that holds all 32 ids, not only one made by inflate. It never
   * returns null: success returns a new binding, and any missing id ends in the throw at the
   * bottom.
   */
  @NonNull
  public static NavHeaderMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id still held in "id".
    int id;
    missingId: {
      // Lookups run in a fixed order and stop at the first null. If both nav_header_dot and
      // nav_header_version are absent, the error names nav_header_dot, and the later ids are never
      // searched.
      id = R.id.nav_header_broadcast_hint;
      TextView navHeaderBroadcastHint = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderBroadcastHint == null) {
        break missingId;
      }

      id = R.id.nav_header_broadcast_list;
      LinearLayout navHeaderBroadcastList = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderBroadcastList == null) {
        break missingId;
      }

      id = R.id.nav_header_broadcast_panel;
      LinearLayout navHeaderBroadcastPanel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderBroadcastPanel == null) {
        break missingId;
      }

      id = R.id.nav_header_broadcast_scroll;
      ScrollView navHeaderBroadcastScroll = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderBroadcastScroll == null) {
        break missingId;
      }

      id = R.id.nav_header_broadcast_title;
      TextView navHeaderBroadcastTitle = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderBroadcastTitle == null) {
        break missingId;
      }

      id = R.id.nav_header_dot;
      View navHeaderDot = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderDot == null) {
        break missingId;
      }

      id = R.id.nav_header_google_divider;
      View navHeaderGoogleDivider = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGoogleDivider == null) {
        break missingId;
      }

      id = R.id.nav_header_google_label;
      TextView navHeaderGoogleLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGoogleLabel == null) {
        break missingId;
      }

      id = R.id.nav_header_google_row;
      LinearLayout navHeaderGoogleRow = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGoogleRow == null) {
        break missingId;
      }

      id = R.id.nav_header_google_value;
      TextView navHeaderGoogleValue = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGoogleValue == null) {
        break missingId;
      }

      id = R.id.nav_header_grade_label;
      TextView navHeaderGradeLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGradeLabel == null) {
        break missingId;
      }

      id = R.id.nav_header_grade_value;
      TextView navHeaderGradeValue = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGradeValue == null) {
        break missingId;
      }

      id = R.id.nav_header_group_share_button;
      Button navHeaderGroupShareButton = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGroupShareButton == null) {
        break missingId;
      }

      id = R.id.nav_header_group_share_button_row;
      LinearLayout navHeaderGroupShareButtonRow = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGroupShareButtonRow == null) {
        break missingId;
      }

      id = R.id.nav_header_group_share_hint;
      TextView navHeaderGroupShareHint = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGroupShareHint == null) {
        break missingId;
      }

      id = R.id.nav_header_group_share_panel;
      LinearLayout navHeaderGroupSharePanel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGroupSharePanel == null) {
        break missingId;
      }

      id = R.id.nav_header_group_share_stop_button;
      Button navHeaderGroupShareStopButton = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGroupShareStopButton == null) {
        break missingId;
      }

      id = R.id.nav_header_group_share_title;
      TextView navHeaderGroupShareTitle = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderGroupShareTitle == null) {
        break missingId;
      }

      id = R.id.nav_header_hilearning_title;
      TextView navHeaderHilearningTitle = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderHilearningTitle == null) {
        break missingId;
      }

      id = R.id.nav_header_info_panel;
      LinearLayout navHeaderInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderInfoPanel == null) {
        break missingId;
      }

      id = R.id.nav_header_ip_small;
      TextView navHeaderIpSmall = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderIpSmall == null) {
        break missingId;
      }

      id = R.id.nav_header_live_badge;
      TextView navHeaderLiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderLiveBadge == null) {
        break missingId;
      }

      id = R.id.nav_header_name_label;
      TextView navHeaderNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderNameLabel == null) {
        break missingId;
      }

      id = R.id.nav_header_name_value;
      TextView navHeaderNameValue = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderNameValue == null) {
        break missingId;
      }

      id = R.id.nav_header_number_label;
      TextView navHeaderNumberLabel = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderNumberLabel == null) {
        break missingId;
      }

      id = R.id.nav_header_number_value;
      TextView navHeaderNumberValue = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderNumberValue == null) {
        break missingId;
      }

      id = R.id.nav_header_pin_input;
      EditText navHeaderPinInput = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderPinInput == null) {
        break missingId;
      }

      id = R.id.nav_header_pin_join_button;
      Button navHeaderPinJoinButton = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderPinJoinButton == null) {
        break missingId;
      }

      id = R.id.nav_header_pin_section;
      LinearLayout navHeaderPinSection = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderPinSection == null) {
        break missingId;
      }

      id = R.id.nav_header_school_name;
      TextView navHeaderSchoolName = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderSchoolName == null) {
        break missingId;
      }

      id = R.id.nav_header_teacher_status;
      TextView navHeaderTeacherStatus = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderTeacherStatus == null) {
        break missingId;
      }

      id = R.id.nav_header_version;
      TextView navHeaderVersion = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderVersion == null) {
        break missingId;
      }

      // Reached only when all 32 lookups succeeded. The LinearLayout cast happens only here, so a
      // root of another type passes every lookup and then fails with a ClassCastException instead
      // of the missing-view error.
      return new NavHeaderMainBinding((LinearLayout) rootView, navHeaderBroadcastHint,
          navHeaderBroadcastList, navHeaderBroadcastPanel, navHeaderBroadcastScroll,
          navHeaderBroadcastTitle, navHeaderDot, navHeaderGoogleDivider, navHeaderGoogleLabel,
          navHeaderGoogleRow, navHeaderGoogleValue, navHeaderGradeLabel, navHeaderGradeValue,
          navHeaderGroupShareButton, navHeaderGroupShareButtonRow, navHeaderGroupShareHint,
          navHeaderGroupSharePanel, navHeaderGroupShareStopButton, navHeaderGroupShareTitle,
          navHeaderHilearningTitle, navHeaderInfoPanel, navHeaderIpSmall, navHeaderLiveBadge,
          navHeaderNameLabel, navHeaderNameValue, navHeaderNumberLabel, navHeaderNumberValue,
          navHeaderPinInput, navHeaderPinJoinButton, navHeaderPinSection, navHeaderSchoolName,
          navHeaderTeacherStatus, navHeaderVersion);
    }
    // getResourceName gives the package-qualified name, for example
    // "com.rentanix.classhelper:id/nav_header_version" when the last lookup failed, which
    // reads better in a crash log than the integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Because this throw replaces any partial result, a caller never holds a binding with a null
    // field. The message is the fixed prefix joined with the resource name built above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
