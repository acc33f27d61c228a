package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;

import com.rentanix.classhelper.databinding.ChromeoverlayScreenBlockBinding;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main connection to the teacher's PC (CmdLogin.TYPE_CONNECTION). While it is up, App.CONN is
 * true, STATE goes out every STATE_INTERVAL_MS (at once when sendstate is raised), queued chat
 * lines go out as CHAT, and every command received goes to the code that handles it.
 */
public class TGMainSocket extends TGSocket {
    private static final String TAG = "TGMainSocket";
    static final long STATE_INTERVAL_MS = 5000L;
    private static final String[] PDF_CLASS_TYPES = {"open", "view", "stroke", "clear", "end", "permission"};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static volatile boolean sendstate = false;
    private static volatile TGMainSocket current;
    /** The teacher's lock screen while it is shown; touched on the main thread only. */
    private static ChromeoverlayScreenBlockBinding lockScreen;
    private final List<TGSocket> sides = new ArrayList<>();

    public TGMainSocket(Context ctx) {
        super(ctx, CmdLogin.TYPE_CONNECTION);
    }

    public static TGMainSocket getCurrentInstance() {
        return current;
    }

    public static void requestSendStateNow() {
        sendstate = true;
        synchronized (WAKE) { WAKE.notifyAll(); }
    }

    /** Lifts the teacher's screen lock and takes its view off the screen; the next STATE reports it. */
    public static void unlockScreen() {
        App.LOCKSCR = false;
        ui(() -> {
            if (lockScreen != null) windowManager().removeView(lockScreen.getRoot());
            lockScreen = null;
        });
        requestSendStateNow();
    }

