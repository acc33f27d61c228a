package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * One connection to the teacher's PC. It dials, logs in with CmdLogin of its TYPE, then reads
 * frames (Cmd header, CmdData payload) and hands each to onCmd. This class serves the side
 * connections (TYPE_FILEMANAGER: the remote file manager, TYPE_REMOTECONTROL: capture and remote
 * annotation); TGMainSocket is the main one. The statics are the discovery state shared with the
 * classroom picker.
 */
public class TGSocket {
    private static final String TAG = "TGSocket";
    private static final int MAX_FRAME = 64 * 1024 * 1024;
    static final Object WAKE = new Object();

    public static volatile boolean broadcastFragmentDisabled = false;
    public static volatile boolean Broadys = false;
    public static volatile int addipResetCounter = 0;

    protected final Context ctx;
    protected final byte type;
    protected String host = "";
    protected int port;
    private volatile Socket sock;
    private DataInputStream in;
    private volatile OutputStream out;

    private InputStream fin;
    private OutputStream fout;
    private DocumentFile fdf;
    private long fwtm;
    private CmdRCCAP rccap;

    public TGSocket(Context ctx, byte type) {
        this.ctx = ctx.getApplicationContext();
        this.type = type;
    }

    public static long getAndroidId() {
        try {
            String id = Settings.Secure.getString(App.CTX.getContentResolver(), Settings.Secure.ANDROID_ID);
            return Long.parseUnsignedLong(id, 16);
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Dials DB.SVR_IP now instead of at the next retry. */
    public static void addip() {
        addipResetCounter++;
        synchronized (WAKE) { WAKE.notifyAll(); }
    }

    /** A discovery answer (UDP or BLE) named our class: remember its address and dial it. */
    static void teacherFound(String ip) {
        if (ip == null || ip.trim().isEmpty() || App.CONN) return;
        ip = ip.trim();
        App.LAST_MATCHED_TEACHER_IP = ip;
        if (!ip.equals(App.DB.SVR_IP)) {
            App.DB.SVR_IP = ip;
            App.DB.setCFG();
        }
        addip();
    }

    /** Connects and logs in; the teacher answers LOGIN (its CmdLogin) or OK, anything else refuses. */
    public boolean open(String host, int port) {
        this.host = host;
        this.port = port;
        try {
            Socket s = new Socket();
            NetworkHostUtil.connectSocket(s, host, port, 5000);
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new BufferedOutputStream(s.getOutputStream());
            s.setSoTimeout(10000);
            if (!sendCmd(Cmd.LOGIN, new CmdLogin(type))) return false;
            byte[] hdr = Cmd.getCmdHdr();
            byte[] data = readFrame(hdr);
            if (!Cmd.checksum(hdr, true) || (Cmd.getCmdID(hdr) != Cmd.LOGIN && Cmd.getCmdID(hdr) != Cmd.OK)) {
                Log.w(TAG, "login refused type=" + type + " answer=" + (Cmd.getCmdID(hdr) & 0xFF));
                close();
                return false;
            }
            if (data.length > 0) CmdData.cmddata_toCmdData(data);
            s.setSoTimeout(0);
            NetworkHostUtil.rememberConnectedHost(host);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "connect " + host + ":" + port + " type=" + type + " failed: " + e);
            close();
            return false;
        }
    }

    private byte[] readFrame(byte[] hdr) throws IOException {
        in.readFully(hdr);
        int len = Cmd.getCmdDataSize(hdr);
        if (len < 0 || len > MAX_FRAME) throw new IOException("bad frame length " + len);
        byte[] data = new byte[len];
        in.readFully(data);
        long now = System.currentTimeMillis();
        if (type == CmdLogin.TYPE_REMOTECONTROL) App.LAST_REMOTE_SOCKET_RX_TS = now;
        else if (type == CmdLogin.TYPE_CONNECTION) App.LAST_SOCKET_RX_TS = now;
        return data;
    }

    /** Reads until the connection ends. A frame with a bad checksum is dropped; the link stays. */
    protected void readLoop() throws IOException {
        byte[] hdr = Cmd.getCmdHdr();
        while (true) {
            byte[] data = readFrame(hdr);
            byte id = Cmd.getCmdID(hdr);
            if (!Cmd.checksum(hdr, true)) {
                Log.w(TAG, "bad checksum, frame dropped id=" + (id & 0xFF));
                continue;
            }
            try {
                onCmd(id, data.length > 0 ? CmdData.cmddata_toCmdData(data) : null);
            } catch (Exception e) {
                Log.e(TAG, "command " + (id & 0xFF) + " failed", e);
            }
        }
    }

    public boolean sendCmd(byte cmdid, CmdData cd) {
        byte[] data = (cd == null) ? null : cd.cmddata_getData();
        int len = (data == null) ? 0 : data.length;
        try {
            synchronized (this) {
                OutputStream o = out;
                if (o == null) return false;
                o.write(Cmd.getCmdHdr(cmdid, len));
                if (len > 0) o.write(data);
                o.flush();
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "send " + (cmdid & 0xFF) + " failed: " + e);
            close();
            return false;
        }
    }

    public boolean isWritable() {
        Socket s = sock;
        return out != null && s != null && !s.isClosed();
    }

    /** Asks the teacher to fetch a file from this device; the answer comes as HOSTFILESENDRESULT. */
    public boolean requestHostFileSend(String remotePath) {
        return sendCmd(Cmd.HOSTFILESENDREQ, new CmdString(remotePath));
    }

    public void close() {
        out = null;
        try { if (sock != null) sock.close(); } catch (IOException ignored) {}
        closeFile();
    }

    /** Side connection: reads until the teacher or the main link closes it. */
    void runSide() {
        if (type == CmdLogin.TYPE_REMOTECONTROL) App.remoteWorking = true;
        try {
            readLoop();
        } catch (IOException e) {
            Log.i(TAG, "side connection type=" + type + " ended: " + e);
        } finally {
            if (type == CmdLogin.TYPE_REMOTECONTROL) App.remoteWorking = false;
            close();
        }
    }

    static String str(CmdData cd) {
        return (cd instanceof CmdString && ((CmdString) cd).STR != null) ? ((CmdString) cd).STR : "";
    }

    static JSONObject json(String s) {
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    private void ok(boolean b) {
        sendCmd(b ? Cmd.OK : Cmd.ERR, null);
    }

    private void closeFile() {
        try { if (fin != null) fin.close(); } catch (IOException ignored) {}
        try { if (fout != null) fout.close(); } catch (IOException ignored) {}
        fin = null;
        fout = null;
    }

    /** The JPEG of the class overlay, as OverlayService captures it for the teacher. */
    static byte[] capture(int w, int h, int q) {
        OverlayService o = OverlayService.getInstance();
        return (o == null) ? null : o.getCapturedImage(w, h, q);
    }

    /** Teacher canvas point to screen point, through the capture transform latched at start. */
    private static int[] toScreen(int x, int y) {
        App.CaptureTransform tf = App.remoteAnnotationTf;
        if (tf == null || tf.s <= 0f) return new int[]{x, y};
        float fx = x * (float) tf.fw / App.remoteAnnotationW;
        float fy = y * (float) tf.fh / App.remoteAnnotationH;
        return new int[]{Math.round((fx - tf.offX - tf.dx) / tf.s), Math.round((fy - tf.offY - tf.dy) / tf.s)};
    }

    /** File manager and remote control commands; anything else is logged and dropped. */
    protected void onCmd(byte id, CmdData cd) throws Exception {
        String s = str(cd);
        switch (id) {
            case Cmd.OK:
                break;
            case Cmd.FFIND: {
                String p = TGF.toLocalPath(s);
                if (StudentSendFolderSync.isSendFolderPath(p)) StudentSendFolderSync.syncSharedSendToLocalForCollect(ctx);
                List<CmdFInfo> l = new ArrayList<>();
                if (TGF.findFiles(p, l)) sendCmd(id, new CmdFInfoA(l));
                else ok(false);
                break;
            }
            case Cmd.FROPEN: {
                closeFile();
                String p = TGF.toLocalPath(s);
                DocumentFile df = TGF.getDF(p, false);
                if (df == null || !df.isFile()) { ok(false); break; }
                fin = ctx.getContentResolver().openInputStream(df.getUri());
                sendCmd(id, new CmdFInfo(p, true));
                break;
            }
            case Cmd.FREAD: {
                if (fin == null) { ok(false); break; }
                byte[] buf = new byte[(int) CmdFInfo.BLKSZ];
                int n = 0, r;
                while (n < buf.length && (r = fin.read(buf, n, buf.length - n)) > 0) n += r;
                sendCmd(id, new CmdBytes(Arrays.copyOf(buf, n)));
                break;
            }
            case Cmd.FWOPEN: {
                closeFile();
                CmdFInfo fi = (CmdFInfo) cd;
                String p = TGF.toLocalPath(fi.PATH);
                DocumentFile dir = TGF.getParentDF(p, true);
                String name = TGF.getChild(p);
                if (dir == null || name.isEmpty()) { ok(false); break; }
                if ("file".equals(dir.getUri().getScheme())) {
                    File f = new File(dir.getUri().getPath(), name);
                    fdf = DocumentFile.fromFile(f);
                    fout = new FileOutputStream(f);
                } else {
                    fdf = dir.findFile(name);
                    if (fdf == null) fdf = dir.createFile("application/octet-stream", name);
                    fout = (fdf == null) ? null : ctx.getContentResolver().openOutputStream(fdf.getUri(), "wt");
                }
                fwtm = fi.WTM;
                ok(fout != null);
                break;
            }
            case Cmd.FWRITE:
                if (fout != null && cd instanceof CmdBytes && ((CmdBytes) cd).BA != null) fout.write(((CmdBytes) cd).BA);
                ok(fout != null);
                break;
            case Cmd.FCLOSE:
                boolean wrote = fout != null;
                closeFile();
                if (wrote && fwtm > 0) TGF.setLastModified(fdf, fwtm);
                ok(true);
                break;
            case Cmd.FDELFILE: {
                DocumentFile df = TGF.getDF(TGF.toLocalPath(s), false);
                ok(df != null && df.delete());
                break;
            }
            case Cmd.FDELDIR:
                ok(TGF.deleteDirFile(TGF.toLocalPath(s), true));
                break;
            case Cmd.FMKDIR:
                TGF.createDir(TGF.toLocalPath(s));
                ok(true);
                break;
            case Cmd.FCLEARDIR:
                ok(TGF.clearDir(TGF.toLocalPath(s)));
                break;
            case Cmd.RCCAP:
                rccap = (CmdRCCAP) cd;
            case Cmd.RCCAPN:
                if (rccap == null) break;
                byte[] jpg = capture(rccap.W, rccap.H, rccap.Q);
                CmdRCRBM f = new CmdRCRBM(0, 0, jpg == null ? null : Cmd.getBitmap(jpg, 0, jpg.length));
                if (rccap.Q > 0) f.cmddata_quality = rccap.Q;
                sendCmd(Cmd.RCRBM, f);
                break;
            case Cmd.RC_ANNOTATION_START: {
                JSONObject j = json(s);
                App.beginRemoteAnnotation(j.optInt("w"), j.optInt("h"));
                ctx.startService(new Intent(ctx, RemoteAnnotationOverlayService.class));
                break;
            }
            case Cmd.RC_ANNOTATION_END:
                App.endRemoteAnnotation();
                break;
            case Cmd.RC_ANNOTATION_CLEAR:
                RemoteAnnotationOverlayService.clearAll();
                break;
            case Cmd.RC_ANNOTATION_STYLE: {
                JSONObject j = json(s);
                RemoteAnnotationOverlayService.setStyle(j.optInt("r"), j.optInt("g"), j.optInt("b"), j.optInt("width", 6));
                break;
            }
            case Cmd.RC_ANNOTATION_TOOL:
                RemoteAnnotationOverlayService.setTool(json(s).optInt("tool"));
                break;
            case Cmd.RC_ANNOTATION_POINT: {
                JSONObject j = json(s);
                String a = j.optString("action", "move");
                int[] p = toScreen(j.optInt("x"), j.optInt("y"));
                if ("down".equals(a)) RemoteAnnotationOverlayService.beginStroke(p[0], p[1]);
                else if ("up".equals(a)) RemoteAnnotationOverlayService.endStroke(p[0], p[1]);
                else if ("laser".equals(a)) RemoteAnnotationOverlayService.showLaser(p[0], p[1]);
                else RemoteAnnotationOverlayService.addPoint(p[0], p[1]);
                RemoteAnnotationOverlayService.logDebugPoint(a, j.optInt("x"), j.optInt("y"), p[0], p[1]);
                break;
            }
            default:
                Log.w(TAG, "no handler, command dropped id=" + (id & 0xFF) + " type=" + type);
        }
    }
}
