/*
 * Shows an H.264 AnnexB video stream received over a WebSocket on a full-size SurfaceView, draws
 * the remote cursor on an overlay above it, and reports connection status through
 * StreamStateListener. The start methods store the requested host, port and size. Once the surface
 * is valid, startDecoder hands the swap to a daemon lifecycle thread that stops the old
 * DecoderThread and starts a new one. A generation counter, bumped by every start and stop, makes
 * superseded threads and UI posts give up. DecoderThread owns the OkHttp socket, a bounded packet
 * queue and the MediaCodec: socket callbacks filter and enqueue packets, its loop feeds the codec
 * and renders output, and stalls escalate through RESYNC requests, codec recreation and
 * reconnects. Group-share mode, chosen from the view tag, uses longer timeouts, smaller queues and
 * its own reconnect policy.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocket + MediaCodec 기반 H.264 미러링 탭.
 *
 * - 바이너리 패킷: H.264 AnnexB
 * - 텍스트 패킷: "CURSOR|..."
 * - 태블릿 → PC 명령: "RESYNC|..." (WebSocket 텍스트)
 */
public class TeacherMirrorTabView extends FrameLayout {
    private static final String TAG = "TeacherMirrorTabView";

    // 탭 식별 태그
    public static final String TAB_TAG = "mirror://teacher";
    /**
     * TAB_TAG is set as the view tag in the constructor. Callers can replace it, and startDecoder
     * reads whatever tag is current when a decoder starts.
     */
    public static final String TAB_TITLE = "선생님 미러링";

    // 학생화면 공유 탭
    public static final String GROUP_SHARE_TAB_TAG = "mirror://group-share";
    public static final String GROUP_SHARE_TAB_TITLE = "학생화면 공유";

    /** 연결 상태 콜백 */
    public interface StreamStateListener {
        /**
         * Receives the same text and flag as setStatusUi. The decoder loop passes true only when a
         * frame has rendered since its last reset or reconnect.
         */
        void onStreamState(String text, boolean connecting);
    }
    /**
     * Volatile because setStatusUi reads it on whichever thread reports state: usually the UI
     * thread through post, and sometimes the thread that called a start method.
     */
    private volatile StreamStateListener streamStateListener;

    private final SurfaceView surfaceView;
    private final CursorOverlayView cursorOverlayView;
    private final TextView tvStatus;
    private final GradientDrawable statusBg;
    /**
     * Always false, so tvStatus is created but kept GONE, and state text reaches the outside only
     * through streamStateListener.
     */
    private final boolean showStatusOverlay = false;

    /**
     * Written only while holding the view's monitor; volatile so surfaceDestroyed and
     * startInternal can read the current thread without that lock.
     */
    private volatile DecoderThread decoderThread;

    /**
     * Last requested target. These fields are updated on every start call, even when the surface
     * is not yet valid, and surfaceCreated restarts with them.
     */
    private volatile String reqHost;
    private volatile int reqPort;

    /**
     * Default size, also substituted whenever a caller passes a width or height of zero or less.
     */
    private volatile int reqW = 1280;
    private volatile int reqH = 720;

    // 모든 decoder lifecycle 변화는 세대 번호로 구분하고, 오래 걸리는 stop/release는
    // UI thread 밖에서 처리하며 현재 세대의 결과만 반영한다.
    private final Object decoderLifecycleLock = new Object();
    /**
     * Bumped by every startDecoder and stopDecoder call and guarded by the view's monitor.
     * Lifecycle threads and UI posts capture the value they started with and drop their work once
     * it differs.
     */
    private long decoderGeneration = 0L;
    /**
     * True from the moment startDecoder hands work to a lifecycle thread until that thread
     * publishes a decoder or gives up. During that gap a repeat start for the same target is
     * treated as already active.
     */
    private boolean decoderStartPending = false;

