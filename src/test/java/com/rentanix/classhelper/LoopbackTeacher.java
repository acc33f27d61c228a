package com.rentanix.classhelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The teacher's side of the link for the tests, on 127.0.0.1 at a port the OS picks: it answers
 * each LOGIN and STATE with OK, keeps the main connection, records the string frames it receives
 * and sends string commands (Cmd.java frames: 4-byte big-endian length, id, checksum of bytes 0-4
 * mod 100; payload: class byte 11, then the UTF-8 string with its int length).
 */
final class LoopbackTeacher implements AutoCloseable {
    final ServerSocket server;
    private final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private volatile Socket main;

    LoopbackTeacher() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Points the settings at this teacher, as the settings screen does, before the program starts. */
    void pointSettings() {
        App.DB.SVR_IP = "127.0.0.1";
        App.DB.SVR_PORT = server.getLocalPort();
        App.DB.setCFG();
    }

    private void serve(Socket s) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                byte[] h = new byte[6];
                in.readFully(h);
                byte[] data = new byte[ByteBuffer.wrap(h).getInt()];
                in.readFully(data);
                byte id = h[4];
                if (id == Cmd.LOGIN && data.length > 1 && data[1] == CmdLogin.TYPE_CONNECTION) main = s;
                if (id == Cmd.LOGIN || id == Cmd.STATE) send(s, Cmd.OK, null);
                String text = data.length > 4 && data[0] == CmdData.CLST_STRING
                        ? new String(data, 5, ByteBuffer.wrap(data, 1, 4).getInt(), StandardCharsets.UTF_8) : "";
                received.add(new String[]{String.valueOf(id), text});
            }
        } catch (IOException ignored) {
        }
    }

    boolean connected() {
        return main != null && App.CONN;
    }

    void send(byte id, String text) throws IOException {
        send(main, id, text);
    }

    private static synchronized void send(Socket s, byte id, String text) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (text != null) {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            DataOutputStream d = new DataOutputStream(payload);
            d.writeByte(CmdData.CLST_STRING);
            d.writeInt(b.length);
            d.write(b);
        }
        byte[] h = ByteBuffer.allocate(6).putInt(payload.size()).put(id).array();
        int sum = 0;
        for (int i = 0; i < 5; i++) sum += h[i] & 0xFF;
        h[5] = (byte) (sum % 100);
        OutputStream o = s.getOutputStream();
        o.write(h);
        payload.writeTo(o);
        o.flush();
    }

    /** The text of the next received frame with this id, or null when none comes within the time. */
    String await(byte id, ProgramHost host, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String[] f = received.poll(50, TimeUnit.MILLISECONDS);
            if (f != null && Byte.parseByte(f[0]) == id) return f[1];
            if (f == null) host.run(50);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (main != null) main.close();
    }
}
