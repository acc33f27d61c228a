package com.rentanix.classhelper;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service the touch-control setting asks the user to enable
 * (adminPermissionDialogFragment checks whether it is on). It declares its abilities in
 * res/xml/remote_control_accessibility_service.xml and reacts to no event.
 */
public class RemoteControlAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