    public TeacherMirrorTabView(Context c) {
        super(c);
        setTag(TAB_TAG);
        surfaceView = new SurfaceView(c);
        addView(surfaceView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Added after the SurfaceView so it draws on top of the video; the status label added
        // later sits above both.
        cursorOverlayView = new CursorOverlayView(c);
        addView(cursorOverlayView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // 상태 텍스트 (좌상단)
        tvStatus = new TextView(c);
        tvStatus.setText("미러링 연결중…");
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvStatus.setTextColor(0xFFFFFFFF);
        // Padding and margins go through dp so they scale with screen density.
        int p = dp(10);
        tvStatus.setPadding(p, dp(6), p, dp(6));
        statusBg = new GradientDrawable();
        statusBg.setShape(GradientDrawable.RECTANGLE);
        statusBg.setCornerRadius(dp(10));
        statusBg.setColor(0x6600A060);
        statusBg.setStroke(dp(1), 0x55FFFFFF);
        tvStatus.setBackground(statusBg);
        tvStatus.setVisibility(showStatusOverlay ? View.VISIBLE : View.GONE);

        LayoutParams slp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.TOP | Gravity.START;
        slp.leftMargin = dp(10);
        slp.topMargin = dp(10);
        addView(tvStatus, slp);

        // Surface callbacks drive the decoder: creation starts one with the stored request, and
        // destruction stops it.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                setStatusUi("미러링 연결중…", false);
                // Uses the stored target with freshStream false. If no start call has set a host
                // yet, startDecoder only reports missing target info.
                startInternal(reqHost, reqPort, reqW, reqH, 30, false);
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) { }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                setStatusUi("미러링 종료됨", false);
                // Captured before stopDecoder. The loop below blocks this callback, re-sending
                // shutdown every 500 ms, until the decoder thread has left its run loop, where the
                // codec is released. The codec therefore lets go of the surface before this
                // callback returns.
                DecoderThread dt = decoderThread;
                stopDecoder();
                if (dt != null) {
                    while (!dt.awaitStopped(500L)) dt.shutdown();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; null stops state delivery.
     */
    public void setStreamStateListener(StreamStateListener l) {
        this.streamStateListener = l;
    }

    /**
     * Like every start variant, this is synchronized on the view, so target updates and the
     * same-target check cannot interleave with another start.
     */
    public synchronized void start(String host, int port, int width, int height, int fps) {
        startInternal(host, port, width, height, fps, false);
    }

    /**
     * 같은 미러 연결이 살아 있으면 decoder/WebSocket을 끊지 않고 PC에 RESYNC만 보낸다.
     * 그렇지 않으면 decoder를 새로 시작한다.
     */
    public synchronized void startOrResyncStream(String host, int port, int width, int height, int fps) {
        // Goes through startInternal without freshStream. A repeat call for the same target while
        // a decoder runs or is starting keeps the socket and only calls requestFreshFrame. A
        // different target, or no active decoder, starts a new generation.
        startInternal(host, port, width, height, fps, false);
    }

    /** 같은 미러 연결에서는 연결을 끊지 않는다. */
    public synchronized void restartForFreshStream(String host, int port, int width, int height, int fps) {
        // Same path and outcome as startOrResyncStream.
        startOrResyncStream(host, port, width, height, fps);
    }

    /** 현재 대상 값으로 decoder를 다시 시작한다. */
    public synchronized void refreshCurrentStream() {
        // freshStream true skips the same-target shortcut. When the surface is valid, a new
        // generation always starts and replaces the running decoder; the frame rate passed is
        // fixed at 30.
        startInternal(reqHost, reqPort, reqW, reqH, 30, true);
    }

    /**
     * Normalizes and stores the request, then either nudges the running decoder or starts a new
     * one. With an invalid surface the request is only stored, for surfaceCreated to use.
     */
    private synchronized void startInternal(String host, int port, int width, int height, int fps, boolean freshStream) {
        // 입력값을 정규화한 뒤 기존 대상과 비교한다.
        final String incomingHost = normalizeHost(host);
        final int incomingPort = port;
        // Example: a call with width 0 and height -1 is treated as 1280x720, both here and in
        // matchesStream.
        final int incomingWidth = width <= 0 ? 1280 : width;
        final int incomingHeight = height <= 0 ? 720 : height;
        // Computed before the request fields are overwritten. Done afterwards, matchesStream would
        // compare the incoming values with themselves and always report the same target.
        final boolean sameTarget = matchesStream(incomingHost, incomingPort, incomingWidth, incomingHeight);

        reqHost = incomingHost;
        reqPort = incomingPort;
        reqW = incomingWidth;
        reqH = incomingHeight;

        // isDecoderActiveOrStarting also counts a start still pending on a lifecycle thread. At
        // that point decoderThread may be null or an old thread already told to stop.
        // requestFreshFrame returns early for a stopped thread, so the call then just leaves the
        // pending start in place.
        if (!freshStream && sameTarget && isDecoderActiveOrStarting()) {
            // 같은 대상이면 기존 디코더를 유지하고 새 프레임만 요청한다.
            DecoderThread dt = decoderThread;
            if (dt != null) dt.requestFreshFrame("duplicate-start");
            return;
        }

        // With no valid surface the request stays stored, and surfaceCreated starts it later.
        Surface surf = surfaceView.getHolder() != null ? surfaceView.getHolder().getSurface() : null;
        if (surf != null && surf.isValid()) {
            startDecoder(surf);
        }
    }

    /** 요청 대상(호스트/포트/해상도)이 현재 값과 같은지 확인한다. */
    public synchronized boolean matchesStream(String host, int port, int width, int height) {
        // Applies the same size defaults and host trimming as startInternal, so "host " with size
        // 0x0 matches a stored "host" at 1280x720. A null host matches only a null stored host.
        final int incomingWidth = width <= 0 ? 1280 : width;
        final int incomingHeight = height <= 0 ? 720 : height;
        return safeEquals(normalizeHost(reqHost), normalizeHost(host))
                && reqPort == port
                && reqW == incomingWidth
                && reqH == incomingHeight;
    }

    /**
     * Needs the thread to be started and not yet told to stop. A thread that was created but not
     * started, or was shut down but is still finishing, counts as not alive.
     */
    public synchronized boolean isDecoderAlive() {
        DecoderThread dt = decoderThread;
        return dt != null && dt.isAlive() && dt.isRunning();
    }

    /**
     * Unlike isDecoderAlive, this does not require the thread to be started and also counts a
     * pending start, so it answers whether a new start would be redundant.
     */
    private synchronized boolean isDecoderActiveOrStarting() {
        if (decoderStartPending) return true;
        DecoderThread dt = decoderThread;
        return dt != null && dt.isRunning();
    }

    /**
     * Synchronized because decoderGeneration is not volatile; lifecycle threads and UI runnables
     * read it through here to see the latest value.
     */
    private synchronized boolean isGenerationCurrent(long generation) {
        return generation == decoderGeneration;
    }

    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String normalizeHost(String value) {
        return value == null ? null : value.trim();
    }

    private static String extractGroupStreamIdFromTag(Object tag) {
        try {
            String s = tag == null ? "" : String.valueOf(tag);
            int q = s.indexOf('?');
            if (q < 0 || q + 1 >= s.length()) return "";
            String qs = s.substring(q + 1);
            String[] parts = qs.split("&");
            for (String part : parts) {
                int eq = part.indexOf('=');
                if (eq <= 0) continue;
                String k = part.substring(0, eq);
                if ("streamId".equalsIgnoreCase(k)) {
                    return Uri.decode(part.substring(eq + 1));
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Stops asynchronously: the decoder is told to stop here and a cleanup thread waits for it.
     * The next start waits on the same lifecycle lock before building another decoder.
     */
    public void stop() {
        stopDecoder();
    }

    /**
     * Validates and snapshots the request under the view's monitor. The slow stop-and-create runs
     * on a daemon thread, so the caller, often the UI thread, is not blocked waiting for the old
     * decoder.
     */
    private void startDecoder(Surface surf) {
        final String host;
        final int port;
        final int w;
        final int h;
        final long generation;
        final boolean groupShare;
        final String groupStreamId;
        synchronized (this) {
            // Returns before bumping the generation, so an invalid request leaves any running
            // decoder untouched.
            if (reqHost == null || reqHost.trim().isEmpty() || reqPort <= 0 || surf == null || !surf.isValid()) {
                setStatusUi("미러링 대상 정보 없음", false);
                return;
            }

            // 새 세대를 기록한 뒤 요청 값을 캡처한다.
            generation = ++decoderGeneration;
            decoderStartPending = true;
            host = reqHost;
            port = reqPort;
            w = reqW;
            h = reqH;
            // String.valueOf turns a null tag into "null", so tagNow is never null and a missing
            // tag simply fails the prefix test.
            String tagNow = String.valueOf(getTag());
            groupShare = tagNow != null && tagNow.toLowerCase(Locale.ROOT).startsWith(GROUP_SHARE_TAB_TAG.toLowerCase(Locale.ROOT));
            groupStreamId = groupShare ? extractGroupStreamIdFromTag(getTag()) : "";
        }

        // Holding decoderLifecycleLock serializes all lifecycle and cleanup threads, so at most
        // one old decoder is waited on and one new decoder built at a time. Later generations
        // queue on the lock, then check whether they are still current.
        Thread lifecycleThread = new Thread(() -> {
            try {
                synchronized (decoderLifecycleLock) {
                    final DecoderThread oldDt;
                    synchronized (this) {
                        // 더 최신 세대가 생겼으면 아무것도 만들지 않고 끝낸다.
                        if (generation != decoderGeneration) return;
                        // Shutdown is requested under the view's monitor, so no other thread can
                        // publish a different decoder between reading oldDt and stopping it.
                        oldDt = decoderThread;
                        if (oldDt != null) oldDt.shutdown();
                    }

                    if (oldDt != null) {
                        long waitStart = SystemClock.uptimeMillis();
                        long nextLog = 5000L;
                        // Exits when the old thread has counted down its latch or when a newer
                        // generation appears. Example: after 5200 ms of waiting one warning is
                        // logged, and the next comes at 10000 ms.
                        while (isGenerationCurrent(generation) && !oldDt.awaitStopped(500L)) {
                            // 이전 디코더가 완전히 멈출 때까지 정지 요청을 반복한다.
                            oldDt.shutdown();
                            long waited = SystemClock.uptimeMillis() - waitStart;
                            if (waited >= nextLog) {
                                Log.w(TAG, "Waiting previous mirror decoder release " + waited + "ms");
                                nextLog += 5000L;
                            }
                        }
                    }

                    synchronized (this) {
                        if (generation != decoderGeneration) return;
                        // Compared before clearing, so a decoder published by another thread is
                        // never dropped from the field.
                        if (decoderThread == oldDt) decoderThread = null;
                    }
                    // The surface was captured when the start was requested. If it became invalid
                    // during the wait, nothing is built, and a later surfaceCreated triggers a new
                    // start.
                    final Surface targetSurface = surf;
                    if (targetSurface == null || !targetSurface.isValid()) {
                        post(() -> {
                            if (isGenerationCurrent(generation)) setStatusUi("미러링 화면 준비 대기중…", false);
                        });
                        return;
                    }

                    // Construction only stores values; the codec and the socket are created inside
                    // run once start is called.
                    DecoderThread newDt = new DecoderThread(
                            targetSurface,
                            host,
                            port,
                            w,
                            h,
                            groupShare,
                            groupStreamId,
                            new DecoderThread.UiCallbacks() {
                        @Override
                        public void onState(String text, boolean connecting) {
                            // Callbacks arrive on the decoder or OkHttp threads. Posting moves
                            // them to the UI thread, and the generation check drops updates from a
                            // replaced decoder.
                            post(() -> { if (isGenerationCurrent(generation)) setStatusUi(text, connecting); });
                        }

                        @Override
                        public void onCursor(boolean visible, float x, float y, int sourceWidth, int sourceHeight) {
                            post(() -> {
                                if (isGenerationCurrent(generation)) cursorOverlayView.updateCursor(visible, x, y, sourceWidth, sourceHeight);
                            });
                        }
                    }
                    );

                    // 그 사이 stop()이 끼어들 수 있으므로 세대를 다시 확인한다.
                    synchronized (this) {
                        // A stop or a newer start may have run while the decoder was being
                        // constructed. abandonBeforeStart releases it and counts down its latch,
                        // so nothing waits on a thread that never runs.
                        if (generation != decoderGeneration) {
                            newDt.abandonBeforeStart();
                            return;
                        }
                        // Publishing and clearing the pending flag happen together under the
                        // monitor, so isDecoderActiveOrStarting never sees neither state during
                        // the handover.
                        decoderThread = newDt;
                        decoderStartPending = false;
                    }

                    // 시작 직전에 세대와 실행 상태를 다시 확인한다.
                    synchronized (this) {
                        // Between publishing and starting, surfaceDestroyed or stopDecoder can
                        // bump the generation or shut newDt down; in either case the thread is
                        // abandoned here instead of started.
                        if (generation != decoderGeneration || !newDt.isRunning()) {
                            if (decoderThread == newDt) decoderThread = null;
                            newDt.abandonBeforeStart();
                            return;
                        }
                    }
                    try {
                        newDt.start();
                    } catch (Throwable start) {
                        // Releases what the thread holds and counts down its latch, so loops
                        // waiting in awaitStopped for this thread still finish.
                        newDt.abandonBeforeStart();
                        synchronized (this) {
                            if (decoderThread == newDt) decoderThread = null;
                        }
                        Log.e(TAG, "Unable to start mirror decoder thread", start);
                    }
                }
            } finally {
                // Runs on every exit path, including the early returns. The pending flag is
                // cleared only by the generation that owns it, and only if no decoder got
                // published, for example after the invalid-surface return.
                synchronized (this) {
                    // 현재 세대가 디코더를 게시하지 못한 경우에만 pending 상태를 푼다.
                    if (generation == decoderGeneration && decoderThread == null) decoderStartPending = false;
                }
            }
        }, "MirrorDecoderLifecycle-" + generation);
        lifecycleThread.setDaemon(true);
        lifecycleThread.start();
    }

    /**
     * Invalidates any start in flight, tells the current decoder to stop, and leaves the waiting
     * to a cleanup thread. That thread holds decoderLifecycleLock while waiting, so the next
     * start's lifecycle thread waits until this decoder is gone.
     */
    private void stopDecoder() {
        DecoderThread dt;
        synchronized (this) {
            // 예약된 시작 작업이 더 이상 현재 세대가 아니게 한다.
            decoderGeneration++;
            // Cleared here because the lifecycle thread that set it will see the new generation
            // and leave the flag alone in its finally block.
            decoderStartPending = false;
            dt = decoderThread;
            if (dt != null) dt.shutdown();
        }

        if (dt != null) {
            // 정지 대기는 별도 스레드에서 처리해 호출 스레드를 막지 않는다.
            Thread cleanup = new Thread(() -> {
                synchronized (decoderLifecycleLock) {
                    while (!dt.awaitStopped(500L)) dt.shutdown();
                    synchronized (this) {
                        // Cleared only if no newer decoder replaced it during the wait.
                        if (decoderThread == dt) decoderThread = null;
                    }
                }
            }, "MirrorDecoderCleanup");
            cleanup.setDaemon(true);
            cleanup.start();
        }
        // Hides the cursor right away; reqW and reqH only refresh the overlay's source size.
        cursorOverlayView.updateCursor(false, 0, 0, reqW, reqH);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the decoder so its socket and codec do not outlive the view.
        stopDecoder();
        super.onDetachedFromWindow();
    }

    /**
     * The listener runs on the calling thread. That is the UI thread for decoder updates posted in
     * startDecoder, and the caller's own thread for the missing-target message.
     */
    private void setStatusUi(String text, boolean connecting) {
        // 화면 안 라벨 대신 리스너로만 상태를 전달하고, 리스너 오류는 격리한다.
        try {
            StreamStateListener l = streamStateListener;
            if (l != null) l.onStreamState(text, connecting);
        } catch (Throwable ignored) {}
    }

    /**
     * WebSocket으로 H.264 패킷을 받아 디코딩하는 스레드.
     */
    static class DecoderThread extends Thread {
        /**
         * Each instance runs one chain of connection attempts. running is true from construction,
         * and shutdown and fatal errors clear it. run's finally block, or abandonBeforeStart,
         * releases the socket and codec and counts down stoppedLatch. WS_FAKE_HOST is the URL host
         * used for a scoped IPv6 literal; the custom Dns maps this name back to the pre-resolved
         * address.
         */
        private static final String WS_FAKE_HOST = "mirror-target.local";
        /**
         * Stall thresholds, checked against decodePendingSinceMs in run. Mirror mode waits 2.5 s
         * for a first frame and 3 s for later frames; group mode waits 8 s and 15 s.
         */
        private static final long RENDER_STALL_MS = 3000L;
        /**
         * Minimum gap between requestFreshFrame calls that actually clear the queue and send
         * RESYNC.
         */
        private static final long SAME_STREAM_RESYNC_COOLDOWN_MS = 700L;
        private static final long FIRST_FRAME_STALL_MS = 2500L;
        private static final long GROUP_FIRST_FRAME_STALL_MS = 8000L;
        private static final long GROUP_RENDER_STALL_MS = 15000L;
        /**
         * Group recovery cooldowns: a soft IDR request at most every 15 s and a codec rebuild at
         * most every 60 s. A rebuild needs 5 soft requests, or 2 when nothing has rendered yet.
         */
        private static final long GROUP_SOFT_RESYNC_COOLDOWN_MS = 15000L;
        private static final long GROUP_HARD_RESYNC_COOLDOWN_MS = 60_000L;
        /**
         * Backoff bounds for codec init retries; see codecRetryDelayMs.
         */
        private static final long CODEC_INIT_RETRY_MIN_MS = 350L;
        private static final long CODEC_INIT_RETRY_MAX_MS = 2000L;
        /**
         * In both modes, any softResyncCodec call within 1.2 s of the previous accepted one is
         * ignored.
         */
        private static final long RESYNC_COOLDOWN_MS = 1200L;
        private static final int GROUP_SOFT_RESYNC_L2_AFTER_RENDER = 5;

        // 그룹 공유 큐는 IDR 복구와 지터 완충을 위한 최소한으로만 유지한다.
        private static final int GROUP_MAX_QUEUE = 6;
        /**
         * Mirror mode resets the queue and waits for an IDR at 24 packets on enqueue and above 24
         * in the run loop; 48 only selects the log reason. Group mode compacts at 9 packets and
         * keeps an IDR chain only if it has at most 6 packets.
         */
        private static final int MIRROR_MAX_QUEUE = 24;
        private static final int GROUP_HARD_DROP_QUEUE = 9;
        private static final int MIRROR_HARD_DROP_QUEUE = 48;

        private final Surface surface;
        private final String rawHost;
        private final int wsPort;
        private final int width;
        private final int height;
        private final boolean groupShareMode;
        private final String groupStreamId;
        private final UiCallbacks ui;

        private volatile MediaCodec decoder;
        /**
         * Starts true, so isRunning holds before start; once false it never returns to true in
         * this instance.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Guards scheduleTeacherMirrorReconnect so at most one delayed retry thread waits at a
         * time.
         */
        private final AtomicBoolean wsRetryScheduled = new AtomicBoolean(false);
        /**
         * Counted down once, by run's finally or by abandonBeforeStart; awaitStopped waits on it.
         */
        private final CountDownLatch stoppedLatch = new CountDownLatch(1);

        // 수신 패킷을 ByteString 그대로 담아 디코더 루프에서 처리한다.
        private final LinkedBlockingQueue<okio.ByteString> packetQueue = new LinkedBlockingQueue<>(600);
        
        /**
         * Set only after a codec is configured and started, and cleared before the codec is
         * released, so the loop's ready check skips a codec that is being built or has been
         * released.
         */
        private volatile boolean isDecoderConfigured = false;

        private volatile OkHttpClient client;
        private volatile WebSocket ws;

        /**
         * Starts at construction time, so the no-data timeout counts from thread creation until
         * the first message. Every message, every open and every reconnect resets it.
         */
        private long lastPacketTime = android.os.SystemClock.uptimeMillis();
        private long lastUiUpdateMs = 0L;
        private long lastOpenTimeMs = 0L;
        private long lastOutputTimeMs = 0L;
        private long lastResyncTimeMs = 0L;
        /**
         * Shared by reconnectWebSocket's cooldown, the group no-data ladder and the onFailure
         * check.
         */
        private long lastReconnectTimeMs = 0L;
        private long lastNoDataResyncRequestMs = 0L;
        /**
         * Silence longer than this reconnects the mirror socket, and in group mode it starts the
         * no-data ladder.
         */
        private static final long DEAD_NET_MS = 15000L;
        // 그룹 공유의 무수신 단계별 임계값.
        private static final long GROUP_NO_DATA_RESYNC_MS = 15_000L;
        private static final long GROUP_RESYNC_REQUEST_COOLDOWN_MS = 12_000L;
        private static final long GROUP_NO_DATA_RECONNECT_MS = 45_000L;
        private static final long GROUP_NO_DATA_END_MS = 90_000L;
        private long groupNoDataStartMs = 0L;
        private int groupNoDataReconnectCount = 0;
        private int groupSoftResyncCount = 0;
        private int consecutiveWsFailureCount = 0;
        private long lastGroupSoftResyncTimeMs = 0L;
        private long lastGroupHardResyncTimeMs = 0L;
        private long lastGroupFilterLogMs = 0L;
        private long groupFilteredNonVclCount = 0L;
        private long groupAcceptedVclCount = 0L;

        // 렌더링이 멈췄을 때 codec 재생성 → 소켓 재접속 순으로 단계적으로 복구한다.
        private static final long RECONNECT_COOLDOWN_MS = 3000L;
        private static final long RECOVERY_RECONNECT_AFTER_MS = 2500L;
        private static final long RECOVERY_REPEAT_RECONNECT_MS = 5000L;

        /**
         * While true, only packets carrying an IDR slice or SPS/PPS are queued or fed to the
         * codec. It clears when a packet with an IDR reaches the codec, or when group compaction
         * keeps a chain that starts at an IDR.
         */
        private volatile boolean waitingForRecoveryIdr = false;
        private int renderRecoveryStage = 0;
        private long lastRecoveryActionMs = 0L;
        private long lastInputQueuedTimeMs = 0L;
        /**
         * Time the first slice packet was queued to the codec since the last rendered frame; zero
         * means nothing is waiting. The stall checks in run measure its age.
         */
        private long decodePendingSinceMs = 0L;
        private int oversizedPacketCount = 0;
        /**
         * Consecutive init failures and the earliest uptime for the next attempt; both reset after
         * a successful init.
         */
        private int codecInitFailureCount = 0;
        private long nextCodecInitRetryMs = 0L;
        private long lastSameStreamResyncMs = 0L;
        private long lastGroupCompactLogMs = 0L;
        private long lastGroupPressureResyncMs = 0L;

        /**
         * Implemented in startDecoder, which posts each call to the UI thread.
         */
        interface UiCallbacks {
            void onState(String text, boolean connecting);
            void onCursor(boolean show, float nx, float ny, int sourceWidth, int sourceHeight);
        }

        /**
         * Any colon counts as IPv6; stripUrlDecorations has already removed a single colon
         * followed by digits.
         */
        private static boolean isIpv6Literal(String s) {
            return s != null && s.contains(":");
        }

        private static boolean hasScopeId(String s) {
            return s != null && s.contains("%");
        }

        /**
         * Example: a link-local literal with a '%' zone suffix takes the custom Dns path, while a
         * plain IPv6 literal is put in brackets in the URL.
         */
        private static boolean needsCustomDns(String s) {
            // 일반 IPv6는 기본 DNS 경로를 사용하고, zone id가 붙은 link-local만 custom DNS 경로를 사용
            return isIpv6Literal(s) && hasScopeId(s);
        }

        private static String stripUrlDecorations(String s) {
            if (s == null) return null;
            s = s.trim();

            // 혹시 host 문자열에 scheme/path가 섞여 오면 제거
            int schemePos = s.indexOf("://");
            if (schemePos >= 0) s = s.substring(schemePos + 3);
            int slash = s.indexOf('/');
            if (slash >= 0) s = s.substring(0, slash);

            // IPv6 대괄호 형식 지원
            if (s.startsWith("[") && s.contains("]")) {
                int end = s.indexOf(']');
                s = s.substring(1, end);
            } else {
                // IPv4:port 형식이면 포트 제거 (IPv6는 ':' 가 많아서 오탐 방지)
                int colon = s.lastIndexOf(':');
                // Only a single colon counts as a port separator, and only when digits follow:
                // "host:8080" drops the port, while "host:" and "host:web" stay unchanged.
                if (colon > 0 && s.indexOf(':') == colon) {
                    String maybePort = s.substring(colon + 1);
                    boolean digits = !maybePort.isEmpty();
                    for (int i = 0; i < maybePort.length(); i++) {
                        if (!Character.isDigit(maybePort.charAt(i))) { digits = false; break; }
                    }
                    if (digits) s = s.substring(0, colon);
                }
            }
            return s.trim();
        }

        /**
         * Callback errors are swallowed so a UI failure cannot end the socket thread that
         * delivered the message.
         */
        private void dispatchCursor(boolean show, float nx, float ny, int sourceWidth, int sourceHeight) {
            try {
                if (ui != null) ui.onCursor(show, nx, ny, sourceWidth, sourceHeight);
            } catch (Throwable ignored) {}
        }

        /**
         * Expects CURSOR|show|x|y|sourceWidth|sourceHeight, with show "1" meaning visible. For
         * example, "CURSOR|1|640|360|1280|720" puts the cursor at the centre of a 1280x720 source.
         * Other prefixes, fewer than six fields and unparsable numbers are ignored. Runs on
         * OkHttp's reader thread.
         */
        private void handleTextMessage(String text) {
            if (text == null) return;
            String payload = text.trim();
            if (!payload.startsWith("CURSOR|")) return;
            try {
                String[] parts = payload.split("\\|");
                if (parts.length < 6) return;
                boolean show = "1".equals(parts[1]);
                float nx = Float.parseFloat(parts[2]);
                float ny = Float.parseFloat(parts[3]);
                int sourceWidth = Integer.parseInt(parts[4]);
                int sourceHeight = Integer.parseInt(parts[5]);
                dispatchCursor(show, nx, ny, sourceWidth, sourceHeight);
            } catch (Throwable ignored) {}
        }

        /**
         * Errors from the UI callback are swallowed, for the same reason as in dispatchCursor.
         */
        private void uiState(String text, boolean connecting) {
            try {
                if (ui != null) ui.onState(text, connecting);
            } catch (Throwable ignored) {}
        }

        // 실패 횟수에 따라 350ms부터 2배씩, 최대 2000ms까지 늘린다.
        private long codecRetryDelayMs() {
            // Examples: a failure count of 1 gives 350 ms, 2 gives 700, and 3 gives 1400. A count
            // of 4 or more would give 2800 but is capped at 2000, and a count of 0 also gives 350.
            return Math.min(CODEC_INIT_RETRY_MAX_MS,
                    CODEC_INIT_RETRY_MIN_MS << Math.min(Math.max(0, codecInitFailureCount - 1), 3));
        }

        /**
         * The count is incremented first, so the first failure waits 350 ms. The run loop skips
         * init attempts until nextCodecInitRetryMs.
         */
        private void scheduleCodecRetry(String reason) {
            codecInitFailureCount++;
            long delayMs = codecRetryDelayMs();
            nextCodecInitRetryMs = SystemClock.uptimeMillis() + delayMs;
            uiState("미러링 디코더 자동 복구중…", false);
            Log.w(TAG, "Decoder retry scheduled attempt=" + codecInitFailureCount + " delayMs=" + delayMs
                    + " reason=" + reason);
        }

        /**
         * Runs on the decoder thread, called from softResyncCodec. The new codec has no reference
         * frames, so the queue is cleared, input is gated on the next IDR, and RESYNC asks the
         * host for one. A 140 ms pause separates release from re-creation. On failure decoder is
         * left null, and the run loop retries init on its backoff schedule.
         */
        private synchronized void resetCodecHard() {
            packetQueue.clear();
            lastInputQueuedTimeMs = 0L;
            decodePendingSinceMs = 0L;
            waitingForRecoveryIdr = true;
            releaseCodec();
            try {
                Thread.sleep(140L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // shutdown during the pause interrupts the sleep; the interrupt flag is restored, and
            // the stopped thread builds no new codec.
            if (!running.get()) return;
            if (initCodec()) {
                codecInitFailureCount = 0;
                nextCodecInitRetryMs = 0L;
                if (ws != null) requestHostResync("codec-recreated");
            } else {
                scheduleCodecRetry("hard-reset");
            }
        }

        /**
         * Returns true when silence crossed a reconnect threshold, even if reconnectWebSocket's
         * cooldown skipped the actual reconnect; the run loop then sleeps 100 ms and starts over.
         * Mirror example: 16 s without any message triggers a reconnect, which resets
         * lastPacketTime so the timer restarts.
         */
        private boolean handleNoDataTimeout(long nowMs) {
            long noData = nowMs - lastPacketTime;
            if (!groupShareMode) {
                if (noData > DEAD_NET_MS) {
                    Log.e(TAG, "Timeout! No data for 15s. reconnect mirror socket.");
                    reconnectWebSocket("미러링 재연결중…");
                    return true;
                }
                return false;
            }

            // 그룹 공유 탭은 무수신이 길어져도 탭을 유지하고 단계적으로 IDR 요청/재연결한다.
            if (noData <= DEAD_NET_MS) {
                // Any message within 15 s ends a silent period and resets its start time.
                groupNoDataStartMs = 0L;
                return false;
            }
            if (groupNoDataStartMs <= 0L) groupNoDataStartMs = nowMs - noData;

            // Example: 20 s of silence sends the first IDR request if 12 s have passed since the
            // last one, then roughly one every 12 s while the silence lasts. The gate makes the
            // loop drop P-frames until a keyframe arrives.
            if (nowMs - lastNoDataResyncRequestMs > GROUP_RESYNC_REQUEST_COOLDOWN_MS) {
                lastNoDataResyncRequestMs = nowMs;
                waitingForRecoveryIdr = true;
                requestHostResync("group-share-no-data");
                Log.w(TAG, "Group share silent IDR request noData=" + noData + "ms queue=" + packetQueue.size());
            }
            // Past 45 s of silence, with 15 s since the last reconnect, the socket is replaced.
            // reconnectWebSocket resets lastPacketTime, so the ladder starts again from zero.
            if (noData > GROUP_NO_DATA_RECONNECT_MS && nowMs - lastReconnectTimeMs > 15000L) {
                groupNoDataReconnectCount++;
                Log.w(TAG, "Group share no data " + noData + "ms, reconnect websocket count=" + groupNoDataReconnectCount);
                reconnectWebSocket("모둠 화면 재연결중…");
                return true;
            }
            // Past 90 s this path only updates the status and does not stop the thread.
            if (noData > GROUP_NO_DATA_END_MS) {
                uiState("모둠 화면 수신 대기중…", false);
                Log.w(TAG, "Group share no data over " + GROUP_NO_DATA_END_MS + "ms; keep tab and wait for source packets");
            }
            return false;
        }

        boolean isRunning() {
            return running.get();
        }

        /**
         * Returns true once the thread has finished its teardown. When called on the decoder
         * thread itself, it returns whether the thread is no longer alive instead of waiting on
         * its own latch, which it could not count down while waiting. An interrupted wait returns
         * false with the interrupt flag restored, and timeouts below 1 ms are raised to 1 ms.
         */
        boolean awaitStopped(long timeoutMs) {
            // 디코더 스레드 자신에서 호출되면 latch를 기다리지 않는다.
            if (currentThread() == this) return !isAlive();
            try {
                return stoppedLatch.await(Math.max(1L, timeoutMs), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                currentThread().interrupt();
                return false;
            }
        }

        /**
         * Performs the same teardown as run's finally for a thread that will never run, so waiters
         * on the latch are released.
         */
        void abandonBeforeStart() {
            running.set(false);
            try { packetQueue.clear(); } catch (Throwable ignored) {}
            closeNetworkNow();
            releaseCodec();
            stoppedLatch.countDown();
        }

        /**
         * 같은 연결을 닫지 않고 최신 스냅샷을 다시 받아야 할 때 사용한다.
         * 디코더는 SPS/PPS + IDR부터 다시 입력해야 하므로
         * 오래된 queue를 버리고 RESYNC만 재전송한다.
         */
        synchronized void requestFreshFrame(String reason) {
            // Example: two calls 500 ms apart send one RESYNC, because the second falls inside the
            // 700 ms cooldown. When the codec is not ready, its retry delay is cancelled so init
            // is attempted on the next loop pass.
            if (!running.get()) return;
            long now = android.os.SystemClock.uptimeMillis();
            if (now - lastSameStreamResyncMs < SAME_STREAM_RESYNC_COOLDOWN_MS) return;
            lastSameStreamResyncMs = now;
            waitingForRecoveryIdr = true;
            packetQueue.clear();
            lastInputQueuedTimeMs = 0L;
            decodePendingSinceMs = 0L;
            if (decoder == null || !isDecoderConfigured) nextCodecInitRetryMs = 0L;
            requestHostResync(reason == null ? "same-stream" : reason);
        }

        // 그룹 공유와 선생님 미러는 큐 한도를 따로 둔다.
        private int maxQueueLimit() { return groupShareMode ? GROUP_MAX_QUEUE : MIRROR_MAX_QUEUE; }
        private int hardQueueLimit() { return groupShareMode ? GROUP_HARD_DROP_QUEUE : MIRROR_HARD_DROP_QUEUE; }

        /**
         * Mirror-mode queue recovery: everything queued is dropped, since P-frames cannot be
         * decoded without the frames they reference, and the host is asked for a new keyframe.
         */
        private void enterIdrRecovery(String reason) {
            int dropped = packetQueue.size();
            packetQueue.clear();
            // 다음 IDR/SPS/PPS가 올 때까지 P-frame 입력을 막고 PC에 resync를 요청한다.
            waitingForRecoveryIdr = true;
            requestHostResync(reason);
            Log.w(TAG, "Mirror queue reset reason=" + reason + " dropped=" + dropped);
        }

        /**
         * Group mode only, and at most one pressure RESYNC per 1.5 s.
         */
        private void requestGroupPressureResync(String reason) {
            if (!groupShareMode) return;
            long now = android.os.SystemClock.uptimeMillis();
            // 같은 요청을 짧은 간격으로 반복하지 않는다.
            if (now - lastGroupPressureResyncMs < 1500L) return;
            lastGroupPressureResyncMs = now;
            requestHostResync("queue-pressure:" + reason);
        }

        /**
         * Group-mode alternative to dropping everything: keeps the newest IDR and the packets
         * after it, if that chain fits. Example: 9 packets with the last IDR at index 5 give a
         * chain of 4, which is re-queued and the gate cleared. The last IDR at index 1 gives a
         * chain of 8, more than 6, so all 9 are dropped and a new IDR is requested. In mirror mode
         * it falls back to enterIdrRecovery.
         */
        private void compactGroupQueueToLatestIdr(String reason) {
            if (!groupShareMode) {
                enterIdrRecovery(reason);
                return;
            }
            ArrayList<okio.ByteString> drained = new ArrayList<>();
            packetQueue.drainTo(drained);
            int latestIdr = -1;
            for (int i = drained.size() - 1; i >= 0; i--) {
                okio.ByteString p = drained.get(i);
                if (p != null && hasIdr(p)) { latestIdr = i; break; }
            }
            // Without any IDR the chain is Integer.MAX_VALUE, so the keep branch is never taken.
            int chain = latestIdr >= 0 ? drained.size() - latestIdr : Integer.MAX_VALUE;
            int kept = 0;
            if (latestIdr >= 0 && chain <= GROUP_MAX_QUEUE) {
                for (int i = latestIdr; i < drained.size(); i++) {
                    okio.ByteString p = drained.get(i);
                    if (p != null && packetQueue.offer(p)) kept++;
                }
                waitingForRecoveryIdr = false;
            } else {
                // 최신 IDR이 없거나 체인이 너무 길면 모두 버리고 새 IDR을 기다린다.
                waitingForRecoveryIdr = true;
                requestGroupPressureResync(reason);
            }
            lastInputQueuedTimeMs = 0L;
            decodePendingSinceMs = 0L;
            long now = android.os.SystemClock.uptimeMillis();
            if (now - lastGroupCompactLogMs >= 1000L) {
                lastGroupCompactLogMs = now;
                Log.w(TAG, "Group queue compact reason=" + reason + " drained=" + drained.size()
                        + " latestIdrIndex=" + latestIdr + " chain=" + (latestIdr >= 0 ? chain : -1)
                        + " kept=" + kept + " waitIdr=" + waitingForRecoveryIdr);
            }
        }

        /**
         * Called by the run loop when the queue exceeds its limit.
         */
        private void dropUntilNextIDR() {
            if (groupShareMode) {
                compactGroupQueueToLatestIdr("queue-drop");
            } else {
                enterIdrRecovery("queue-drop");
            }
        }

        /**
         * Runs on OkHttp's reader thread for every binary message; classification scans the whole
         * packet for NAL start codes. Mirror example: with 24 packets queued, a new P-frame
         * triggers enterIdrRecovery, which empties the queue and sets the gate, so the P-frame is
         * dropped. An IDR arriving at that point becomes the first packet of the new queue.
         */
        private void enqueueIncomingPacket(okio.ByteString payload) {
            if (payload == null || payload.size() <= 0) return;
            boolean idr = hasIdr(payload);
            boolean csd = hasCsd(payload);
            boolean vcl = hasVcl(payload);
            if (groupShareMode && !vcl && !csd) {
                // 그룹 공유에서는 SPS/PPS/슬라이스 NAL이 없는 패킷을 버린다.
                groupFilteredNonVclCount++;
                long now = android.os.SystemClock.uptimeMillis();
                // The counters feed only this log line, written at most once every 5 s.
                if (now - lastGroupFilterLogMs >= 5000L) {
                    lastGroupFilterLogMs = now;
                    Log.i(TAG, "Group H264 filter nonVclDropped=" + groupFilteredNonVclCount
                            + " acceptedVcl=" + groupAcceptedVclCount + " queue=" + packetQueue.size());
                }
                return;
            }
            if (groupShareMode && vcl) groupAcceptedVclCount++;
            // Checked before the limits: while waiting for recovery, packets without an IDR or
            // SPS/PPS are dropped on arrival.
            if (waitingForRecoveryIdr && !idr && !csd) return;
            int size = packetQueue.size();
            int hard = hardQueueLimit();
            int soft = maxQueueLimit();
            // Group mode has no soft limit here and compacts only at 9 queued packets, while
            // mirror mode recovers at 24.
            if (size >= hard || (!groupShareMode && size >= soft)) {
                if (groupShareMode) {
                    compactGroupQueueToLatestIdr("hard-queue-limit");
                } else {
                    enterIdrRecovery(size < hard ? "queue-limit" : "hard-queue-limit");
                }
                // Recovery may have just set the gate, so the same filter is applied again.
                if (waitingForRecoveryIdr && !idr && !csd) return;
            }
            // offer fails only when all 600 slots are full.
            if (!packetQueue.offer(payload)) {
                if (groupShareMode) {
                    compactGroupQueueToLatestIdr("queue-full");
                    if (waitingForRecoveryIdr && !idr && !csd) return;
                    packetQueue.offer(payload);
                } else {
                    enterIdrRecovery("queue-full");
                    // After this reset only a keyframe or parameter-set packet is kept.
                    if (idr || csd) packetQueue.offer(payload);
                }
            }
        }

        /**
         * Does nothing when no socket is open, and send errors are swallowed, so callers cannot
         * tell whether the request went out. The wait-for-IDR gate they set stays until a keyframe
         * actually arrives.
         */
        private void requestHostResync(String reason) {
            try {
                WebSocket w = ws;
                if (w != null) {
                    // PC에 새 IDR/SPS/PPS를 요청한다.
                    w.send("RESYNC|" + reason);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Every dequeued input index must be handed back to the codec, or the codec runs out of
         * input buffers; queuing zero bytes returns the slot without feeding data.
         */
        private void returnUnusedInputBuffer(int index, String reason) {
            try {
                MediaCodec dec = decoder;
                if (dec != null && index >= 0) {
                    // Return the dequeued input buffer as an empty buffer instead of queueing a partial one.
                    dec.queueInputBuffer(index, 0, 0, android.os.SystemClock.elapsedRealtimeNanos() / 1000L, 0);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Unable to return unused codec input buffer reason=" + reason, e);
            }
        }

        /**
         * Called for every rendered frame. It returns the mirror recovery ladder to stage 0 and
         * ends the pending-decode timer.
         */
        private void markRenderRecovered() {
            renderRecoveryStage = 0;
            lastRecoveryActionMs = 0L;
            decodePendingSinceMs = 0L;
            oversizedPacketCount = 0;
        }

        /**
         * Synchronized on the thread object, together with connectWebSocket and resetCodecHard.
         * The cooldown is 3 s in mirror mode and 15 s in group mode, and a call inside it does
         * nothing. The codec is kept, and all timers restart so the no-data and stall checks
         * measure from the reconnect.
         */
        private synchronized void reconnectWebSocket(String reason) {
            if (!running.get()) return;
            long now = android.os.SystemClock.uptimeMillis();
            long reconnectCooldown = groupShareMode ? 15_000L : RECONNECT_COOLDOWN_MS;
            if ((now - lastReconnectTimeMs) < reconnectCooldown) return;
            lastReconnectTimeMs = now;
            uiState(reason, false);
            // Keep the decoder alive; only the socket is replaced and a fresh IDR is awaited.
            waitingForRecoveryIdr = true;
            packetQueue.clear();
            lastPacketTime = now;
            lastOpenTimeMs = 0L;
            lastOutputTimeMs = 0L;
            lastInputQueuedTimeMs = 0L;
            decodePendingSinceMs = 0L;

            WebSocket oldWs = ws;
            OkHttpClient oldClient = client;
            // The fields are cleared before the old socket is cancelled, so its late callbacks
            // fail the webSocket != ws check and are ignored.
            ws = null;
            client = null;

            if (oldWs != null) {
                try { oldWs.cancel(); } catch (Throwable ignored) {}
            }
            if (oldClient != null) {
                try { oldClient.dispatcher().cancelAll(); } catch (Throwable ignored) {}
                try { oldClient.connectionPool().evictAll(); } catch (Throwable ignored) {}
                // shutdown here lets running dispatcher tasks finish, unlike the shutdownNow in
                // closeNetworkNow.
                try { oldClient.dispatcher().executorService().shutdown(); } catch (Throwable ignored) {}
            }

            connectWebSocket();
        }

        /**
         * Central stall handler, called from the run loop and from codec error paths, accepting at
         * most one call per 1.2 s. Mirror example: the first stall rebuilds the codec and sends
         * RESYNC (stage 1). If the stall persists 2.5 s later, the codec is rebuilt and the socket
         * replaced (stage 2). After that it repeats every 5 s until markRenderRecovered resets the
         * stage.
         */
        private void softResyncCodec(String reason) {
            long now = android.os.SystemClock.uptimeMillis();
            if ((now - lastResyncTimeMs) < RESYNC_COOLDOWN_MS) return;
            lastResyncTimeMs = now;
            if (groupShareMode) {
                // 그룹 탭은 우선 PC에 IDR만 요청하고, 요청이 반복해서 실패할 때만 codec을 다시 만든다.
                waitingForRecoveryIdr = true;
                // The count grows only when a request is actually sent, at most once per 15 s.
                if (now - lastGroupSoftResyncTimeMs > GROUP_SOFT_RESYNC_COOLDOWN_MS) {
                    lastGroupSoftResyncTimeMs = now;
                    requestHostResync(reason);
                    groupSoftResyncCount++;
                    Log.w(TAG, "Group share soft IDR request only count=" + groupSoftResyncCount + " reason=" + reason + " queue=" + packetQueue.size());
                }
                // Means no frame has rendered since the last open or reset. Example: with no first
                // frame, two soft requests 15 s apart reach the threshold of 2, and the codec is
                // rebuilt if 60 s have passed since the previous rebuild. When a frame has
                // rendered, the threshold is 5.
                boolean renderDead = lastOutputTimeMs == 0L;
                boolean shouldHardReset = groupSoftResyncCount >= GROUP_SOFT_RESYNC_L2_AFTER_RENDER
                        || (renderDead && groupSoftResyncCount >= 2);
                boolean cooldownOver = now - lastGroupHardResyncTimeMs > GROUP_HARD_RESYNC_COOLDOWN_MS;
                if (shouldHardReset && cooldownOver) {
                    lastGroupHardResyncTimeMs = now;
                    groupSoftResyncCount = 0;
                    Log.w(TAG, "Group share hard codec reset after soft resync failures reason=" + reason);
                    // 첫 프레임 기준이 초기화되어 다시 첫 프레임 timeout 대기를 탄다.
                    lastOutputTimeMs = 0L;
                    resetCodecHard();
                    return;
                }
                return;
            }
            if (renderRecoveryStage == 0) {
                renderRecoveryStage = 1;
                lastRecoveryActionMs = now;
                waitingForRecoveryIdr = true;
                lastOutputTimeMs = 0L;
                lastInputQueuedTimeMs = 0L;
                decodePendingSinceMs = 0L;
                packetQueue.clear();
                uiState(reason, false);
                Log.w(TAG, "Teacher mirror recovery stage=codec-reset reason=" + reason);
                resetCodecHard();
                requestHostResync("codec-reset");
            } else if (renderRecoveryStage == 1) {
                if ((now - lastRecoveryActionMs) >= RECOVERY_RECONNECT_AFTER_MS) {
                    renderRecoveryStage = 2;
                    lastRecoveryActionMs = now;
                    waitingForRecoveryIdr = true;
                    packetQueue.clear();
                    uiState("미러링 자동 재연결중…", false);
                    Log.w(TAG, "Teacher mirror recovery stage=socket-reconnect reason=" + reason);
                    resetCodecHard();
                    reconnectWebSocket("미러링 자동 재연결중…");
                }
            } else {
                if ((now - lastRecoveryActionMs) >= RECOVERY_REPEAT_RECONNECT_MS) {
                    lastRecoveryActionMs = now;
                    waitingForRecoveryIdr = true;
                    packetQueue.clear();
                    Log.w(TAG, "Teacher mirror recovery stage=repeat-reconnect reason=" + reason);
                    resetCodecHard();
                    reconnectWebSocket("미러링 자동 복구중…");
                }
            }
        }

        /**
         * Clears the fields first so callbacks from the old socket are ignored, then cancels the
         * socket and stops OkHttp's dispatcher threads immediately. Repeated calls find the fields
         * null and do nothing.
         */
        private void closeNetworkNow() {
            WebSocket w = ws;
            OkHttpClient c = client;
            ws = null;
            client = null;
            if (w != null) {
                try { w.cancel(); } catch (Throwable ignored) {}
            }
            if (c != null) {
                try { c.dispatcher().cancelAll(); } catch (Throwable ignored) {}
            }
            if (c != null) {
                try { c.connectionPool().evictAll(); } catch (Throwable ignored) {}
            }
            if (c != null) {
                try { c.dispatcher().executorService().shutdownNow(); } catch (Throwable ignored) {}
            }
        }

        /**
         * Callable from any thread. The interrupt wakes the loop from a sleep or blocking wait;
         * the loop then sees running false, and run's finally releases the codec on the decoder
         * thread. A thread that was never started needs abandonBeforeStart instead, because its
         * finally will never run.
         */
        void shutdown() {
            running.set(false);
            try { packetQueue.clear(); } catch (Throwable ignored) {}
            closeNetworkNow();
            interrupt();
        }

        /**
         * All instances share one thread name; only the lifecycle thread's name carries the
         * generation.
         */
        DecoderThread(Surface s,
                      String host,
                      int port,
                      int w,
                      int h,
                      boolean groupShareMode,
                      String groupStreamId,
                      UiCallbacks ui) {
            this.surface = s;
            this.rawHost = host;
            this.wsPort = port;
            this.width = w;
            this.height = h;
            this.groupShareMode = groupShareMode;
            this.groupStreamId = groupStreamId == null ? "" : groupStreamId.trim();
            this.ui = ui;
            setName("MirrorDecoderWS-Tab");
        }

        @Override
        public void run() {
            // Each pass builds the codec if needed (with backoff), makes sure a socket exists,
            // checks for silence, runs stall recovery, drains rendered output, then feeds at most
            // one queued packet. Interruptions and other errors inside a pass are logged, and the
            // loop continues while running is true. The finally block releases the network, the
            // codec and the latch.
            try {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                uiState("연결 시도중…", false);

                while (running.get()) {
                    try {
                        long now = SystemClock.uptimeMillis();
                        boolean decoderReady = decoder != null && isDecoderConfigured;
                        if (!decoderReady) {
                            if (now >= nextCodecInitRetryMs) {
                                if (surface != null && surface.isValid()) {
                                    if (initCodec()) {
                                        codecInitFailureCount = 0;
                                        nextCodecInitRetryMs = 0L;
                                        // Packets queued before this codec existed reference
                                        // frames it never decoded, so they are discarded and input
                                        // waits for an IDR. With a socket already open, RESYNC
                                        // asks for one; otherwise the new socket's onOpen does.
                                        waitingForRecoveryIdr = true;
                                        packetQueue.clear();
                                        lastInputQueuedTimeMs = 0L;
                                        decodePendingSinceMs = 0L;
                                        if (ws == null) connectWebSocket();
                                        else requestHostResync("codec-ready");
                                    } else {
                                        scheduleCodecRetry("configure-failed");
                                    }
                                } else {
                                    // An invalid surface is retried after 350 ms without counting
                                    // as a codec failure.
                                    nextCodecInitRetryMs = now + CODEC_INIT_RETRY_MIN_MS;
                                }
                            }
                            Thread.sleep(20);
                            continue;
                        }

                        // Covers a socket cleared by a failed connect attempt. connectWebSocket
                        // itself returns at once when a socket exists or running is false.
                        if (ws == null) connectWebSocket();

                        // Silence is checked only while a socket object exists.
                        if (ws != null && handleNoDataTimeout(now)) { Thread.sleep(100); continue; }

                        long firstFrameStall = groupShareMode ? GROUP_FIRST_FRAME_STALL_MS : FIRST_FRAME_STALL_MS;
                        long renderStall = groupShareMode ? GROUP_RENDER_STALL_MS : RENDER_STALL_MS;

                        // Advances the mirror ladder on elapsed time alone, so stage-1 recovery
                        // still escalates when no new stall is detected; softResyncCodec re-checks
                        // the same intervals.
                        if (!groupShareMode && renderRecoveryStage == 1 && (now - lastRecoveryActionMs) >= RECOVERY_RECONNECT_AFTER_MS) {
                            softResyncCodec("RESYNC 응답 지연 자동 재연결중…");
                        } else if (!groupShareMode && renderRecoveryStage >= 2 && (now - lastRecoveryActionMs) >= RECOVERY_REPEAT_RECONNECT_MS) {
                            softResyncCodec("미러링 연결 자동 복구중…");
                        }

                        // Mirror example: a slice queued at t=0, with nothing rendered since the
                        // last reset, triggers recovery after 2.5 s. Once frames have rendered, a
                        // queued slice with no output for 3 s triggers it. Group mode waits 8 s
                        // and 15 s.
                        long pendingAge = decodePendingSinceMs > 0L ? (now - decodePendingSinceMs) : 0L;
                        if (decodePendingSinceMs > 0L && lastOutputTimeMs == 0L && pendingAge > firstFrameStall) {
                            softResyncCodec(groupShareMode ? "첫 화면 IDR 요청" : "첫 화면 재동기화중…");
                        } else if (decodePendingSinceMs > 0L && lastOutputTimeMs > 0L && pendingAge > renderStall) {
                            softResyncCodec(groupShareMode ? "모둠 화면 IDR 요청" : "화면 재동기화중…");
                        }

                        // Drain decoder output; a broken codec state triggers recovery instead of ending the loop.
                        try {
                            while (true) {
                                // A timeout of 0 makes this non-blocking. Each ready buffer is
                                // released with render set to true, which draws it to the surface,
                                // and every ready buffer is drained before input is fed.
                                int outIndex = decoder.dequeueOutputBuffer(info, 0);
                                if (outIndex >= 0) {
                                    decoder.releaseOutputBuffer(outIndex, true);
                                    lastOutputTimeMs = SystemClock.uptimeMillis();
                                    markRenderRecovered();
                                    if (groupShareMode) groupSoftResyncCount = 0;
                                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    // A format change is skipped and draining continues.
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        } catch (IllegalStateException ise) {
                            // A codec in a bad state goes through softResyncCodec instead of
                            // ending the thread; the gate makes input restart at a keyframe.
                            Log.e(TAG, "Codec state broken on output", ise);
                            waitingForRecoveryIdr = true;
                            softResyncCodec("디코더 출력 자동 복구중…");
                            continue;
                        }

                        if (!packetQueue.isEmpty()) {
                            int size = packetQueue.size();
                            // Here mirror mode recovers above 24 queued packets and group mode
                            // compacts above 9.
                            int hard = groupShareMode ? hardQueueLimit() : maxQueueLimit();
                            if (size > hard) {
                                dropUntilNextIDR();
                                continue;
                            }

                            // Peeking first means a packet that is about to be discarded does not
                            // use up a codec input buffer.
                            okio.ByteString snapshot = packetQueue.peek();
                            if (snapshot == null) continue;
                            if (waitingForRecoveryIdr && !hasIdr(snapshot) && !hasCsd(snapshot)) {
                                packetQueue.poll();
                                continue;
                            }

                            // Waits up to 2 ms for a free input buffer. If none is free the codec
                            // is behind, so the loop sleeps 1 ms and drains output again.
                            int inputIndex = decoder.dequeueInputBuffer(2000);
                            if (inputIndex < 0) {
                                Thread.sleep(1);
                                continue;
                            }
                            // The socket thread can clear or compact the queue between peek and
                            // poll, so the polled packet is checked again and the buffer is handed
                            // back when the packet is unusable.
                            okio.ByteString data = packetQueue.poll();
                            if (data == null) {
                                returnUnusedInputBuffer(inputIndex, "queue-race-empty");
                                continue;
                            }
                            if (waitingForRecoveryIdr && !hasIdr(data) && !hasCsd(data)) {
                                returnUnusedInputBuffer(inputIndex, "wait-idr-drop");
                                continue;
                            }
                            ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                            // A packet larger than the buffer would be cut off, so it is dropped
                            // whole. The requested size comes from KEY_MAX_INPUT_SIZE in
                            // buildDecoderFormat.
                            if (inputBuffer != null && data.size() <= inputBuffer.capacity()) {
                                // Taken before queueing, so the gate clears only after an IDR has
                                // actually been accepted by the codec.
                                boolean isIdrFrame = waitingForRecoveryIdr && hasIdr(data);
                                inputBuffer.clear();
                                inputBuffer.put(data.asByteBuffer());
                                // The timestamp is the local clock in microseconds at feed time,
                                // not a value from the stream, so it never decreases.
                                long pts = android.os.SystemClock.elapsedRealtimeNanos() / 1000L;
                                try {
                                    decoder.queueInputBuffer(inputIndex, 0, data.size(), pts, 0);
                                    long queuedAt = SystemClock.uptimeMillis();
                                    lastInputQueuedTimeMs = queuedAt;
                                    // Only slice packets start the pending timer; a packet with
                                    // SPS/PPS alone never counts as waiting for output.
                                    if (hasVcl(data) && decodePendingSinceMs == 0L) decodePendingSinceMs = queuedAt;
                                    if (isIdrFrame) waitingForRecoveryIdr = false;
                                } catch (IllegalStateException ise) {
                                    Log.e(TAG, "Codec state broken on input", ise);
                                    waitingForRecoveryIdr = true;
                                    softResyncCodec("디코더 입력 자동 복구중…");
                                    continue;
                                }

                                // Status updates are throttled to one per 500 ms; the second
                                // argument is true once a frame has rendered.
                                if (SystemClock.uptimeMillis() - lastUiUpdateMs > 500) {
                                    lastUiUpdateMs = SystemClock.uptimeMillis();
                                    boolean firstFrameReady = lastOutputTimeMs > 0;
                                    uiState(firstFrameReady ? "미러링 수신중" : "첫 화면 동기화중…", firstFrameReady);
                                }
                            } else {
                                // Dropping only this packet would leave later P-frames referring
                                // to a missing frame, so the whole queue is cleared and decoding
                                // restarts at the next keyframe.
                                oversizedPacketCount++;
                                returnUnusedInputBuffer(inputIndex, inputBuffer == null ? "null-buffer" : "packet-too-large");
                                waitingForRecoveryIdr = true;
                                packetQueue.clear();
                                requestHostResync("input-buffer-capacity");
                                Log.w(TAG, "Drop oversized H264 packet bytes=" + data.size()
                                        + " capacity=" + (inputBuffer == null ? -1 : inputBuffer.capacity())
                                        + " count=" + oversizedPacketCount);
                            }
                        } else {
                            // Idle path: a 2 ms sleep keeps the loop from spinning, and status is
                            // refreshed at most every 700 ms.
                            if (SystemClock.uptimeMillis() - lastUiUpdateMs > 700) {
                                lastUiUpdateMs = SystemClock.uptimeMillis();
                                boolean firstFrameReady = lastOutputTimeMs > 0;
                                uiState(firstFrameReady ? "미러링 수신중" : "수신 대기중…", false);
                            }
                            Thread.sleep(2);
                        }
                    } catch (InterruptedException ie) {
                        // Interrupts from shutdown and recovery land here, and the loop condition
                        // then decides whether to continue.
                        if (running.get()) Log.d(TAG, "Decoder loop interrupted for recovery");
                    } catch (Throwable e) {
                        Log.e(TAG, "Loop error", e);
                    }
                }
            } finally {
                // Runs on every exit from the loop, whether running was cleared by shutdown, a bad
                // target or repeated group failures.
                closeNetworkNow();
                releaseCodec();
                stoppedLatch.countDown();
            }
        }

        /**
         * Reads byte i as an unsigned value from 0 to 255.
         */
        private static int u8(okio.ByteString b, int i) { return b.getByte(i) & 0xFF; }
        /**
         * Scans for 4-byte (00 00 00 01) and 3-byte (00 00 01) start codes and reads the NAL type
         * from the low 5 bits of the next byte; types 1 and 5 are coded slices. Example: 00 00 00
         * 01 65 gives 0x65 & 0x1F = 5. The loop bounds leave room for the type byte, so a start
         * code at the very end is not counted. Null or empty packets return false.
         */
        private static boolean hasVcl(okio.ByteString b) {
            if (b == null) return false;
            int n = b.size();
            for (int i = 0; i + 4 < n; i++) {
                if (u8(b, i) == 0x00 && u8(b, i + 1) == 0x00 && u8(b, i + 2) == 0x00 && u8(b, i + 3) == 0x01) {
                    int type = u8(b, i + 4) & 0x1F;
                    if (type == 1 || type == 5) return true;
                }
                if (i + 3 < n && u8(b, i) == 0x00 && u8(b, i + 1) == 0x00 && u8(b, i + 2) == 0x01) {
                    int type = u8(b, i + 3) & 0x1F;
                    if (type == 1 || type == 5) return true;
                }
            }
            return false;
        }
        /**
         * Same scan as hasVcl, matching types 7 and 8: the SPS and PPS parameter sets that
         * decoding needs.
         */
        private static boolean hasCsd(okio.ByteString b) {
            if (b == null) return false;
            int n = b.size();
            for (int i = 0; i + 4 < n; i++) {
                if (u8(b, i) == 0x00 && u8(b, i + 1) == 0x00 && u8(b, i + 2) == 0x00 && u8(b, i + 3) == 0x01) {
                    int h = u8(b, i + 4) & 0x1F;
                    if (h == 7 || h == 8) return true;
                }
                if (i + 3 < n && u8(b, i) == 0x00 && u8(b, i + 1) == 0x00 && u8(b, i + 2) == 0x01) {
                    int h = u8(b, i + 3) & 0x1F;
                    if (h == 7 || h == 8) return true;
                }
            }
            return false;
        }
        /**
         * Same scan, matching only type 5, an IDR slice from which decoding can restart.
         */
        private static boolean hasIdr(okio.ByteString b) {
            if (b == null) return false;
            int n = b.size();
            for (int i = 0; i + 4 < n; i++) {
                if (u8(b, i) == 0x00 && u8(b, i + 1) == 0x00 && u8(b, i + 2) == 0x00 && u8(b, i + 3) == 0x01) {
                    int h = u8(b, i + 4) & 0x1F;
                    if (h == 5) return true;
                }
                if (i + 3 < n && u8(b, i) == 0x00 && u8(b, i + 1) == 0x00 && u8(b, i + 2) == 0x01) {
                    int h = u8(b, i + 3) & 0x1F;
                    if (h == 5) return true;
                }
            }
            return false;
        }

        /**
         * Example: 1280x720 gives 921600, below the 1 MiB floor, so the limit is 1048576 bytes;
         * 1920x1080 gives 2073600. Priority 0 is the realtime level, and the operating rate asks
         * for 60 frames per second. Low latency is set only on Android 11 and later.
         */
        private MediaFormat buildDecoderFormat(String mime) {
            MediaFormat fmt = MediaFormat.createVideoFormat(mime, width, height);
            fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(width * height, 1024 * 1024));
            try { fmt.setInteger("priority", 0); } catch (Throwable ignored) {}
            try { fmt.setFloat("operating-rate", 60.0f); } catch (Throwable ignored) {}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try { fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1); } catch (Throwable ignored) {}
            }
            return fmt;
        }

        /**
         * Looks for the platform's software AVC decoders, whose names start with "omx.google." or
         * "c2.android.". It skips the decoder that just failed and any name without "avc" or
         * containing "v4l2". It returns the first match that lists the MIME type, or null when
         * none match or the lookup fails.
         */
        private String findSoftwareDecoderName(String mime, String preferredName) {
            try {
                MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
                MediaCodecInfo[] infos = list.getCodecInfos();
                for (MediaCodecInfo info : infos) {
                    if (info.isEncoder()) continue;
                    String name = info.getName();
                    if (preferredName != null && preferredName.equalsIgnoreCase(name)) continue;
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (!(lower.startsWith("omx.google.") || lower.startsWith("c2.android."))) continue;
                    if (!lower.contains("avc") || lower.contains("v4l2")) continue;
                    String[] types = info.getSupportedTypes();
                    for (String type : types) {
                        if (type.equalsIgnoreCase(mime)) return name;
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "Software decoder lookup failed", e);
            }
            return null;
        }

        /**
         * A null name asks for the default decoder for the type. If configure or start fails, the
         * codec is released before the error is rethrown, so a failed attempt holds no codec.
         */
        private MediaCodec createConfiguredDecoder(String mime, String codecName) throws Exception {
            MediaCodec dec = codecName == null
                    ? MediaCodec.createDecoderByType(mime)
                    : MediaCodec.createByCodecName(codecName);
            try {
                dec.configure(buildDecoderFormat(mime), surface, null, 0);
                dec.start();
                return dec;
            } catch (Throwable t) {
                try { dec.release(); } catch (Throwable ignored) {}
                throw t;
            }
        }

        /**
         * Walks at most 8 levels of causes. Any IllegalArgumentException, or a message mentioning
         * the surface, a native window, "invalid argument" or "err -22", counts as a surface race.
         */
        private static boolean isLikelySurfaceLifecycleRace(Throwable t) {
            Throwable c = t;
            for (int depth = 0; c != null && depth < 8; depth++) {
                if (c instanceof IllegalArgumentException) return true;
                String message = c.getMessage();
                if (message != null) {
                    String lower = message.toLowerCase(Locale.ROOT);
                    if (lower.contains("nativewindow") || lower.contains("surface")
                            || lower.contains("invalid argument") || lower.contains("err -22")) {
                        return true;
                    }
                }
                c = c.getCause();
            }
            return false;
        }

        /**
         * Clears the fields first, so after a failed init the loop's not-ready branch retries. A
         * probe codec is created and released only to learn the default decoder's name, which is
         * then created by name. Failure path: the first two surface-like failures (counts 0 and 1)
         * return without a fallback and are retried after 350 and 700 ms. From the third on, or
         * for any other error, a software decoder other than the failed one is tried.
         */
        private boolean initCodec() {
            isDecoderConfigured = false;
            decoder = null;
            if (!running.get() || surface == null || !surface.isValid()) return false;
            String selectedName = null;
            try {
                MediaCodec probe = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                try { selectedName = probe.getName(); } finally { probe.release(); }
                MediaCodec codec = createConfiguredDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, selectedName);
                selectedName = codec.getName();
                decoder = codec;
                isDecoderConfigured = true;
                return true;
            } catch (Throwable primary) {
                Log.w(TAG, "Default AVC decoder configure failed: " + selectedName
                        + " attempt=" + (codecInitFailureCount + 1), primary);
                // A failure that looks like a transient Surface lifecycle race is retried on the
                // same surface first; the software fallback is only tried after repeated failures.
                if (isLikelySurfaceLifecycleRace(primary) && codecInitFailureCount < 2) {
                    Log.w(TAG, "Transient Surface lifecycle race; defer decoder fallback port=" + wsPort);
                    return false;
                }
                String fallbackName = findSoftwareDecoderName(
                        MediaFormat.MIMETYPE_VIDEO_AVC,
                        selectedName);
                if (fallbackName != null && running.get() && surface.isValid()) {
                    try {
                        MediaCodec codec = createConfiguredDecoder(
                                MediaFormat.MIMETYPE_VIDEO_AVC,
                                fallbackName);
                        decoder = codec;
                        isDecoderConfigured = true;
                        Log.w(TAG, "Using software AVC fallback: " + fallbackName
                                + " " + width + "x" + height);
                        return true;
                    } catch (Throwable fallback) {
                        Log.e(TAG, "Software AVC fallback failed: " + fallbackName, fallback);
                    }
                }
                // 스레드는 유지하고, 재시도 루프가 다음에 같은 Surface로 다시 구성한다.
                Log.e(TAG,
                        "Decoder init failed; keep thread alive and retry automatically attempt="
                                + (codecInitFailureCount + 1)
                                + " port=" + wsPort);
                return false;
            }
        }

        /**
         * Synchronized on the thread object. The fields are cleared before stop and release so the
         * loop's ready check fails at once, and errors from either call are ignored. Called from
         * run's finally, resetCodecHard and abandonBeforeStart.
         */
        private synchronized void releaseCodec() {
            MediaCodec dec = decoder;
            decoder = null;
            isDecoderConfigured = false;
            if (dec == null) return;
            try { dec.stop(); } catch (Throwable ignored) {}
            try { dec.release(); } catch (Throwable ignored) {}
        }

        // 선생님 미러 탭에서만 일정 시간 뒤 재접속을 예약한다. 그룹 공유 탭에는 걸지 않는다.
        private void scheduleTeacherMirrorReconnect(String reason) {
            // Group share never schedules this delayed retry.
            if (groupShareMode || !running.get()) return;
            if (!wsRetryScheduled.compareAndSet(false, true)) return;
            Thread retry = new Thread(() -> {
                try {
                    // 3350 ms exceeds the 3000 ms mirror reconnect cooldown, so a reconnect
                    // recorded at scheduling time no longer blocks this one.
                    Thread.sleep(3350L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Cleared before reconnecting, so a connect failure inside reconnectWebSocket
                    // can schedule the next retry.
                    wsRetryScheduled.set(false);
                }
                if (running.get()) {
                    try {
                        reconnectWebSocket(reason);
                    } catch (Throwable t) {
                        Log.w(TAG, "scheduled mirror reconnect failed", t);
                        scheduleTeacherMirrorReconnect(reason);
                    }
                }
            }, "MirrorWsRetry");
            retry.setDaemon(true);
            retry.start();
        }

        /**
         * Synchronized on the thread object; returns at once when the thread is stopped or a
         * socket already exists. An unusable target stops the thread for good by clearing running,
         * and the run loop then exits.
         */
        private synchronized void connectWebSocket() {
            if (!running.get()) return;
            if (ws != null) return;

            String host = stripUrlDecorations(rawHost);
            if (host == null || host.isEmpty() || wsPort <= 0) {
                Log.e(TAG, "WS invalid target host=" + rawHost + ", port=" + wsPort);
                uiState("연결 대상 오류", false);
                running.set(false);
                return;
            }

            String url;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            try {
                // A scoped IPv6 literal is resolved once here, and the URL uses WS_FAKE_HOST. The
                // custom Dns answers that name with the resolved address; other names go to the
                // system resolver, which yields an empty list on error.
                if (needsCustomDns(host)) {
                    InetAddress addr = InetAddress.getByName(host);
                    builder.dns(new Dns() {
                        @NotNull
                        @Override
                        public List<InetAddress> lookup(@NotNull String hostname) {
                            if (WS_FAKE_HOST.equalsIgnoreCase(hostname)) return Collections.singletonList(addr);
                            try {
                                return Dns.SYSTEM.lookup(hostname);
                            } catch (Exception ignored) {
                                return Collections.emptyList();
                            }
                        }
                    });
                    url = "ws://" + WS_FAKE_HOST + ":" + wsPort + "/";
                } else {
                    if (isIpv6Literal(host)) {
                        // Unscoped IPv6 literals go in brackets.
                        url = "ws://[" + host + "]:" + wsPort + "/";
                    } else {
                        url = "ws://" + host + ":" + wsPort + "/";
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "WS target build failed host=" + host + ", port=" + wsPort, e);
                uiState("연결 주소 생성 실패", false);
                running.set(false);
                return;
            }

            try {
                // A new client is built for each connection; reconnectWebSocket and
                // closeNetworkNow shut the previous one down.
                client = builder.build();
                Request req = new Request.Builder().url(url).build();

                // Callbacks run on OkHttp threads. Each first checks running and that the socket
                // is still the current ws, so events from a replaced or cancelled socket are
                // ignored.
                ws = client.newWebSocket(req, new WebSocketListener() {
                    @Override
                    public void onOpen(@NotNull WebSocket webSocket, @NotNull Response response) {
                        // A new socket starts clean: timers reset, the queue is emptied, input is
                        // gated on a keyframe and the group failure counters reset. Three failures
                        // must therefore happen without a successful open in between to stop a
                        // group thread.
                        if (!running.get() || webSocket != ws) return;
                        long now = SystemClock.uptimeMillis();
                        lastPacketTime = now;
                        lastOpenTimeMs = now;
                        lastOutputTimeMs = 0L;
                        lastInputQueuedTimeMs = 0L;
                        decodePendingSinceMs = 0L;
                        waitingForRecoveryIdr = true;
                        packetQueue.clear();
                        groupNoDataStartMs = 0L;
                        groupNoDataReconnectCount = 0;
                        consecutiveWsFailureCount = 0;
                        uiState("연결됨, 키프레임 대기중…", false);
                        if (groupShareMode) {
                            Log.i(TAG, "Group direct zero-copy ByteString queue enabled");
                        }
                        // 로컬 중계(127.0.0.1/localhost)에는 GSV1|streamId로 스트림을 지정한다.
                        if (groupShareMode && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host))
                                && !groupStreamId.isEmpty()) {
                            // A local relay receives the stream id as a binary GSV1 message before
                            // the RESYNC; other hosts get only the RESYNC.
                            try { webSocket.send(ByteString.encodeUtf8("GSV1|" + groupStreamId)); } catch (Throwable ignored) {}
                        }
                        requestHostResync("open");
                    }

                    @Override
                    public void onMessage(@NotNull WebSocket webSocket, @NotNull String text) {
                        if (!running.get() || webSocket != ws) return;
                        // Text messages also refresh the silence timer, so cursor updates alone
                        // keep the no-data checks from firing.
                        lastPacketTime = android.os.SystemClock.uptimeMillis();
                        handleTextMessage(text);
                    }

                    @Override
                    public void onMessage(@NotNull WebSocket webSocket, @NotNull okio.ByteString bytes) {
                        if (!running.get() || webSocket != ws) return;
                        // Binary packets refresh the timer and end a group silent period before
                        // being queued.
                        lastPacketTime = android.os.SystemClock.uptimeMillis();
                        groupNoDataStartMs = 0L;
                        // 복사하지 않고 ByteString을 그대로 큐에 넣는다.
                        enqueueIncomingPacket(bytes);
                    }

                    @Override
                    public void onFailure(@NotNull WebSocket webSocket, @NotNull Throwable t, @Nullable Response response) {
                        if (!running.get() || webSocket != ws) return;
                        Log.e(TAG, "WS Fail" + (groupShareMode ? " groupShare port=" + wsPort + " failCount=" + (consecutiveWsFailureCount + 1) : ""), t);
                        uiState(groupShareMode ? "모둠 화면 재연결 대기중…" : "연결 재시도중…", false);
                        long now = android.os.SystemClock.uptimeMillis();
                        if (groupShareMode) {
                            // 연속 실패가 3회에 이르면 재접속을 멈춘다.
                            consecutiveWsFailureCount++;
                            // Example: three failures in a row, with no onOpen in between, end the
                            // group thread; the latch is released when run exits.
                            if (consecutiveWsFailureCount >= 3) {
                                Log.e(TAG, "Group share WS failed repeatedly, stop dead relay reconnect port=" + wsPort + " failCount=" + consecutiveWsFailureCount);
                                uiState("모둠 화면 연결이 끊겼습니다", false);
                                running.set(false);
                                return;
                            }
                            if (lastPacketTime <= 0L) lastPacketTime = now;
                            // A group reconnect from here needs 15 s since the last one; otherwise
                            // recovery is left to the no-data ladder.
                            if ((now - lastReconnectTimeMs) > DEAD_NET_MS) reconnectWebSocket("모둠 화면 재연결중…");
                        } else {
                            // Mirror failures jump straight to the socket-reconnect stage, so
                            // later stalls keep repeating reconnects.
                            renderRecoveryStage = Math.max(renderRecoveryStage, 2);
                            lastRecoveryActionMs = now;
                            reconnectWebSocket("미러링 연결 복구중…");
                        }
                    }

                    @Override
                    public void onClosed(@NotNull WebSocket webSocket, int code, @NotNull String reason) {
                        if (!running.get() || webSocket != ws) return;
                        Log.w(TAG, "WS closed code=" + code + " reason=" + reason);
                        // Only mirror mode reconnects after a clean close.
                        if (!groupShareMode) {
                            long now = android.os.SystemClock.uptimeMillis();
                            renderRecoveryStage = Math.max(renderRecoveryStage, 2);
                            lastRecoveryActionMs = now;
                            reconnectWebSocket("미러링 자동 재연결중…");
                        }
                        // 그룹 공유 탭은 close 시 재연결하지 않는다.
                    }
                });

            } catch (Throwable e) {
                Log.e(TAG, "WS open failed", e);
                // If building the client or socket throws, group mode stops the thread. Mirror
                // mode clears the half-built client and retries after about 3.35 s.
                if (groupShareMode) {
                    uiState("모둠 화면 연결 실패", false);
                    running.set(false);
                } else {
                    uiState("연결 실패 - 재연결 시도중…", false);
                    ws = null;
                    try {
                        if (client != null) client.dispatcher().cancelAll();
                    } catch (Throwable ignored) {}
                    try {
                        if (client != null) client.connectionPool().evictAll();
                    } catch (Throwable ignored) {}
                    client = null;
                    scheduleTeacherMirrorReconnect("연결 실패 - 재연결 시도중…");
                }
            }
        }
    }

    /**
     * Draws only the remote cursor, as an arrow over the video. It holds the last values from
     * updateCursor and repaints when invalidated.
     */
    static class CursorOverlayView extends View {
        private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cursorPath = new Path();
        private boolean visible;
        private float cursorX;
        private float cursorY;
        private int sourceWidth = 1280;
        private int sourceHeight = 720;

        public CursorOverlayView(Context context) {
            super(context);
            cursorPaint.setStyle(Paint.Style.FILL);
            cursorPaint.setColor(0xFFFFFFFF);
            setWillNotDraw(false);
        }

        public void updateCursor(boolean show, float nx, float ny, int sourceWidth, int sourceHeight) {
            visible = show;
            cursorX = nx;
            cursorY = ny;
            // Non-positive source sizes keep the previous values, so the cursor can be hidden or
            // moved without losing its scale.
            if (sourceWidth > 0) this.sourceWidth = sourceWidth;
            if (sourceHeight > 0) this.sourceHeight = sourceHeight;
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);
            if (!visible || getWidth() <= 0 || getHeight() <= 0
                    || sourceWidth <= 0 || sourceHeight <= 0) {
                return;
            }
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            // 원본 좌표를 화면 비율을 유지한 채 뷰 중앙에 맞춰 변환한다.
            float scale = Math.min(viewWidth / (float) sourceWidth, viewHeight / (float) sourceHeight);
            // Fits the source inside the view, keeping its aspect ratio, and centres it. Example:
            // a 1920x1200 view and a 1280x720 source give scale min(1.5, 1.667) = 1.5, content
            // 1920x1080 and offsetY 60. A cursor at (640, 360) then lands at (960, 600), and size
            // is max(18, 33) = 33.
            float contentWidth = (float) sourceWidth * scale;
            float contentHeight = (float) sourceHeight * scale;
            float offsetX = (viewWidth - contentWidth) * 0.5f;
            float offsetY = (viewHeight - contentHeight) * 0.5f;
            float x = offsetX + (cursorX * scale);
            float y = offsetY + (cursorY * scale);
            float size = Math.max(18f, scale * 22f);

            // Tip-aligned arrow cursor.
            cursorPath.reset();
            // The tip of the arrow sits exactly on the cursor point, and the rest of the shape
            // extends down and to the right, in units of size.
            cursorPath.moveTo(x, y);
            cursorPath.lineTo(x, y + size * 1.28f);
            cursorPath.lineTo(x + size * 0.33f, y + size * 0.96f);
            cursorPath.lineTo(x + size * 0.58f, y + size * 1.55f);
            cursorPath.lineTo(x + size * 0.82f, y + size * 1.45f);
            cursorPath.lineTo(x + size * 0.55f, y + size * 0.86f);
            cursorPath.lineTo(x + size * 1.02f, y + size * 0.86f);
            cursorPath.close();

            cursorPaint.setStyle(Paint.Style.FILL);
            cursorPaint.setColor(0xFFFFFFFF);
            canvas.drawPath(cursorPath, cursorPaint);
            // A dark outline drawn over the white fill keeps the arrow visible on both light and
            // dark content. Its width is at least 2 px; for size 33 it is 2.97.
            cursorPaint.setStyle(Paint.Style.STROKE);
            cursorPaint.setStrokeWidth(Math.max(2f, size * 0.09f));
            cursorPaint.setColor(0xFF111111);
            canvas.drawPath(cursorPath, cursorPaint);
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, density 1.5 gives dp(10) = 15 and dp(1) =
     * 2.
     */
    private int dp(int dp) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (dp * d + 0.5f);
    }
}
