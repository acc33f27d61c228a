package com.rentanix.classhelper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class BleScannerV3 {

    public interface Listener {
        void onReceive(BleInfoV3 info, ScanResult result);
        void onError(String message);
    }

    // =======================================================
    // 1. 상수 및 멤버 변수 (Constants & Members)
    // =======================================================
    public static ConcurrentHashMap<String, Long> recent = new ConcurrentHashMap<>();
    private static final int COMPANY_ID = 0xFFFF;
    private static final long SCAN_STUCK_MS = 10_000;
    private static final boolean VERBOSE_MD_LOG = false;

    private final Context ctx;
    private volatile java.lang.ref.WeakReference<Listener> listenerRef;

    private BluetoothLeScanner scanner;

    private final AtomicBoolean scanning = new AtomicBoolean(false);
    private final AtomicBoolean isStarting = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long scanSessionId = 0;
    private BluetoothLeScanner sessionScanner = null;
    private final AtomicLong lastScanStartTs = new AtomicLong(0);
    private final AtomicLong lastScanBeatTs  = new AtomicLong(0);
    private final AtomicBoolean beatEver = new AtomicBoolean(false);
    private boolean btReceiverRegistered = false;
    private final AtomicBoolean wantAutoResume = new AtomicBoolean(true);

    private final BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(i.getAction())) return;

            final int st = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (st == BluetoothAdapter.STATE_TURNING_OFF || st == BluetoothAdapter.STATE_OFF) {
                Log.d("BLE", "BT OFF → 세션 종료");
                internalStop(false);
                return;
            }
            if (st == BluetoothAdapter.STATE_ON) {
                Log.d("BLE", "BT ON → 필요 시 재시작");
                if (wantAutoResume.get()) {
                    mainHandler.postDelayed(() -> {
                        try { start(); } catch (Throwable ignore) {}
                    }, 300);
                }
            }
        }
    };

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            try {
                final long now = SystemClock.uptimeMillis();
                mainHandler.postDelayed(this, 2500);

                if (!App.isActualScreenOn() || !App.screenOn || App.CONN) {
                    if (isScanning()) forceStopScan("screen-off-or-conn");
                    return;
                }

                if (!isScanning()) {
                    if (hasScanPermissionsQuiet(ctx) && isBluetoothOn(ctx)) start();
                    return;
                }

                long sinceStart = now - lastScanStartTs.get();
                long sinceBeat = now - lastScanBeatTs.get();
                boolean beat = beatEver.get();

                long firstTimeout = isCB() ? 2000L : 7000L;
                if (!beat && sinceStart >= firstTimeout) {
                    forceStopScan("no-first-beat");
                    if (isCB()) kickNoFilterAndRestart(); else restartSafe();
                    return;
                }

                if (beat && sinceBeat >= silentAfterBeatMs()) {
                    forceStopScan("silent-after-beat");
                    if (isCB()) kickNoFilterAndRestart(); else restartSafe();
                    return;
                }

                if (isCB() && sinceStart >= 5000 && isScanning()) {
                    keepAliveHop();
                    lastScanStartTs.set(SystemClock.uptimeMillis());
                }
            } catch (Throwable ignore) {}
        }
    };

    private final ScanCallback callback = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult result) {
            if (App.CONN) return;
            try {
                if (!scanning.get() || result == null) return;
                ScanRecord rec = result.getScanRecord();
                if (rec == null) return;

                lastScanBeatTs.set(SystemClock.uptimeMillis());
                beatEver.set(true);

                SparseArray<byte[]> msd = rec.getManufacturerSpecificData();
                if (msd == null || msd.size() == 0) return;
                byte[] data = msd.get(COMPANY_ID);
                if (data == null || data.length == 0) return;

                String key = buildKey(data);
                long now = SystemClock.elapsedRealtime();
                Long prev = recent.get(key);
                if (prev != null && (now - prev) < windowMs()) return;
                recent.put(key, now);

                if (recent.size() > 1024) {
                    long cutoff = now - windowMs();
                    recent.entrySet().removeIf(e -> e.getValue() < cutoff);
                }

                BleInfoV3 info = parseV3(data);
                Listener l = (listenerRef != null) ? listenerRef.get() : null;
                if (l != null && info != null) l.onReceive(info, result);
            } catch (Throwable ignore) {}
        }

        @Override public void onBatchScanResults(List<ScanResult> results) {
            try {
                if (!scanning.get() || results == null || results.isEmpty()) return;
                lastScanBeatTs.set(SystemClock.uptimeMillis());
                beatEver.set(true);
                for (ScanResult result : results) {
                    if (result == null) continue;
                    ScanRecord rec = result.getScanRecord();
                    if (rec == null) continue;
                    SparseArray<byte[]> msd = rec.getManufacturerSpecificData();
                    if (msd == null || msd.size() == 0) continue;
                    byte[] data = msd.get(COMPANY_ID);
                    if (data == null || data.length == 0) continue;
                    String key = buildKey(data);
                    long now = SystemClock.elapsedRealtime();
                    Long prev = recent.get(key);
                    if (prev != null && (now - prev) < windowMs()) continue;
                    recent.put(key, now);
                    BleInfoV3 info = parseV3(data);
                    Listener l = (listenerRef != null) ? listenerRef.get() : null;
                    if (l == null) return;
                    if (info != null) l.onReceive(info, result);
                }
            } catch (Throwable ignore) {}
        }

        @Override public void onScanFailed(int errorCode) {
            Listener l = (listenerRef != null) ? listenerRef.get() : null;
            if (l != null) l.onError("스캔 실패: " + errorCode);
            scanning.set(false);
            sessionScanner = null;
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED ||
                    errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                mainHandler.postDelayed(() -> {
                    try { restartSafe(); } catch (Throwable ignore) {}
                }, 800);
            }
        }
    };

    private BleScannerV3(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listenerRef = new java.lang.ref.WeakReference<>(listener);
    }

    // =======================================================
    // 2. 하이브리드 지원 유틸리티 (크롬북/폰 분기)
    // =======================================================
    private static boolean isCB() {
        return App.DB != null && App.DB.CHROMEBOOK == 1;
    }

    private long windowMs() {
        return isCB() ? 120L : 1500L;
    }

    private long silentAfterBeatMs() {
        return isCB() ? 4000L : 25000L;
    }

    // =======================================================
    // 3. 생명주기 및 인스턴스 관리 (Lifecycle & Instance)
    // =======================================================
    private static final AtomicReference<BleScannerV3> instanceRef = new AtomicReference<>(null);

    public static BleScannerV3 getInstance(Context ctx, Listener listener) {
        BleScannerV3 existing = instanceRef.get();
        if (existing != null) {
            if (listener != null) existing.setListener(listener);
            return existing;
        }
        BleScannerV3 created = new BleScannerV3(ctx.getApplicationContext(), listener);
        if (instanceRef.compareAndSet(null, created)) {
            created.registerBtReceiver();
            if (listener != null) created.setListener(listener);
            return created;
        } else {
            BleScannerV3 winner = instanceRef.get();
            if (winner != null && listener != null) winner.setListener(listener);
            return winner;
        }
    }

    public static BleScannerV3 getInstance(Context ctx) {
        return getInstance(ctx, null);
    }

    public void setListener(Listener listener) {
        this.listenerRef = new java.lang.ref.WeakReference<>(listener);
    }

    public void release() {
        internalStop(true);
        mainHandler.removeCallbacksAndMessages(null);
        instanceRef.set(null);
    }

    public static void resetInstance() {
        BleScannerV3 cur = instanceRef.get();
        if (cur != null) cur.release();
    }

    // =======================================================
    // 4. 스캔 제어 로직 (Scanning)
    // =======================================================

    public void start() {
        if (!isStarting.compareAndSet(false, true)) return;
        final long t0 = SystemClock.uptimeMillis();
        final String th = Thread.currentThread().getName();


        Consumer<String> d = msg -> Log.d("BLEv3",
                "[start] t+" + (SystemClock.uptimeMillis() - t0) + "ms th=" + th +
                        " session=" + (scanSessionId+1) + " scanning=" + scanning.get() + " | " + msg + (isCB() ? " (CB)" : ""));

        try {
            d.accept("enter");

            if (!App.isActualScreenOn() || !App.screenOn) {
                d.accept("screen OFF → stop() & return");
                stop();
                return;
            }

            long now = SystemClock.uptimeMillis();
            if (!isCB() && scanning.get()) {
                long sinceStart = now - lastScanStartTs.get();
                long sinceBeat = now - lastScanBeatTs.get();

                if (sinceStart <= 2_000) {
                    return;
                }

                if (sinceBeat <= SCAN_STUCK_MS) {
                    return;
                }

                forceStopScan("stuck-detected");
            }

            scanSessionId++;

            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = (bm != null) ? bm.getAdapter() : null;

            if (adapter == null) {
                Listener l = (listenerRef != null) ? listenerRef.get() : null;
                if (l != null) l.onError("블루투스 어댑터 없음");
                return;
            }

            if (!adapter.isEnabled()) {
                if (Build.VERSION.SDK_INT >= 33) {
                    Listener l = (listenerRef != null) ? listenerRef.get() : null;
                    if (l != null) l.onError("블루투스 꺼짐 - 켜주세요");
                    return;
                }
                adapter.enable();
                try { Thread.sleep(2_000L); } catch (InterruptedException ignore) {}
            }

            if (!hasScanPermissions(App.CTX)) {
                Listener l = (listenerRef != null) ? listenerRef.get() : null;
                if (l != null) l.onError("스캔 권한/위치 조건 미충족");
                return;
            }

            try { if (scanner != null) scanner.stopScan(callback); } catch (Exception ignore) {}
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                Listener l = (listenerRef != null) ? listenerRef.get() : null;
                if (l != null) l.onError("BLE 스캐너 null");
                return;
            }

            sessionScanner = scanner;

            ScanSettings.Builder sb = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0);

            sb.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);

            lastScanStartTs.set(SystemClock.uptimeMillis());
            lastScanBeatTs.set(lastScanStartTs.get());
            beatEver.set(false);

            scanner.startScan(null, sb.build(), callback);
            scanning.set(true);

            scheduleWatchdog();

        } catch (Exception e) {
            Listener l = (listenerRef != null) ? listenerRef.get() : null;
            if (l != null) l.onError("스캔 시작 실패: " + e.getMessage());
            scanning.set(false);
            sessionScanner = null;
        } finally {
            isStarting.set(false);
        }
    }

    public void stop() {
        internalStop(false);
    }

    private void internalStop(boolean unregister) {
        try {
            BluetoothLeScanner s = (sessionScanner != null) ? sessionScanner : scanner;
            boolean was = scanning.compareAndSet(true, false);
            if (was && s != null) {
                try { s.stopScan(callback); } catch (Exception ignore) {}
            }
        } finally {
            scanning.set(false);
            recent.clear();
            mainHandler.removeCallbacksAndMessages(null);
            scanSessionId++;
            sessionScanner = null;
            scanner = null;
            if (unregister) unregisterBtReceiver();
        }
    }

    public void restartSafe() {
        stop();
        new Handler(Looper.getMainLooper()).postDelayed(this::start, 400);
    }

    public boolean isScanning() { return scanning.get(); }

    private void forceStopScan(String reason) {
        BluetoothLeScanner s = (sessionScanner != null) ? sessionScanner : scanner;
        if (s != null) {
            try { s.stopScan(callback); } catch (Throwable ignore) {}
        }
        scanning.set(false);
        sessionScanner = null;
    }

    // 중복 제거용 키: 헤더~pw/msg 끝까지의 바이트(형식이 맞지 않으면 전체 바이트)
    private String buildKey(byte[] data) {
        if (data == null) return "null";

        boolean isLegacy = data.length > 0 && data[0] == 67;
        boolean hasEddystone = data.length >= 3 &&
                data[0] == 0x63 && data[1] == 0x6C && data[2] == 0x66;

        if (!isLegacy && !hasEddystone) {
            return Arrays.toString(data);
        }

        int adOffset = isLegacy ? 1 : 3;
        try {
            int off = adOffset;
            if (off >= data.length) return Arrays.toString(data);

            byte flags = data[off++];
            boolean is6 = isLegacy && ((flags & 4) != 0);
            off += is6 ? 8 : 4;
            if (off + 2 > data.length) return Arrays.toString(data);

            int pwLen = data[off] & 0xFF;
            int msgLen = data[off + 1] & 0xFF;
            off += 2;

            int end = off + pwLen + msgLen;
            if (end > data.length) return Arrays.toString(data);

            byte[] sig = new byte[end];
            System.arraycopy(data, 0, sig, 0, end);
            return Arrays.toString(sig);
        } catch (Exception e) {
            return Arrays.toString(data);
        }
    }

    private void scheduleWatchdog() {
        mainHandler.removeCallbacks(watchdog);
        mainHandler.post(watchdog);
    }

    private void keepAliveHop() {
        try {
            BluetoothLeScanner s = (sessionScanner != null) ? sessionScanner : scanner;
            if (s == null) return;

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            s.stopScan(callback);
            s.startScan(null, settings, callback);

            mainHandler.postDelayed(() -> {
                try { s.stopScan(callback); s.startScan(null, settings, callback); } catch (Throwable ignore) {}
            }, 500);
        } catch (Throwable ignore) {}
    }

    private void kickNoFilterAndRestart() {
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = (bm != null) ? bm.getAdapter() : null;
            if (a == null || !a.isEnabled()) { restartSafe(); return; }

            BluetoothLeScanner s = a.getBluetoothLeScanner();
            if (s == null) { restartSafe(); return; }

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            lastScanStartTs.set(SystemClock.uptimeMillis());
            lastScanBeatTs.set(lastScanStartTs.get());
            beatEver.set(false);

            s.startScan(null, settings, callback);
            scanning.set(true);

            mainHandler.postDelayed(() -> {
                try { s.stopScan(callback); } catch (Exception ignore) {}
                scanning.set(false);
                start();
            }, 900);
        } catch (Throwable t) {
            restartSafe();
        }
    }

    // 사용 가능한 네트워크 인터페이스 이름 찾기(실패 시 "wlan0" 반환)
    private static String getActiveNetworkInterfaceName() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if (nis != null) {
                while (nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();
                    if (ni != null && ni.isUp() && !ni.isLoopback()) {
                        String name = ni.getName().toLowerCase();
                        if (name.contains("rmnet") || name.contains("ccmni") ||
                                name.contains("lo")    || name.contains("tun")  ||
                                name.contains("dummy") || name.contains("p2p")  ||
                                name.contains("aware")) continue;
                        return ni.getName();
                    }
                }
            }
        } catch (Exception ignore) {}
        return "wlan0";
    }

    private void registerBtReceiver() {
        if (btReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            ctx.registerReceiver(btStateReceiver, filter);
            btReceiverRegistered = true;
        } catch (Throwable ignore) {}
    }

    private void unregisterBtReceiver() {
        if (!btReceiverRegistered) return;
        try {
            ctx.unregisterReceiver(btStateReceiver);
        } catch (Throwable ignore) {}
        btReceiverRegistered = false;
    }

    // =======================================================
    // 6. 데이터 파싱 및 유틸리티 (Parsing & Utilities)
    // =======================================================

    public static class BleInfoV3 {
        public int version;
        public boolean truncated;
        public String ip;
        public String pw;
        public String msg;
        @Override public String toString() {
            return "v=" + version + ", trunc=" + truncated + ", ip=" + ip + ", pw=" + pw + ", msg=" + msg;
        }
    }

    public static BleInfoV3 parseV3(byte[] data) {
        if (data == null) return null;
        try {
        boolean isEddystone = data.length >= 3 &&
                data[0] == 0x63 && data[1] == 0x6C && data[2] == 0x66;

        boolean isLegacy = data.length >= 1 &&
                data[0] == 67;

        if (!isEddystone && !isLegacy && ((data[0]&0xFF) != 0x03 || data.length < 8)) {
            return null;
        }

        int offset = isEddystone ? 3 : 1;
        int need = offset + 7;
        if (data.length < need) return null;

        byte flags = data[offset++];
        boolean truncated = (flags & 2) != 0;
        boolean is6Byte = isLegacy && ((flags & 4) != 0);

        String ip;
        if (is6Byte) {
            need += 4; // 4바이트 추가 요구
            if (data.length < need) return null;

            // 8바이트 인터페이스 ID로 fe80:: 링크 로컬 주소 구성
            byte[] ipv6 = new byte[16];
            ipv6[0] = (byte) 0xFE;
            ipv6[1] = (byte) 0x80;
            System.arraycopy(data, offset, ipv6, 8, 8);

            String baseIpv6 = InetAddress.getByAddress(ipv6).getHostAddress();

            String iface = getPreferredNetworkInterfaceName(App.CTX);
            if (iface == null || iface.trim().isEmpty()) {
                iface = getActiveNetworkInterfaceName();
            }

            ip = (iface == null || iface.trim().isEmpty())
                    ? baseIpv6
                    : baseIpv6 + "%" + iface.trim();

            offset += 8;
        } else {
            if (data.length < need) return null;
            ip = (data[offset] & 0xFF) + "." +
                    (data[offset + 1] & 0xFF) + "." +
                    (data[offset + 2] & 0xFF) + "." +
                    (data[offset + 3] & 0xFF);
            offset += 4;
        }

        int pwLen = data[offset] & 0xFF;
        int msgLen = data[offset + 1] & 0xFF;
        offset += 2;

        if (offset + pwLen + msgLen > data.length) return null;

        String pw = (pwLen > 0) ? new String(data, offset, pwLen, StandardCharsets.UTF_8) : "";
        offset += pwLen;

        String msg = (msgLen > 0) ? new String(data, offset, msgLen, StandardCharsets.UTF_8) : "";

        BleInfoV3 info = new BleInfoV3();
        info.version = 3;
        info.truncated = truncated;
        info.ip = ip;
        info.pw = pw;
        info.msg = msg;
        return info;
        } catch (Exception e) {
            return null;
        }
    }
    private static String getPreferredNetworkInterfaceName(Context context) {
        try {
            if (context == null) return null;

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                LinkProperties lp = cm.getLinkProperties(activeNetwork);
                if (lp != null) {
                    String ifName = lp.getInterfaceName();
                    if (ifName != null && isUsableInterfaceName(ifName)) {
                        return ifName;
                    }
                }
            }

            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network net : networks) {
                    if (net == null) continue;

                    NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                    if (caps == null) continue;

                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;

                    LinkProperties lp = cm.getLinkProperties(net);
                    if (lp == null) continue;

                    String ifName = lp.getInterfaceName();
                    if (ifName != null && isUsableInterfaceName(ifName)) {
                        return ifName;
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    private static boolean isUsableInterfaceName(String ifName) {
        if (ifName == null) return false;

        String lower = ifName.trim().toLowerCase();
        if (lower.isEmpty()) return false;

        return !(lower.contains("rmnet") ||
                lower.contains("ccmni") ||
                lower.contains("lo") ||
                lower.contains("tun") ||
                lower.contains("dummy") ||
                lower.contains("p2p") ||
                lower.contains("aware"));
    }


    private static boolean isTokL(char c){ return c>='A' && c<='S'; }
    private static boolean isTokV(char c){ return c>='a' && c<='u'; }
    private static final String T_LIST="0123456789:;<=>?@[\\]^_`{|}~"; private static boolean isTokT(char c){ return T_LIST.indexOf(c)>=0; }
    private static int tIndex(char c){ return T_LIST.indexOf(c)+1; }

    // 초성/중성/종성 토큰을 한글 음절로 조합
    public static String decodeTokensToHangul(String s){
        if(s==null || s.isEmpty()) return s; final StringBuilder sb=new StringBuilder(s.length());
        final int L=s.length(); int i=0; while(i<L){ char c=s.charAt(i);
            if(isTokL(c) && i+1<L && isTokV(s.charAt(i+1))){ int l=c-'A'; int v=s.charAt(i+1)-'a'; int t=0; int t0=i+2; if(t0<L && isTokT(s.charAt(t0))){ t=tIndex(s.charAt(t0)); i+=3; } else { i+=2; }
                int hs=0xAC00 + ((l*21+v)*28 + t); sb.append((char)hs); }
            else { sb.append(c); i++; }
        }
        try{ return Normalizer.normalize(sb.toString(), Normalizer.Form.NFC);}catch(Exception ignore){ return sb.toString(); }
    }

    private static final Map<String,String> PHRASE_DEC = new LinkedHashMap<>();
    static {
        PHRASE_DEC.put("!A", "종료요청");
        PHRASE_DEC.put("!B", "학급");
        PHRASE_DEC.put("!C", "학년");
        PHRASE_DEC.put("!D", "반");
        PHRASE_DEC.put("!E", "교실");
        PHRASE_DEC.put("!F", "컴퓨터");
        PHRASE_DEC.put("!G", "스마트");
        PHRASE_DEC.put("!H", "공용함");
        PHRASE_DEC.put("!I", "과학");
        PHRASE_DEC.put("!J", "음악");
        PHRASE_DEC.put("!K", "영어");
        PHRASE_DEC.put("!L", "수학");
        PHRASE_DEC.put("!M", "미술");
        PHRASE_DEC.put("!N", "실습");
    }
    static String decodePhrases(String s){
        if(s==null || s.isEmpty()) return s; StringBuilder sb=new StringBuilder(); int i=0; while(i<s.length()){
            boolean replaced=false;
            for(Map.Entry<String,String> e : PHRASE_DEC.entrySet()){
                String k=e.getKey(); if(i+k.length()<=s.length() && s.startsWith(k,i)){ sb.append(e.getValue()); i+=k.length(); replaced=true; break; }
            }
            if(!replaced){ sb.append(s.charAt(i)); i++; }
        }
        try{return Normalizer.normalize(sb.toString(), Normalizer.Form.NFC);}catch(Exception ignore){return sb.toString();}
    }

    // =======================================================
    // 7. 권한 및 블루투스 유틸리티 (Permissions & Bluetooth Util)
    // =======================================================
    public static boolean hasScanPermissions(Context ctx) {
        boolean onAll;
        if(App.isActualScreenOn() && App.screenOn) onAll=true;
        else return true;
        int ApiVer = Build.VERSION.SDK_INT;
        boolean chrome = App.DB != null && App.DB.CHROMEBOOK == 1;

        // 사용자 이름이 있고 권한 요청 플래그가 꺼져 있으면 권한을 묻지 않음
        if(App.DB != null && App.DB.USR_NAME!=null && !App.DB.USR_NAME.trim().isEmpty() && App.askBluetoothPermission == false){
            onAll=true;
            return onAll;
        }

        boolean fine = (ApiVer < 31) ? (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) : true;
        boolean locEnabled = (chrome || ApiVer >= 31) ? true : isLocationEnabled(ctx);
        boolean btGranted  = (ApiVer >= 31) ? (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) : (ctx.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);


        onAll = (ApiVer < 31 && !chrome) ? (fine && locEnabled && btGranted) : btGranted;
        try {

            if (App.askBluetoothPermissionMessage) {
                if (!btGranted && !fine) {
                    // 둘 다 없으니 한 가지 토스트로 단순화
                    android.widget.Toast.makeText(App.CTX, "설정에서 근처 기기(블루투스)와 위치 권한을 허용해 주세요.", android.widget.Toast.LENGTH_LONG).show();
                } else if (!btGranted) {
                    android.widget.Toast.makeText(App.CTX, "설정에서 근처 기기(블루투스) 권한을 허용해 주세요.", android.widget.Toast.LENGTH_LONG).show();
                } else if (!locEnabled && ApiVer < 31 && !chrome) {
                    // API 31+는 위치서비스가 필수가 아니므로 여기서 경고하지 않음
                    android.widget.Toast.makeText(App.CTX, "설정에서 위치 서비스를 켜 주세요.", android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } catch(Exception err){
        } finally{
            App.askBluetoothPermissionMessage = false;
        }

        return onAll;
    }
    private static boolean isLocationEnabled(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception ignore) { return false; }
    }

    public static boolean canScanQuietly(Context ctx) {
        if (Build.VERSION.SDK_INT >= 31) {
            return hasPerm(ctx, Manifest.permission.BLUETOOTH_SCAN) && isBluetoothOn(ctx);
        } else {
            return hasPerm(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                    && isLocationEnabled(ctx) && isBluetoothOn(ctx)
                    && hasPerm(ctx, Manifest.permission.BLUETOOTH);
        }
    }

    public static boolean hasScanPermissionsQuiet(Context ctx) {
        final int sdk = Build.VERSION.SDK_INT;
        final boolean chrome = App.DB != null && App.DB.CHROMEBOOK == 1;
        if (!isBluetoothOn(ctx)) return false;

        if (sdk >= 31) {
            return hasPerm(ctx, Manifest.permission.BLUETOOTH_SCAN);
        } else {
            boolean legacyPerms =
                    hasPerm(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            hasPerm(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!legacyPerms) return false;
            return chrome || isLocationEnabled(ctx);
        }
    }

    private static boolean hasPerm(Context ctx, String p) {
        return ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBluetoothOn(Context ctx) {
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = (bm != null) ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            return a != null && a.isEnabled();
        } catch (Exception ignore) {
            return false;
        }
    }
}
