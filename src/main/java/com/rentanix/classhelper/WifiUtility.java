package com.rentanix.classhelper;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

class WifiUtility {
    private final Context context;

    public WifiUtility(Context context) {
        this.context = context;
    }

    public String getCurrentSsid() {
        String ssid = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo(); // Use getConnectionInfo()
                if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    ssid = wifiInfo.getSSID();
                }
            }
        } catch (Exception ignored) {
        }
        return ssid;
    }

    public int getCurrentSignalStrengthPercentage() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            @SuppressWarnings("deprecation") WifiInfo wifiInfo = wifiManager.getConnectionInfo();  // Use getConnectionInfo()
            if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                int rssi = wifiInfo.getRssi();  // Signal strength in dBm

                // Convert RSSI to percentage level (use WifiManager.calculateSignalLevel for API level 29+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return WifiManager.calculateSignalLevel(rssi, 100); // Get signal strength as percentage
                } else {
                    // Fallback for lower versions (legacy calculation)
                    int level = Math.max(0, Math.min(50, rssi + 100));  // Shift RSSI so that -100 dBm maps to 0
                    return (int) ((float) level / 50 * 100);  // Linear conversion: -50 dBm maps to 100
                }
            }
        }
        return Integer.MIN_VALUE; // Return an invalid value if no info available
    }
}
