package com.rentanix.classhelper;

/** The app in the foreground, as last seen, reported to the teacher in STATE. */
public final class ForegroundStateTracker {
    public static volatile String CURRENT_FOREGROUND_PACKAGE = "";
    public static volatile String CURRENT_FOREGROUND_APP_NAME = "";

    private ForegroundStateTracker() {
    }
}
