package com.rentanix.classhelper;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Classroom announcements over UDP on the teacher port (DB.SVR_PORT). Each datagram is
 * "code@uid@classname@ip", with ";pin" after it when the class has a PIN. Classes heard in the
 * last ITEM_TTL_MS feed the classroom picker; while not connected, an announcement of the class
 * chosen in settings (App.isTeacherDiscoveryMessageMatched) points the link at its ip.
 */
public class UdpListener extends Thread {
    private static final String TAG = "UdpListener";
    static final long ITEM_TTL_MS = 30000L;
    private static final Map<String, ReceivedClassroomItem> ITEMS = new LinkedHashMap<>();

    public static class ReceivedClassroomItem {
        public String className;
        public String password;
        public String ip;
        public long receivedAt;
    }

    private volatile DatagramSocket ds;
    private volatile boolean running = true;

    public UdpListener() {
        super("UdpListener");
        setDaemon(true);
    }

    public static List<ReceivedClassroomItem> getBroadcastClassroomItems() {
        synchronized (ITEMS) {
            long now = System.currentTimeMillis();
            ITEMS.values().removeIf(i -> now - i.receivedAt > ITEM_TTL_MS);
            return new ArrayList<>(ITEMS.values());
        }
    }

    static void onMessage(String msg) {
        App.LAST_UDP_RX_MS = System.currentTimeMillis();
        String s = msg.trim();
        int sc = s.indexOf(';');
        String[] list = (sc >= 0 ? s.substring(0, sc) : s).split("@");
        if (list.length < 4 || list[2].trim().isEmpty()) return;
        ReceivedClassroomItem item = new ReceivedClassroomItem();
        item.className = list[2].trim();
        item.ip = list[3].trim();
        item.password = sc >= 0 ? s.substring(sc + 1).trim() : "";
        item.receivedAt = App.LAST_UDP_RX_MS;
        synchronized (ITEMS) { ITEMS.put(item.className, item); }
        TGSocket.Broadys = true;
        App.requestNavHeaderRefresh();
        if (!App.CONN && App.isTeacherDiscoveryMessageMatched(s)) {
            App.LAST_UDP_MATCH_MS = App.LAST_UDP_RX_MS;
            TGSocket.teacherFound(App.extractTeacherIpFromMessage(s));
        }
    }

    @Override
    public void run() {
        int port = App.DB.SVR_PORT > 0 ? App.DB.SVR_PORT : MessageDB.DEF_PORT;
        byte[] buf = new byte[2048];
        DatagramSocket d = null;
        try {
            d = new DatagramSocket(null);
            d.setReuseAddress(true);
            d.setBroadcast(true);
            d.bind(new InetSocketAddress(port));
            ds = d;
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                d.receive(p);
                onMessage(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            if (running) Log.w(TAG, "udp listener on " + port + " stopped: " + e);
        } finally {
            if (d != null) d.close();
        }
    }

    public void close() {
        running = false;
        DatagramSocket d = ds;
        if (d != null) d.close();
    }
}
