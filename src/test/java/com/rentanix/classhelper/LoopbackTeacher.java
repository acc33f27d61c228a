package com.rentanix.classhelper;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The teacher's side of the link for the tests, on 127.0.0.1 at a port the OS picks: it answers
 * each LOGIN and STATE with OK, keeps each link by its login type (the main one, and the side links
 * that CONNFILE and CONNRC open), the logins and the other frames it receives, and sends commands
 * as Cmd.java frames them.
 */
final class LoopbackTeacher implements AutoCloseable {
    final ServerSocket server;
    /** The frames other than LOGIN and STATE, as {id, CmdData or null}, in the order they came. */
    final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    final BlockingQueue<CmdLogin> logins = new LinkedBlockingQueue<>();
    /** The links by the TYPE of their login. */
    final Map<Integer, Socket> links = new ConcurrentHashMap<>();

    LoopbackTeacher() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException ignored) {
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "teacher");
        t.setDaemon(true);
        t.start();
    }

    /** Points the settings at this teacher, as the settings screen does, before the program starts. */
    void pointSettings() {
        App.DB.SVR_IP = "127.0.0.1";
        App.DB.SVR_PORT = server.getLocalPort();
        App.DB.setCFG();
    }

    /** Points the settings here, starts the program and waits for its login. */
    MainActivity launch(ProgramHost host) {
        pointSettings();
        MainActivity main = host.launch();
        for (int i = 0; i < 100 && !connected(); i++) host.run(100);
        assertTrue("logged in", connected());
        // the connection makes the student's folders on the main thread just after it logs in
        for (int i = 0; i < 20 && !new File(App.getSendFolderPath()).exists(); i++) host.run(50);
        return main;
    }

    private void serve(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                byte[] h = Cmd.getCmdHdr();
                in.readFully(h);
                byte[] data = new byte[Cmd.getCmdDataSize(h)];
                in.readFully(data);
                byte id = Cmd.getCmdID(h);
                CmdData cd = null;
                try {
                    if (data.length > 0) cd = CmdData.cmddata_toCmdData(data);
                } catch (RuntimeException unknown) {
                    // kept as null
                }
                if (id == Cmd.LOGIN) {
                    links.put((int) ((CmdLogin) cd).TYPE, s);
                    logins.add((CmdLogin) cd);
                }
                if (id == Cmd.LOGIN || id == Cmd.STATE) write(s, Cmd.OK, null);
                else received.add(new Object[]{id, cd});
            }
        } catch (IOException ignored) {
        }
    }

    boolean connected() {
        return links.containsKey((int) CmdLogin.TYPE_CONNECTION) && App.CONN;
    }

    /** A command on the main link; a null text sends it with no data. */
    void send(byte id, String text) throws IOException {
        send(CmdLogin.TYPE_CONNECTION, id, text == null ? null : new CmdString(text));
    }

    /** A command on the link of that login type. */
    void send(int type, byte id, CmdData cd) throws IOException {
        write(links.get(type), id, cd);
    }

    /** One frame on the socket, as Cmd.java lays it out; a null CmdData sends no data. */
    static synchronized void write(Socket s, byte id, CmdData cd) throws IOException {
        byte[] data = cd == null ? new byte[0] : cd.cmddata_getData();
        OutputStream o = s.getOutputStream();
        o.write(Cmd.getCmdHdr(id, data.length));
        o.write(data);
        o.flush();
    }

    /** The first received frame of that command, taken out; else null. */
    synchronized CmdData take(byte id) {
        for (Object[] f : received) {
            if ((byte) f[0] == id && received.remove(f)) return (CmdData) f[1];
        }
        return null;
    }

    /** The next received frame, while the program runs, or null when none comes within the time. */
    Object[] next(ProgramHost host, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object[] f = received.poll(50, TimeUnit.MILLISECONDS);
            if (f != null) return f;
            host.run(50);
        }
        return null;
    }

    /** The text of the next received frame with this id, or null when none comes within the time. */
    String await(byte id, ProgramHost host, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (Object[] f; (f = next(host, end - System.currentTimeMillis())) != null; ) {
            if ((byte) f[0] == id) return TGSocket.str((CmdData) f[1]);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : links.values()) s.close();
    }
}
