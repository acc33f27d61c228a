package com.rentanix.classhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

/**
 * Runs the link to the teacher's PC while the app lives (App.run_service / App.stop_service): it
 * dials DB.SVR_IP:DB.SVR_PORT with a TGMainSocket, retries every RETRY_MS or at once on
 * TGSocket.addip, and looks for the teacher over UDP and BLE while not connected. App.BUSY is
 * set while it runs and App.STOP once its thread has ended. OPEN_BROWSER with extra "url" opens
 * the url in the browser.
 */
public class ConnService extends Service implements Runnable {
    private static final String TAG = "ConnService";
    public static final String ACTION_OPEN_BROWSER = "OPEN_BROWSER";
    private static final String CHANNEL_ID = "conn";
    static final long RETRY_MS = 3000L;

    public static volatile ConnService CSS;
    public static volatile boolean overlayPermissionYS = false;

    public volatile TGSocket MSK;
    private volatile boolean running;
    private UdpListener udp;

    /** Kept here because BleScannerV3 holds its listener weakly. */
    private final BleScannerV3.Listener ble = new BleScannerV3.Listener() {
        @Override public void onReceive(BleScannerV3.BleInfoV3 info, ScanResult result) {
            App.LAST_BLE_RX_MS = System.currentTimeMillis();
            if (App.isTeacherDiscoveryMessageMatched(info.msg)) {
                App.LAST_BLE_MATCH_MS = App.LAST_BLE_RX_MS;
                TGSocket.teacherFound(info.ip);
            }
        }
        @Override public void onError(String message) {
            Log.w(TAG, "BLE: " + message);
        }
    };

    public static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, ConnService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, ConnService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, App.APP_DISPLAY_NAME, NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(App.APP_DISPLAY_NAME).build());
        CSS = this;
        App.BUSY = true;
        App.STOP = false;
        running = true;
        new Thread(this, TAG).start();
        udp = new UdpListener();
        udp.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        overlayPermissionYS = Settings.canDrawOverlays(this);
        if (intent != null && ACTION_OPEN_BROWSER.equals(intent.getAction())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Log.e(TAG, "OPEN_BROWSER failed", e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        try {
            while (running) {
                String ip = App.DB.SVR_IP;
                if (!App.SocketDisconnect && ip != null && !ip.trim().isEmpty()) {
                    TGMainSocket m = new TGMainSocket(this);
                    if (m.open(ip.trim(), App.DB.SVR_PORT)) {
                        MSK = m;
                        if (running) m.runLink();
                        m.close();
                        MSK = null;
                    }
                }
                if (running && BleScannerV3.canScanQuietly(this)) BleScannerV3.getInstance(this, ble).start();
                synchronized (TGSocket.WAKE) {
                    if (running) TGSocket.WAKE.wait(RETRY_MS);
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            if (CSS == this) {
                CSS = null;
                App.BUSY = false;
                App.STOP = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        udp.close();
        TGSocket m = MSK;
        if (m != null) m.close();
        synchronized (TGSocket.WAKE) { TGSocket.WAKE.notifyAll(); }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
