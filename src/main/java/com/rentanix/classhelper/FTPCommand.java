package com.rentanix.classhelper;

/**
 * The callers that restart the teacher link (App's socket watchdog, the user form after a rename)
 * go through here: FTPDisconnect drops the live link, and TGSocket.addip dials again later. No
 * edge-server FTP channel is written, so FTPConnected stays false.
 */
public class FTPCommand {
    public static volatile boolean FTPConnected = false;

    public static void FTPDisconnect() {
        FTPConnected = false;
        ConnService cs = ConnService.CSS;
        TGSocket msk = (cs != null) ? cs.MSK : null;
        if (msk != null) msk.close();
    }
}