    /**
     * SCRLOCK / SCRLOCKBM: the lock screen covers the screen as an overlay window, with the
     * teacher's picture (SCRLOCKBM's CmdBitmap) in its centre; the next STATE reports the lock.
     */
    private static void lockScreen(Bitmap picture) {
        App.LOCKSCR = true;
        ui(() -> {
            if (lockScreen == null) {
                lockScreen = ChromeoverlayScreenBlockBinding.inflate(LayoutInflater.from(App.CTX));
                windowManager().addView(lockScreen.getRoot(), new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE));
            }
            lockScreen.centerImage.setImageBitmap(picture);
        });
        requestSendStateNow();
    }

    private static WindowManager windowManager() {
        return (WindowManager) App.CTX.getSystemService(Context.WINDOW_SERVICE);
    }

    public static void sendPdfClassStudentStroke(String payload) {
        TGMainSocket s = current;
        if (s != null) s.sendCmd(Cmd.PDF_CLASS_STUDENT_STROKE, new CmdString(payload));
    }

    public static boolean sendPdfClassViewerHealth(String payload) {
        TGMainSocket s = current;
        return s != null && s.sendCmd(Cmd.PDF_CLASS_STUDENT_STROKE, new CmdString(payload));
    }

    public void startPdfClassViewerBootstrap(String json) {
        Intent intent = new Intent(ctx, PdfClassViewerService.class);
        intent.setAction(PdfClassViewerService.ACTION_OPEN);
        intent.putExtra("json", json == null ? "" : json);
        ctx.startService(intent);
    }

    /** Runs the logged-in link until it drops, then clears the connected state. */
    void runLink() {
        current = this;
        addipResetCounter = 0;
        App.LAST_SOCKET_RX_TS = System.currentTimeMillis();
        App.SOCKET_ALIVE = true;
        App.CONN = true;
        showConnState();
        App.sendCmdMA(App.cmd_get_permission, 0, 0); // creates the student's folders, or asks for the data folder
        Thread tick = new Thread(this::tick, "TGMainSocket-state");
        tick.start();
        try {
            readLoop();
        } catch (IOException e) {
            Log.i(TAG, "link ended: " + e);
        } finally {
            App.SOCKET_ALIVE = false;
            App.CONN = false;
            current = null;
            close();
            synchronized (sides) { for (TGSocket t : sides) t.close(); }
            tick.interrupt();
            showConnState();
        }
    }

    private static void showConnState() {
        App.sendCmdMA_ShowConnState();
        App.requestNavHeaderRefresh();
    }

    private void tick() {
        long last = 0L;
        try {
            while (isWritable()) {
                long now = System.currentTimeMillis();
                if (sendstate || now - last >= STATE_INTERVAL_MS) {
                    sendstate = false;
                    last = now;
                    sendCmd(Cmd.STATE, new CmdState());
                }
                String msg;
                while ((msg = App.DB.getChatString()) != null) sendCmd(Cmd.CHAT, new CmdString(msg));
                synchronized (WAKE) { WAKE.wait(200); }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /** Opens a side connection of the given CmdLogin type to the same teacher. */
    private void openSide(byte sideType) {
        new Thread(() -> {
            TGSocket t = new TGSocket(ctx, sideType);
            if (!t.open(host, port)) return;
            synchronized (sides) { sides.add(t); }
            t.runSide();
            synchronized (sides) { sides.remove(t); }
        }, "TGSocket-side" + sideType).start();
    }

    private static void ui(Runnable r) {
        MAIN.post(r);
    }

    private String appList() {
        JSONArray a = new JSONArray();
        try {
            for (InstalledAppsHelper.AppEntry e : new InstalledAppsHelper(ctx).getLaunchableApps()) {
                a.put(new JSONObject().put("label", e.label).put("packageName", e.packageName)
                        .put("launchable", e.launchable).put("icon", e.iconBase64));
            }
        } catch (Exception e) {
            Log.w(TAG, "app list failed", e);
        }
        return a.toString();
    }

    /** Lesson zip from the teacher's web server (port in the payload), unpacked, then shown. */
    private void downloadLesson(String portText) {
        int webPort = MessageDB.toInt(portText.trim(), 80);
        NginxManager.downloadContentsZip(ctx, host, webPort, new File(ctx.getFilesDir(), "cloudplatform.zip"), new NginxManager.Callback() {
            @Override public void onSuccess(File file) {
                try {
                    TGF.unzipFileUsingCommonsCompress(file.getPath(), ctx.getFilesDir().getPath());
                } catch (IOException e) {
                    Log.e(TAG, "lesson unzip failed", e);
                    return;
                }
                TGF.Contentsys = true;
                App.DB.CONTENTSYS = "true";
                App.DB.setCFG();
                TGF.startWork();
            }
            @Override public void onError(String message, Throwable t) {
                Log.e(TAG, "lesson download failed: " + message, t);
            }
        });
    }

    /**
     * NGINXUPLOAD {"path", "url", "token", "doneUrl"}: the student's file at path (as the file
     * manager names it) is PUT to url with the token; the outcome is POSTed to doneUrl when given.
     */
    private void upload(JSONObject j) {
        DocumentFile df = TGF.getDF(TGF.toLocalPath(j.optString("path")), false);
        if (df == null || !df.isFile()) {
            Log.w(TAG, "upload: no file " + j.optString("path"));
            return;
        }
        String token = j.optString("token");
        new Thread(() -> {
            NginxManager.UploadResult r = NginxManager.uploadBlocking(j.optString("url"), token, df.getName(), new NginxManager.UploadSource() {
                @Override public long length() { return df.length(); }
                @Override public InputStream openStream() throws IOException { return ctx.getContentResolver().openInputStream(df.getUri()); }
                @Override public String description() { return String.valueOf(df.getName()); }
            }, 3);
            String doneUrl = j.optString("doneUrl");
            if (!doneUrl.isEmpty()) {
                NginxManager.postJsonBlocking(doneUrl, token, "{\"ok\":" + r.ok + ",\"code\":" + r.code + "}", 3);
            }
        }, "Nginx-Upload").start();
    }

    /**
     * NGINXDOWNLOAD: a file of the teacher's web server (at "port", 80 when not given) goes into 받은파일
     * under its own name. {"path"} names it, and with "requestId" the URL carries the secure token (st)
     * of requestId and that name; {"segments": [...]} names it by its path's pieces, with "query": {...}
     * the URL's query.
     */
    private void download(JSONObject j) {
        JSONArray parts = j.optJSONArray("segments");
        String[] seg = new String[parts == null ? 0 : parts.length()];
        for (int i = 0; i < seg.length; i++) seg[i] = parts.optString(i);
        String path = j.optString("path"), name = seg.length > 0 ? seg[seg.length - 1] : TGF.getChild(path);
        int port = j.optInt("port", 80);
        File out = new File(App.getReceiveFolderPath(), name);
        JSONObject q = j.optJSONObject("query");
        if (j.has("requestId")) NginxManager.download(ctx, NginxManager.appendSecureToken(
                "http://" + host + ":" + port + "/" + path, j.optString("requestId"), name), out, null);
        else if (seg.length == 0) NginxManager.downloadPath(ctx, host, port, path, out, null);
        else if (q == null) NginxManager.downloadParts(ctx, host, port, out, null, seg);
        else {
            Map<String, String> query = new LinkedHashMap<>();
            for (Iterator<String> k = q.keys(); k.hasNext(); ) {
                String key = k.next();
                query.put(key, q.optString(key));
            }
            NginxManager.downloadWithQuery(ctx, host, port, seg, query, out, null);
        }
    }

    private void inetLock(boolean on) {
        AppMonitorService.setIntellockys(on, ctx);
        App.DB.INTELLOCKYS = on ? "true" : "false";
        App.DB.setCFG();
        Intent i = new Intent(ctx, AppMonitorService.class);
        if (on) ctx.startService(i); else ctx.stopService(i);
        requestSendStateNow();
    }

    private void groupShare(CmdData cd) {
        if (cd instanceof CmdRCRBM) { StudentGroupScreenShareManager.handleIncomingFrame((CmdRCRBM) cd); return; }
        JSONObject j = json(str(cd));
        String a = j.optString("action");
        if ("policy".equals(a)) StudentGroupScreenShareManager.applyPolicy(j);
        else if ("groupList".equals(a)) StudentGroupScreenShareManager.applyGroupList(j);
        else if ("view".equals(a)) viewGroupStream(j.optString("streamId"));
        else if ("start".equals(a)) StudentGroupScreenShareH264Sender.start(j.optString("streamId"));
        else if ("stop".equals(a)) StudentGroupScreenShareManager.stopCurrentShareByHostCommand(this, j.optString("streamId"), j.optString("reason"));
        // deny {"reason", "message"}: the teacher refused this device's request
        else if ("deny".equals(a)) StudentGroupScreenShareManager.showDenyMessage(j.optString("reason"), j.optString("message"));
        else Log.w(TAG, "group share action not handled: " + a);
    }

    /** view: the teacher shows a stream; a device that can receive it shows its frames in a window over the screen. */
    private void viewGroupStream(String streamId) {
        StudentGroupScreenShareManager.setActiveStreamId(streamId);
        if (!StudentGroupScreenShareManager.canReceiveGroupShareOnThisDevice()) return;
        String shown = StudentGroupScreenShareManager.getActiveStreamId();
        ui(() -> GroupScreenShareFrameView.show(ctx, shown));
    }

    @Override
    protected void onCmd(byte id, CmdData cd) throws Exception {
        final String s = str(cd);
        switch (id) {
            case Cmd.LOGIN:
            case Cmd.OK:
                break;
            case Cmd.CHAT:
                App.DB.onRecvMessage(s);
                App.notify(true);
                break;
            case Cmd.CHATCLEAR:
                App.clearChatMessage();
                break;
            case Cmd.CONNFILE:
                openSide(CmdLogin.TYPE_FILEMANAGER);
                break;
            case Cmd.CONNRC:
            case Cmd.CONNRC2:
                openSide(CmdLogin.TYPE_REMOTECONTROL);
                break;
            case Cmd.SCRLOCK:
            case Cmd.SCRLOCKBM:
                lockScreen(cd instanceof CmdBitmap ? ((CmdBitmap) cd).BM : null);
                break;
            case Cmd.SCRUNLOCK:
                unlockScreen();
                break;
            case Cmd.INETLOCK:
            case Cmd.INETUNLOCK:
                inetLock(id == Cmd.INETLOCK);
                break;
            case Cmd.CLEARUSRSENDDIR:
                TGF.clearDir(App.USERSENDDIR);
                StudentSendFolderSync.clearSharedSendDirectories(ctx);
                break;
            case Cmd.CLEARUSRRECVDIR:
                TGF.clearDir(App.USERRECVDIR);
                break;
            case Cmd.SCRIMG: {
                CmdScrImg r = (CmdScrImg) cd;
                App.scrimgData = r;
                r.IMG = capture(r.W, r.H, r.Q);
                sendCmd(Cmd.SCRIMG, r);
                break;
            }
            case Cmd.PDF_CLASS_OPEN:
            case Cmd.PDF_CLASS_VIEW:
            case Cmd.PDF_CLASS_STROKE:
            case Cmd.PDF_CLASS_CLEAR:
            case Cmd.PDF_CLASS_END:
            case Cmd.PDF_CLASS_PERMISSION:
                PdfClassSyncManager.accept(ctx, PDF_CLASS_TYPES[id - Cmd.PDF_CLASS_OPEN], s);
                break;
            case Cmd.GROUP_SCREEN_SHARE:
                groupShare(cd);
                break;
            case Cmd.MULTIMIRRORSTART: {
                JSONObject j = json(s);
                if (!PdfClassViewerService.showTeacherMirrorPipIfActive(j.optString("mirrorIp", host), j.optInt("mirrorPort"),
                        j.optInt("mirrorScreenWidth"), j.optInt("mirrorScreenHeight"), j.optInt("mirrorFpsLimit"),
                        j.optString("teacherName"), j.optString("requestId"))) Log.w(TAG, "mirror start dropped: no PDF class viewer");
                break;
            }
            case Cmd.MULTIMIRRORSTOP:
                PdfClassViewerService.hideFusionMirrorIfActive();
                break;
            case Cmd.STUDENTFILESENDALLOW:
                HostFileTransferManager.setStudentFileSendAllowed(ctx, "1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
                break;
            case Cmd.HOSTFILESENDRESULT:
                HostFileTransferManager.handleHostFileSendResult(ctx, s);
                break;
            case Cmd.REQ_APPLIST:
                sendCmd(Cmd.RES_APPLIST, new CmdString(appList()));
                break;
            case Cmd.NGINXCONTENTS:
                downloadLesson(s);
                break;
            case Cmd.NGINXUPLOAD:
                upload(json(s));
                break;
            case Cmd.NGINXDOWNLOAD:
                download(json(s));
                break;
            case Cmd.SCHOOLINFO: { // {"schoolName", "schoolId"}: the school shown in the header
                JSONObject j = json(s);
                App.HiLearningSchoolName = j.optString("schoolName");
                App.HiLearningSchoolId = j.optString("schoolId");
                App.requestNavHeaderRefresh();
                break;
            }
            case Cmd.ANNOTATION_START:
                ctx.startService(new Intent(ctx, OverlayAnnotationToolbarService.class));
                break;
            case Cmd.ANNOTATION_END:
                ctx.stopService(new Intent(ctx, OverlayAnnotationToolbarService.class));
                ctx.stopService(new Intent(ctx, RemoteAnnotationOverlayService.class));
                ui(() -> BoardManager.closeAllRunningExceptToolbar(ctx));
                break;
            case Cmd.ANDACCESSPERMISSION:
            case Cmd.ANDACCESSPERMISSIONOFF:
                App.DB.ADDPERMISSION = (id == Cmd.ANDACCESSPERMISSION) ? 1 : 0;
                App.DB.setCFG();
                App.requestNavHeaderRefresh();
                break;
            case Cmd.FILE_VIEW_LOCK:
            case Cmd.FILE_VIEW_UNLOCK:
                MainActivity.file_view_ys = (id == Cmd.FILE_VIEW_LOCK);
                requestSendStateNow();
                break;
            case Cmd.EDSERVERIP:
                App.DB.POWER_OFF_VALUE = s;
                synchronized (App.edgeServerIPList) {
                    App.edgeServerIPList.clear();
                    App.edgeServerIPList.addAll(Arrays.asList(s.split("\\|")));
                }
                App.DB.setCFG();
                break;
            case Cmd.AGENTLIST:
                ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("mobileAgentList", s).apply();
                App.mobileAgentList.clear();
                if (!s.isEmpty()) App.mobileAgentList.addAll(Arrays.asList(s.split("\\|")));
                break;
            case Cmd.PUBLICNAMECHAGE:
                TGF.showPublicUserRegForm();
                break;
            case Cmd.BSCHROME:
            case Cmd.BSMSEDGE:
            case Cmd.BSWHALE:
                ui(() -> { if (App.DB.CHROMEBOOK == 1) TGF.chromeopenwb(s); else TGF.openweb(s); });
                break;
            case Cmd.BSCHROMURL:
                TGF.chromeopenwb(s);
                break;
            case Cmd.BSTABURL:
                ui(() -> TGF.opentab(s));
                break;
            case Cmd.TABCLOSE:
                ui(() -> TGF.opentabclose(s));
                break;
            case Cmd.TABSELECT:
                ui(() -> TGF.opentabselect(s));
                break;
            case Cmd.TABSELECTD:
                ui(() -> TGF.opentabselectd(s));
                break;
            case Cmd.BSAPP:
                TGF.APPURL = s;
                TGF.APPys = true;
                ui(TGF::openapp);
                break;
            case Cmd.MPR:
                ui(TGF::tgfmpr);
                break;
            case Cmd.TVN:
                ui(TGF::Workcall);
                break;
            case Cmd.TVNSTOP:
            case Cmd.WORKCALLEND:
                ui(TGF::WorkcallEnd);
                break;
            case Cmd.CONCLOSE:
                ui(TGF::hideWork);
                break;
            case Cmd.CONCLOSE2:
                ui(TGF::stopWork);
                break;
            default:
                super.onCmd(id, cd);
        }
    }
}
