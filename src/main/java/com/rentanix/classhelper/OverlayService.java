package com.rentanix.classhelper;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class OverlayService extends Service {
    private AudioManager audioManager;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private static final long TIMER_INTERVAL = 10000;
    private static final long MainActivity_CHECK_INTERVAL = 10000; // 10초
    public static final String ACTION_FOLDER_UPDATE = App.ACTION_FOLDER_UPDATE_LEGACY;
    public static final String ACTION_MAXIMIZE_WEBVIEW = "com.rentanix.classhelper.MAXIMIZE_WEBVIEW";
    public static String pdfPath;
    public static String youtubePath;
    public static String exePath;
    public static String realyoutubePath;
    private static final String TAG_CAP = "CaptureTrace";
    public static boolean FileExplorerOverlayShowing = false;
    public static boolean fileViewys;
    private Runnable stopServiceRunnable;

    public static final String APP_MONITOR_SERVICE_STOPPED = "com.rentanix.classhelper.APP_MONITOR_SERVICE_STOPPED";
    private static WeakReference<MainActivity> mainActivityRef;

    private View overlayView;
    private WindowManager windowManager;
    private static final String TAG = "NewOverlayService";
    private static final int FOREGROUND_NOTIFICATION_ID = 1101;
    private boolean isExpanded = false; // 확대 상태 추적
    private static final int DELAY_TIME_MS = 5000; // 5초 지연
    private float lastTouchX, lastTouchY;
    private static final long CLICK_TIME_INTERVAL = 1000; // 클릭 시간 간격(ms)
    private long lastClickTime = 0;
    private XmlProcessor xmlProcessor = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private PermissionRequest currentPermissionRequest;
    private Uri cameraPhotoUri;
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1001;
    private static final int MAX_ATTEMPTS = 10; // 최대 시도 횟수
    private static final int CHECK_INTERVAL = 3000; // 3초 간격으로 확인
    private int fileCheckAttempts = 0; // 시도 횟수 추적

    private static final int FILECHOOSER_RESULTCODE = 1;
    private static ValueCallback<Uri[]> uploadMessage;

    private LinearLayout geckoViewContainer;

    public static String currentUrl = "";
    public static String url;


    private Toolbar otoolbar_webview;
    private Toolbar toolbar_work;
    private static Toolbar toolbar_search;
    private static WebView WebWorkwebView, searchwebView;

    public static OverlayService instance;

    private String  currentCategory = "";         // 현재 선택된 카테고리
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object overlayLock = new Object();
    private volatile boolean isViewAdded = false;   // 오버레이 뷰 추가 여부

    private WebView webView;
    private DocumentFile draggedFile; // 이동할 파일을 저장하는 전역 변수


    private View lineDownloads, lineMyDocuments, lineLatestFiles, lineImages;

    private RecyclerView categoryFileListRecyclerView; // 카테고리별 파일 목록
    private RecyclerView receivedFileListRecyclerView; // 받은 파일 목록
    private RecyclerView sendFileListRecyclerView;     // 보낼 파일 목록

    private FileAdapter categoryFileAdapter; // 카테고리별 파일 어댑터
    private FileAdapter receivedFileAdapter; // 받은 파일 어댑터
    private FileAdapter sendFileAdapter;     // 보낼 파일 어댑터

    private ImageView deleteReceivedFilesButton, deleteSendFilesButton;

    private TextView folderPermissionHint;

    private WebViewWork webViewWork;
    private Dialog webviewWorkDialog;

    private WebViewWork webViewView;

    private Dialog searchDialog; // Field to track the search dialog

    private AlertDialog activeFilenameDialog = null;

    private View alertDialogView; // Field to track the alertDialogView overlay view
    private View copyDialogView; // Field to track the copy/move dialog overlay view
    private View deleteDialogView;
    private View deleteAllDialogView;
    private int originalDragHandleColor; // 원래 드래그 핸들 색상
    private int originalDragVHandleColor; // 원래 드래그 핸들 색상
    public View getOverlayRootView() {
        return overlayView;
    }

    public void setDraggedFile(DocumentFile file) {
        this.draggedFile = file;
    }

    public static void requestShowFileExplorerOverlay(Context context) {
        if (instance != null) {
            instance.showFileExplorerOverlay();
            Log.d(TAG, "showFileExplorerOverlay called via existing instance.");
        } else {
            // 서비스가 아직 실행되지 않았으면 Intent로 시작 요청
            Intent serviceIntent = new Intent(context, OverlayService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.w(TAG, "Service instance not found, attempting to start service.");
        }
    }

    public static void setMainActivity(MainActivity activity) {
        if (mainActivityRef != null && mainActivityRef.get() == activity) return;
        mainActivityRef = new WeakReference<>(activity);
    }

    public static boolean isMainActivitySet(MainActivity activity) {
        return mainActivityRef != null && mainActivityRef.get() == activity;
    }

    public static OverlayService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("오버레이서비스시작","오버레이서비스시작");
        isRunning = true;
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        startForeground(FOREGROUND_NOTIFICATION_ID, new Notification.Builder(this, TAG).setSmallIcon(R.drawable.btn_placeholder).setContentTitle(getString(R.string.app_name)).build());
        checkFileExists();
        ensureCapWorkerStarted();
    }

    private void checkFileExists() {
        File file = new File(this.getFilesDir(), "cloudplatform.xml");


        if (!file.exists()) {
            try {
                fileCheckAttempts++;
                Log.e("수업내용체크","fileCheckAttempts :"+fileCheckAttempts);
                if (fileCheckAttempts >= MAX_ATTEMPTS) {
                    // 10번 시도 후 에러 메시지 표시
                    pdfPath = null;
                    youtubePath = null;
                    exePath = null;
                    App.swt("수업내용이 없습니다(오류1). 수업종료후 다시 수업내용을 전송해주세요");
                    removeOverlayView();
                    stopSelf();

                    return;
                } else {
                    // 3초 후 다시 확인
                    handler.postDelayed(this::checkFileExists, CHECK_INTERVAL);
                    return;
                }

            } catch (Exception e) {
                Log.e("오버레이서비스 파일체크관련오류","오류2",e);
                return;
            }
        } else {
            // 파일이 존재하는 경우 이전 로직 실행
            xmlProcessor = new XmlProcessor(file);
            // 교안, 유튜브, 인터넷 값 확인
            pdfPath = XmlProcessor.get교재파일();
            youtubePath = XmlProcessor.getHtml파일();
            exePath = XmlProcessor.get인터넷파일();
            // 메인 화면의 수업창 버튼(TGF.btntostartWork)이 같은 수업을 다시 열 수 있게 한다
            MainActivity.pdfPath = pdfPath;
            MainActivity.youtubePath = youtubePath;
            MainActivity.exePath = exePath;
        }


        // 벡터 리소스 호환성 설정
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        overlayView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                .inflate(R.layout.new_overlay_layout, null);

        mainHandler.post(() -> {
            try {
                if (overlayView != null && windowManager != null) {

                    if(App.DB.CHROMEBOOK == 1){
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                PixelFormat.TRANSLUCENT
                        );
                        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        windowManager.addView(overlayView, layoutParams);
                    } else {
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                                PixelFormat.TRANSLUCENT
                        );
                        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        windowManager.addView(overlayView, layoutParams);
                    }
                    isViewAdded = true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });

        try {
            // 오버레이 뷰가 초기화된 후 리스너 추가
            if (overlayView != null) {
                // 오버레이 뷰가 윈도우에 부착되었을 때 리스너 추가
                overlayView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        Log.d("오버레이 생성됨",  "checkFileExists" );
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        Log.d("오버레이 사라짐", "checkFileExists");
                    }
                });

                FrameLayout webViewContainer = overlayView.findViewById(R.id.new_webViewContainer);
                if (webViewContainer != null) {
                    webViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                private int lastHeight = -1;

                                @Override
                                public void onGlobalLayout() {
                                    if (overlayView != null) {
                                        // 전체 디스플레이의 보이는 프레임 가져오기
                                        Rect r = new Rect();
                                        overlayView.getWindowVisibleDisplayFrame(r);

                                        int screenHeight = overlayView.getRootView().getHeight();
                                        int keypadHeight = screenHeight - r.bottom;

                                        int newHeight = (keypadHeight > screenHeight * 0.08) ? r.bottom : -1;

                                        if (newHeight != lastHeight) {
                                            lastHeight = newHeight;

                                            // LayoutParams 업데이트
                                            ViewGroup.LayoutParams params = webViewContainer.getLayoutParams();
                                            if (params != null) {
                                                params.height = newHeight;
                                                webViewContainer.setLayoutParams(params);
                                            }
                                        }
                                    }
                                }
                            });
                } else {
                    Log.e("newOverlayService", "❌ webViewContainer is null - GLL not attached");
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        otoolbar_webview = overlayView.findViewById(R.id.new_otoolbar_webview);
        removeToolbar(otoolbar_webview);

        overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 권한 결과 수신
            IntentFilter filter = new IntentFilter("com.rentanix.classhelper.FILE_RESULT");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(permissionResultReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(permissionResultReceiver, filter);
            }


            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("hide_overlay");
            intentFilter.addAction("show_overlay");
            intentFilter.addAction("open_file_chooser");
            intentFilter.addAction("file_chooser_result");
            intentFilter.addAction("com.rentanix.classhelper.PERMISSION_RESULT_CAMERA_AUDIO");
            intentFilter.addAction("com.rentanix.classhelper.PERMISSION_RESULT");
            intentFilter.addAction(OverlayService.ACTION_FOLDER_UPDATE);
            intentFilter.addAction(OverlayService.ACTION_MAXIMIZE_WEBVIEW);
            intentFilter.addAction(OverlayService.APP_MONITOR_SERVICE_STOPPED);



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 이상
                registerReceiver(overlayReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Android 13 미만
                registerReceiver(overlayReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }

            allviewsetting();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 오버레이 서비스 내에서 사용할 콜백 인터페이스(람다 대체용)
    private interface UiSupplier<T> { T get(); }

    /** 사각형 폭/높이 기준 재사용 Bitmap 1장 */
    private static Bitmap acquireBitmap(int w, int h) {
        long k = keyOf(w, h);
        Bitmap b = BITMAP_POOL.remove(k);
        if (b == null || b.isRecycled()) {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        return b;
    }

    /** 풀 반환(유효한 ARGB_8888만 보관, 아니면 즉시 recycle) */
    private static void releaseBitmap(Bitmap b) {
        if (b == null || b.isRecycled()) return;
        Bitmap.Config cfg = b.getConfig();
        if (cfg != Bitmap.Config.ARGB_8888) {
            b.recycle();
            return;
        }
        long k = keyOf(b.getWidth(), b.getHeight());
        if (!BITMAP_POOL.containsKey(k)) BITMAP_POOL.put(k, b);
        else b.recycle();
    }

    /* 최소 캡처 간격 33ms */
    private static final long MIN_GAP_MS = 33;
    private static final boolean NO_UPSCALE = true;       // 작은 원본은 절대 확대 금지

    private Handler capHandler;
    private HandlerThread capThread;

    /* 크로스‑스레드 접근 항목 */
    private final AtomicBoolean capturing  = new AtomicBoolean(false);
    private volatile byte[] lastJpegCache;
    private long lastCapTs = 0;

    /* 최근 요청된 출력 해상도 기억 */
    private volatile int prevFw = -1, prevFh = -1;

    private static boolean isChromebook() {
        String device  = Build.DEVICE  != null ? Build.DEVICE.toLowerCase()  : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT.toLowerCase() : "";
        String mfg     = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        return device.contains("arc")
                || product.contains("cheets")
                || mfg.equalsIgnoreCase("Google");
    }

    static final ThreadLocal<ByteArrayOutputStream> TL_BAOS =
            ThreadLocal.withInitial(() -> new ByteArrayOutputStream(64 * 1024));

    private static final Map<Long, Bitmap> BITMAP_POOL = new ConcurrentHashMap<>();
    private static final AtomicLong CAP_SEQ = new AtomicLong(1);

    private static final long MIN_GAP_MS_CB  = 1000L;   // 크롬북 최소 캡처 간격(1초)
    private volatile long lastCbDrawTime = -1L;

    // 압축 전용 단일 스레드
    private final ExecutorService encExec = Executors.newSingleThreadExecutor();

    private final Object bmpLock = new Object();
    private Bitmap poolBmp;   // 실제 그려질 단일 비트맵

    private static class CompressJob {
        final Bitmap bmp;
        final int fw, fh;
        final int quality;
        final boolean useWebp;
        CompressJob(Bitmap b, int fw, int fh, int quality, boolean useWebp) {
            this.bmp = b; this.fw = fw; this.fh = fh; this.quality = quality; this.useWebp = useWebp;
        }
    }
    private static final BlockingQueue<CompressJob> CAP_Q =
            new ArrayBlockingQueue<CompressJob>(1); // 최신 1개만
    private static volatile boolean capWorkerStarted = false;
    private Thread capWorkerThread;

    private static long keyOf(int w, int h) { // 재활용 Bitmap 식별용 키
        return ((long) w << 32) ^ (h & 0xffffffffL);
    }

    private Activity tryGetTopActivity() {
        return null;
    }


    private static final int YT_HIT_THRESHOLD = 4;

    private static boolean isYouTubeLike(String title, String url) {
        if (title != null) {
            String t = title.toLowerCase();
            if (t.contains("youtube") || t.contains("youtubekids")) return true;
        }
        if (url != null) {
            String u = url.toLowerCase();
            return u.contains("youtube.com")
                    || u.contains("m.youtube.com")
                    || u.contains("music.youtube.com")
                    || u.contains("youtubekids.com")
                    || u.contains("youtu.be");
        }
        return false;
    }

    // 유튜브 히트(같은 해상도에서 반복된 횟수) 카운터
    private final AtomicInteger ytHitStreak = new AtomicInteger(0);

    // 로고 비트맵과 크기·품질별 로고 JPEG 캐시
    private volatile Bitmap ytLogoBmp; // 1장
    private final Map<String, byte[]> ytLogoJpegCache = new ConcurrentHashMap<>();

    void requestCameraPermission(PermissionRequest request) {
        Intent intent;
        try {
            currentPermissionRequest = request;
            intent = new Intent(this, PermissionRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    void requestPermissions(PermissionRequest request) {
        Intent intent;
        try {
            currentPermissionRequest = request;
            intent = new Intent(this, VideoPermissionRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void handleCameraPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            try {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 권한 허용
                    if (currentPermissionRequest != null) {
                        currentPermissionRequest.grant(currentPermissionRequest.getResources());
                        currentPermissionRequest = null;
                    }
                } else {
                    // 권한 거부
                    if (currentPermissionRequest != null) {
                        currentPermissionRequest.deny();
                        currentPermissionRequest = null;
                    }
                }
                showOverlay();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleCameraAudioPermissionResult(Intent intent) {
        try {
            int requestCode = intent.getIntExtra("requestCode", -1);
            int[] grantResults = intent.getIntArrayExtra("grantResults");

            if (currentPermissionRequest != null && grantResults != null && requestCode == 101) {
                boolean allPermissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                if (allPermissionsGranted) {
                    currentPermissionRequest.grant(currentPermissionRequest.getResources());
                } else {
                    currentPermissionRequest.deny();
                }

                currentPermissionRequest = null;
                showOverlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void removeOverlayView() {
        mainHandler.post(() -> {
            try {
                if (overlayView != null && windowManager != null) {
                    overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    overlayView.setFocusable(false);
                    overlayView.setFocusableInTouchMode(false);
                    try { windowManager.removeView(overlayView); } catch (Exception ignored) {}
                    overlayView = null; isViewAdded = false;
                }
            } catch (Exception e) { Log.e(TAG, "removeOverlayView err", e); }
        });
    }

    // ================== 유틸: 안전한 IME 숨김 + 포커스 정리 ==================
    public static void hideImeAndClearFocus(Context context, View anchor) {
        if (anchor == null) return;
        Runnable task = () -> {
            // 현재 포커스 초기화
            View focused = anchor.findFocus();
            if (focused != null) focused.clearFocus();

            IBinder token = anchor.getWindowToken();
            if (token != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(token, 0);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }

    // ======================== 캡처 압축 스레드 시작 ========================
    private synchronized void ensureCapWorkerStarted() {
        if (capWorkerStarted) return;
        capWorkerStarted = true;

        Thread t = new Thread(() -> {
            while (capWorkerStarted) {
                OverlayService.CompressJob job = null;
                try {
                    job = CAP_Q.take(); // 블로킹
                    if (job == null || job.bmp == null || job.bmp.isRecycled()) continue;

                    // 압축: WEBP_LOSSY 우선, 실패 시 JPEG 폴백
                    ByteArrayOutputStream baos = TL_BAOS.get();
                    baos.reset();

                    boolean ok;
                    if (job.useWebp) {
                        ok = job.bmp.compress(Bitmap.CompressFormat.WEBP_LOSSY, job.quality, baos);
                        if (!ok) {
                            baos.reset();
                            ok = job.bmp.compress(Bitmap.CompressFormat.JPEG, job.quality, baos);
                        }
                    } else {
                        ok = job.bmp.compress(Bitmap.CompressFormat.JPEG, job.quality, baos);
                    }

                    if (ok) {
                        byte[] jpeg = baos.toByteArray();
                        if (jpeg != null) lastJpegCache = jpeg;
                    }
                } catch (InterruptedException ie) {
                    break;
                } catch (Throwable ignore) {
                } finally {
                    // 원본 비트맵 재사용 풀에 반환(있다면)
                    try { if (job != null) releaseBitmap(job.bmp); } catch (Throwable ignore2) {}
                }
            }
        }, "cap-compress-worker");
        t.setDaemon(true);
        capWorkerThread = t;
        t.start();
    }

    // ======================== 캐시만 반환 =========================
    public byte[] getLastCapturedJpeg() {
        byte[] jpg = lastJpegCache;
        if (jpg != null && jpg.length > 0) return jpg;
        return null;
    }

    /** 비율 유지 contain(축소만) → fw×fh에 센터링 */
    private byte[] compositeToExactNoUpscale(Bitmap src, int fw, int fh, int quality, int bgColor) {
        try {
            if (fw <= 0 || fh <= 0 || src == null || src.isRecycled()) return null;
            final int sw = src.getWidth(), sh = src.getHeight();

            // contain 배율(<=1): 축소만 허용. 작은 원본은 절대 확대하지 않음
            final float s  = Math.min((float) fw / sw, (float) fh / sh);
            final float z  = Math.min(1f, s);
            final int   bw = Math.max(1, Math.round(sw * z));
            final int   bh = Math.max(1, Math.round(sh * z));
            final int   dx = (fw - bw) / 2;
            final int   dy = (fh - bh) / 2;

            // fw×fh 캔버스를 배경색으로 채움
            Bitmap tmp = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(tmp);
            cv.drawColor(bgColor);
            cv.drawBitmap(src, null, new Rect(dx, dy, dx + bw, dy + bh), null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024);
            boolean ok = tmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] out = ok ? baos.toByteArray() : null;
            tmp.recycle();
            return out;
        } catch (Throwable t) { return null; }
    }

    private byte[] renderYtLogoFrameJpeg(int fw, int fh, int quality, Resources res) {
        if (fw <= 0 || fh <= 0) return null;

        final String key = fw + "x" + fh + "@" + quality;
        byte[] cached = ytLogoJpegCache.get(key);
        if (cached != null && cached.length > 0) return cached;

        ensureYtLogoLoaded(res);
        if (ytLogoBmp == null) return null;

        Bitmap tmp = null;
        try {
            tmp = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(tmp);
            cv.drawColor(Color.BLACK);

            // 로고 배치 비율
            final float maxWFrac = 0.80f;
            final float maxHFrac = 0.45f;

            float targetW = fw * maxWFrac;
            int targetH = (int) (fh * maxHFrac);

            float s = Math.min(targetW / ytLogoBmp.getWidth(),
                    (float) targetH / ytLogoBmp.getHeight()); // 업스케일 허용
            int dw = Math.max(2, Math.round(ytLogoBmp.getWidth() * s));
            int dh = Math.max(2, Math.round(ytLogoBmp.getHeight() * s));

            int dx = (fw - dw) / 2;
            int dy = (fh - dh) / 2;

            cv.drawBitmap(ytLogoBmp, null, new Rect(dx, dy, dx + dw, dy + dh), null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024);
            boolean ok = tmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] out = ok ? baos.toByteArray() : null;

            if (out != null) ytLogoJpegCache.put(key, out);
            return out;
        } finally {
            if (tmp != null) tmp.recycle();
        }
    }

    // ======================== 캡처 본체(핫패스) ========================
    public byte[] getCapturedImage(int fw, int fh, int quality) {
        try {
            if (capThread == null) {
                capThread = new HandlerThread("cap-thread", Process.THREAD_PRIORITY_DISPLAY);
                capThread.start();
                capHandler = new Handler(capThread.getLooper());
            }

            boolean isCBRequest = App.DB != null && App.DB.CHROMEBOOK == 1;
            boolean chromebook  = isChromebook() || isCBRequest;

            // YouTube 라이크 여부(상단 WebViewWork 공유 상태 기반)
            boolean youTubeRequest = isYouTubeLike(WebViewWork.tabtitleselectd, WebViewWork.currentUrl);

            // 최소 간격은 유튜브는 더 길게(예: 1.5초), 그 외는 크롬북/일반값 유지
            final long MIN_GAP_MS_EFF = youTubeRequest
                    ? (chromebook ? 1500L : 500L)
                    : (chromebook ? MIN_GAP_MS_CB : MIN_GAP_MS);

            long now = SystemClock.uptimeMillis();
            if (now - lastCapTs < MIN_GAP_MS_EFF) {
                byte[] jpg = lastJpegCache;
                return (jpg != null && jpg.length > 0) ? jpg : null;
            }
            lastCapTs = now;

            // 출력 해상도가 바뀌면 히트 카운터 초기화
            boolean resizeRequest = (fw != prevFw) || (fh != prevFh);
            if (resizeRequest) {
                ytHitStreak.set(0);
            }

            // ── 유튜브면 동일 해상도 요청이 4회 '이상' 연속일 때만 로고 송출 ──
            if (youTubeRequest && !resizeRequest) {
                int c = ytHitStreak.incrementAndGet();
                if (c >= 4) {
                    byte[] logo = renderYtLogoFrameJpeg(fw, fh, quality, getResources());
                    if (logo != null) {
                        lastJpegCache = logo;
                        prevFw = fw;  prevFh = fh;
                        return lastJpegCache; // 4회째부터는 로고만
                    }
                    // 로고 실패 시 일반 캡처로 폴백
                }
            } else {
                // 유튜브가 아니거나 리사이즈 요청이면 히트 스트릭 초기화
                ytHitStreak.set(0);
            }

            // === 일반 캡처 경로 ===
            final View root = (overlayView != null) ? overlayView : webView;
            if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
                prevFw = fw; prevFh = fh;
                return lastJpegCache;
            }

            final View captureView = root;

            int fwNow = fw, fhNow = fh;
            int vw = captureView.getWidth(), vh = captureView.getHeight();
            int capW = Math.min(Math.min(fw, vw), fwNow);
            int capH = Math.min(Math.min(fh, vh), fhNow);

            final Bitmap[] outBmp = new Bitmap[1];
            final CountDownLatch drawLatch = new CountDownLatch(1);

            Handler uiH = new Handler(Looper.getMainLooper());
            uiH.postAtFrontOfQueue(() -> {
                try {
                    synchronized (bmpLock) {
                        poolBmp = ensurePooledBitmap(poolBmp, capW, capH);
                        Canvas cv = new Canvas(poolBmp);
                        int safeVw = Math.max(1, captureView.getWidth());
                        int safeVh = Math.max(1, captureView.getHeight());
                        float sNow  = Math.min(1f, Math.min((float) capW / safeVw, (float) capH / safeVh));
                        int drawW   = Math.max(1, Math.round(safeVw * sNow));
                        int drawH   = Math.max(1, Math.round(safeVh * sNow));
                        float dxNow = (capW - drawW) * 0.5f;
                        float dyNow = (capH - drawH) * 0.5f;

                        cv.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
                        cv.save();
                        cv.translate(dxNow, dyNow);
                        cv.scale(sNow, sNow);
                        captureView.draw(cv);
                        cv.restore();

                        App.CaptureTransform tf = new App.CaptureTransform();
                        tf.fw = fw; tf.fh = fh;
                        tf.capW = capW; tf.capH = capH;
                        tf.targetW = captureView.getWidth(); tf.targetH = captureView.getHeight();
                        tf.s = sNow; tf.dx = dxNow; tf.dy = dyNow;
                        tf.offX = (fw - capW) / 2; tf.offY = (fh - capH) / 2;
                        tf.ts = SystemClock.elapsedRealtime();
                        App.lastTf = tf;

                        outBmp[0] = poolBmp.copy(Bitmap.Config.ARGB_8888, false);
                    }
                } catch (Throwable ignore) {
                } finally {
                    drawLatch.countDown();
                }
            });

            final long GUARD_MS = 150;
            if (!drawLatch.await(GUARD_MS, TimeUnit.MILLISECONDS)) {
                prevFw = fw; prevFh = fh;
                return lastJpegCache;
            }

            Bitmap src = outBmp[0];
            if (src == null) { prevFw = fw; prevFh = fh; return lastJpegCache; }

            if (!ConnService.overlayPermissionYS) {
                src = addOverlayText(src, "권한설정필요");
            }

            Bitmap finalSrc = src;
            int quality2 = quality;

            CountDownLatch encodeLatch = new CountDownLatch(1);
            encExec.execute(() -> {
                try {
                    byte[] result = compositeToExactNoUpscale(finalSrc, fw, fh, quality2, Color.BLACK);

                    // 유튜브 화면이면 캡처 대신 로고 프레임 사용
                    if (youTubeRequest) {
                        byte[] logo = renderYtLogoFrameJpeg(fw, fh, quality2, getResources());
                        if (logo != null) result = logo;
                    }

                    if (result != null) lastJpegCache = result;
                } finally {
                    encodeLatch.countDown();
                }
            });
            if (lastJpegCache == null) {
                encodeLatch.await(120, TimeUnit.MILLISECONDS);
            }

            prevFw = fw; prevFh = fh;
            return lastJpegCache;
        } catch (Throwable t) {
            prevFw = fw; prevFh = fh;
            return lastJpegCache;
        }
    }

    private void ensureYtLogoLoaded(Resources res) {
        if (ytLogoBmp != null && !ytLogoBmp.isRecycled()) return;
        ytLogoBmp = BitmapFactory.decodeResource(res, R.drawable.youtubelogo02);
    }

    /** 비율 유지 contain 배치 → 정확한 크기(W,H)에 센터링해서 JPEG 리턴 */
    private byte[] bitmapToExactSizeJpeg(Bitmap src, int TW, int TH, int quality, int bgColor) {
        try {
            if (TW <= 0 || TH <= 0 || src == null || src.isRecycled()) return null;

            int sw = src.getWidth(), sh = src.getHeight();
            float s = Math.min((float) TW / sw, (float) TH / sh); // contain 배율
            int dw = Math.max(2, Math.round(sw * s));
            int dh = Math.max(2, Math.round(sh * s));
            int dx = (TW - dw) / 2, dy = (TH - dh) / 2;

            Bitmap canvasBmp = Bitmap.createBitmap(TW, TH, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(canvasBmp);
            cv.drawColor(bgColor);
            cv.drawBitmap(src, null, new Rect(dx, dy, dx + dw, dy + dh), null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024);
            boolean ok = canvasBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] out = ok ? baos.toByteArray() : null;
            canvasBmp.recycle();
            return out;
        } catch (Throwable t) { return null; }
    }

    /** 비트맵 사본 중앙에 빨간 굵은 글씨를 얹어 반환 */
    private Bitmap addOverlayText(Bitmap bitmap, String text) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTextSize(Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.3f);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float x = (bitmap.getWidth() - bounds.width()) / 2f;
        float y = (bitmap.getHeight() + bounds.height()) / 2f;

        canvas.drawText(text, x, y, paint);
        return result;
    }

    /** 배경이 없거나 알파가 255면 불투명으로 간주 */
    private static boolean isOpaqueBackground(View v) {
        if (v == null) return true;
        Drawable bg = v.getBackground();
        return bg == null || bg.getAlpha() >= 255;
    }

    /** 트리를 순회하며 모든 WebView를 SW 레이어로 전환, 원래 레이어를 기록(복구용) */
    private static void switchWebViewsToSoftware(View v, List<ViewLayerBackup> out) {
        if (v instanceof WebView) {
            WebView wv = (WebView) v;
            int cur = wv.getLayerType();
            out.add(new ViewLayerBackup(wv, cur));
            if (cur != View.LAYER_TYPE_SOFTWARE) {
                try {
                    wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    wv.invalidate();
                } catch (Throwable ignored) {}
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                switchWebViewsToSoftware(g.getChildAt(i), out);
            }
        }
    }

    /** 기록해 둔 원래 레이어 복구 */
    private static void restoreLayers(List<ViewLayerBackup> backups) {
        for (int i = 0; i < backups.size(); i++) {
            ViewLayerBackup b = backups.get(i);
            try {
                if (b.layer != b.view.getLayerType()) {
                    b.view.setLayerType(b.layer, null);
                }
            } catch (Throwable ignored) {}
        }
    }

    private static class ViewLayerBackup {
        final View view; final int layer;
        ViewLayerBackup(View v, int l) { this.view = v; this.layer = l; }
    }

    private static Bitmap ensurePooledBitmap(Bitmap cur, int w, int h) {
        if (cur != null && !cur.isRecycled() && cur.getWidth() == w && cur.getHeight() == h) return cur;
        if (cur != null) cur.recycle();
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** UI 스레드에서 가장 빠른 순서로 동기 실행 후 결과 반환 (최대 timeoutMs 대기) */
    private <T> T runOnUiThreadSync(UiSupplier<T> supplier, long timeoutMs) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return supplier.get();
        }
        final AtomicReference<T> ref = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
            try { ref.set(supplier.get()); } finally { latch.countDown(); }
        });
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        return ref.get();
    }

    /** 어태치 + 유효 사이즈가 될 때까지 최대 timeoutMs 대기 */
    private boolean waitUntilReady(View v, long timeoutMs) {
        if (v == null) return false;
        if (v.isAttachedToWindow() && v.getWidth() > 0 && v.getHeight() > 0) return true;

        final CountDownLatch latch = new CountDownLatch(1);
        final ViewTreeObserver vto = v.getViewTreeObserver();
        ViewTreeObserver.OnPreDrawListener l = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (v.isAttachedToWindow() && v.getWidth() > 0 && v.getHeight() > 0 && vto.isAlive()) {
                    vto.removeOnPreDrawListener(this);
                    latch.countDown();
                }
                return true;
            }
        };
        if (vto.isAlive()) vto.addOnPreDrawListener(l);
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        if (vto.isAlive()) { try { vto.removeOnPreDrawListener(l); } catch (Throwable ignored) {} }
        return (v.isAttachedToWindow() && v.getWidth() > 0 && v.getHeight() > 0);
    }


    private void removeToolbar(Toolbar toolbar) {
        try {
            ViewGroup parent = (ViewGroup) toolbar.getParent();
            if (parent != null) {
                parent.removeView(toolbar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void addToolbar(ViewGroup parent, Toolbar toolbar) {
        try {
            if (toolbar.getParent() == null) {
                parent.addView(toolbar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void allviewsetting() {
        try {
            if (isViewAdded) return;

            isViewAdded = true;

            View chatButton = overlayView.findViewById(R.id.new_chatButton);
            View fileButton = overlayView.findViewById(R.id.new_fileButton);
            View closeButton = overlayView.findViewById(R.id.new_closeButton);
            chatButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);

            // TimerHandler 및 Runnable 초기화
            timerHandler = new Handler(Looper.getMainLooper());
            timerRunnable = () -> {
                if (AppMonitorService.Intellockys) {
                    chatButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    fileButton.setVisibility(View.INVISIBLE);
                    if(MainActivity.file_view_ys){
                        fileButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    chatButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                    if(!MainActivity.file_view_ys){
                        fileButton.setVisibility(View.INVISIBLE);
                    }else{
                        fileButton.setVisibility(View.VISIBLE);
                    }

                }

                // 다시 Runnable 예약
                timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
            };

            // 첫 실행
            timerHandler.post(timerRunnable);
            if(!MainActivity.file_view_ys){
                fileButton.setVisibility(View.INVISIBLE);
            }

            chatButton.setOnTouchListener(chatListener);
            fileButton.setOnTouchListener(fileListener);


            if (chatButton != null) {
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideOverlay();
                    }
                });
            }

            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideOverlay();
                    }
                });
            }

            if (fileButton != null) {
                fileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long currentTime = SystemClock.uptimeMillis();
                        if (currentTime - lastClickTime < CLICK_TIME_INTERVAL) {
                            return;
                        }
                        showFileExplorerOverlay();
                        lastClickTime = currentTime;
                    }
                });
            }

            addViewsWithDelay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void clearContainers() {
        if (overlayView == null) return;

        try {
            int[] ids = {
                    R.id.new_webViewContainer
            };
            for (int id : ids) {
                View root = overlayView.findViewById(id);
                if (root instanceof ViewGroup) {
                    ((ViewGroup) root).removeAllViews();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addViewsWithDelay() {
        try {

            FrameLayout webViewContainer = (FrameLayout) overlayView.findViewById(R.id.new_webViewContainer);
            View pagerHost = createTabPagerHost();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {

                addViewToContainer(webViewContainer, pagerHost);
                TGF.overlayShowing = true;
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OverlayPagerAdapter pagerAdapter;
    private TabLayout overlayTabLayout;

    // 수업 파일이 지정한 탭(교재, 영상, 수업도구)을 탭 + ViewPager로 구성
    private View createTabPagerHost() {
        List<String> titles = new ArrayList<>();
        if (pdfPath != null) titles.add("교재");
        if (youtubePath != null) titles.add("영상");
        if (exePath != null) titles.add("수업도구");

        Context themed = new ContextThemeWrapper(this, R.style.AppTheme);
        LinearLayout host = new LinearLayout(themed);
        host.setOrientation(LinearLayout.VERTICAL);
        overlayTabLayout = new TabLayout(themed);
        NoScrollViewPager viewPager = new NoScrollViewPager(themed);
        viewPager.setId(View.generateViewId());
        pagerAdapter = new OverlayPagerAdapter(themed, titles.toArray(new String[0]), work -> webViewView = work);
        viewPager.setOffscreenPageLimit(Math.max(1, titles.size()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerAdapter.pauseYouTubeIfNecessary(position);
            }
        });
        overlayTabLayout.setupWithViewPager(viewPager);
        host.addView(overlayTabLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        host.addView(viewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return host;
    }

    // 교재 제목을 누르면 교재가 오버레이 전체를 쓰도록(탭 줄 숨김) 하거나 원래대로 되돌린다.
    public void requestSplitResizeFromTextbookTitle() {
        mainHandler.post(() -> {
            try {
                if (overlayTabLayout == null) return;
                isExpanded = !isExpanded;
                overlayTabLayout.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 교재(PDF) 답안을 선생님께 제출: 전송 대기열에 넣고 전송을 시작한다.
    public boolean submitPdfAnswerFileToTeacher(File pdfFile) {
        try {
            if (HostFileTransferManager.hasActiveTransfer()) {
                Toast.makeText(this, "전송 중인 파일이 있습니다. 완료 후 다시 제출하세요.", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!HostFileTransferManager.resetQueue(this)
                    || !HostFileTransferManager.enqueueFile(this, "SEND", DocumentFile.fromFile(pdfFile))) {
                return false;
            }
            HostFileTransferManager.startQueuedTransfers(this);
            Toast.makeText(this, "선생님께 제출을 시작했습니다.", Toast.LENGTH_SHORT).show();
            if (FileExplorerOverlayShowing && sendFileAdapter != null) loadFilesFromTGF("send");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "submitPdfAnswerFileToTeacher failed", e);
            return false;
        }
    }

    // 활동판 파일 선택기(액티비티)가 보이도록 오버레이 창을 잠시 뗐다가 다시 붙인다.
    public static void detachOverlayWindowForActivityBoardPicker(String reason) {
        OverlayService service = instance;
        if (service == null) return;
        service.mainHandler.post(() -> {
            try {
                if (service.overlayView != null && service.windowManager != null && service.overlayView.isAttachedToWindow()) {
                    service.windowManager.removeView(service.overlayView);
                    Log.i(TAG, "overlay detached for activity board picker reason=" + reason);
                }
            } catch (Exception e) {
                Log.e(TAG, "overlay detach for activity board picker failed reason=" + reason, e);
            }
        });
    }

    public static void restoreOverlayWindowAfterActivityBoardPicker(String reason) {
        OverlayService service = instance;
        if (service == null) return;
        service.mainHandler.post(() -> {
            try {
                if (service.isViewAdded && service.overlayView != null && service.windowManager != null
                        && !service.overlayView.isAttachedToWindow()) {
                    service.windowManager.addView(service.overlayView, service.overlayView.getLayoutParams());
                    Log.i(TAG, "overlay restored after activity board picker reason=" + reason);
                }
            } catch (Exception e) {
                Log.e(TAG, "overlay restore after activity board picker failed reason=" + reason, e);
            }
        });
    }

    private void addViewToContainer(FrameLayout container, View view) {
        if (view != null && container.getChildCount() == 0) {
            container.addView(view);
        }
    }

    private void osetupToolbar(Toolbar toolbar, String openbytitle, WebView webView) {
        if (toolbar == null) return;

        try {
            if (openbytitle.contains("영상")) {
                toolbar.inflateMenu(R.menu.youtube_menu);
                toolbar.setTitle(openbytitle);
                toolbar.setTitleTextColor(Color.BLACK);

                MenuItem maximizeItem = toolbar.getMenu().findItem(R.id.menu_maximize);
                MenuItem minimizeItem = toolbar.getMenu().findItem(R.id.menu_minimize);
                boolean condition = pdfPath == null && exePath == null;
                if (condition) {
                    maximizeItem.setVisible(false);
                    minimizeItem.setVisible(false);
                } else {
                    maximizeItem.setVisible(true);
                    minimizeItem.setVisible(false);
                }

            } else if (openbytitle.contains("교재")) {
                toolbar.inflateMenu(R.menu.pdf_search_menu);
                toolbar.setTitle(openbytitle);
                toolbar.setTitleTextColor(Color.BLACK);

                MenuItem maximizeItem = toolbar.getMenu().findItem(R.id.menu_maximize);
                MenuItem minimizeItem = toolbar.getMenu().findItem(R.id.menu_minimize);

                boolean condition = youtubePath == null && exePath == null;
                if (condition) {
                    maximizeItem.setVisible(false);
                    minimizeItem.setVisible(false);
                } else {
                    maximizeItem.setVisible(true);
                    minimizeItem.setVisible(false);
                }
            } else if (openbytitle.contains("수업")) {
                toolbar.inflateMenu(R.menu.webview_menu);
                toolbar.setTitle(openbytitle);
                toolbar.setTitleTextColor(Color.BLACK);

                MenuItem maximizeItem = toolbar.getMenu().findItem(R.id.menu_maximize);
                MenuItem minimizeItem = toolbar.getMenu().findItem(R.id.menu_minimize);

                boolean condition = youtubePath == null && pdfPath == null;
                if (condition) {
                    maximizeItem.setVisible(false);
                    minimizeItem.setVisible(false);
                } else {
                    maximizeItem.setVisible(true);
                    minimizeItem.setVisible(false);
                }
            }

            toolbar.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_back) {
                    if (webView != null) {
                        webView.goBack();
                    }
                    return true;
                } else if (itemId == R.id.menu_forward) {
                    if (webView != null) {
                        webView.goForward();
                    }
                    return true;
                } else if (itemId == R.id.menu_refresh) {
                    if (webView != null) {
                        webView.reload();
                    }
                    return true;
                } else if (itemId == R.id.menu_home) {
                    if (webView != null) {

                        if (openbytitle.contains("영상")) {
                            webView.loadUrl(GeckoYoutube.baseUrl + GeckoYoutube.htmlContent);
                        } else if (openbytitle.contains("교재")) {
                            webView.loadUrl(GeckoPdf.pdfPath);
                        } else if (openbytitle.contains("수업")) {
                            webView.loadUrl(WebViewWork.wurl);
                        }
                    }
                    return true;
                } else if (itemId == R.id.menu_maximize || itemId == R.id.menu_minimize) {
                    toggleToolbarIcons(openbytitle);
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private WebView createWebView(Context context) {
        try {
            WebView webView = new WebView(context);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());

            webView.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    webView.requestFocus(View.FOCUS_DOWN);
                }
            });

            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    event.getActionMasked();
                    return false; // 기본 동작 유지
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (view == null) return false; // WebView가 null일 경우 처리
                    try {
                        // YouTube 링크는 로드하지 않음
                        return url.contains("youtube");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            return webView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }




    private void toggleToolbarIcons(String openbytitle) {
        try {
            MenuItem maximizeItem = null;
            MenuItem minimizeItem = null;

             if (openbytitle.contains("수업")) {
                otoolbar_webview.setVisibility(View.VISIBLE);
                maximizeItem = otoolbar_webview.getMenu().findItem(R.id.menu_maximize);
                minimizeItem = otoolbar_webview.getMenu().findItem(R.id.menu_minimize);

            }
            AccessController.getContext();
            Intent minimizeIntent = new Intent();
            if (isExpanded) {
                isExpanded = false;
                maximizeItem.setVisible(true);
                minimizeItem.setVisible(false);
                if(pdfPath!=null || youtubePath!=null || exePath!=null)
                    if(pdfPath==null && youtubePath==null && exePath!=null) {
                        WebViewWork.isExpanded = true;
                        maximizeWebView();
                    }
            } else {
                isExpanded = true;
                maximizeItem.setVisible(false);
                minimizeItem.setVisible(true);
                if (openbytitle.contains("수업"))
                    maximizeWebView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void handleFileChooserResult(Intent data) {
        try {
            int requestCode = data.getIntExtra("requestCode", -1);
            int resultCode = data.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            Intent fileData = data.getParcelableExtra("data");

            if (requestCode == FILECHOOSER_RESULTCODE && uploadMessage != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    if (fileData != null) {
                        String dataString = fileData.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    } else if (cameraPhotoUri != null) {
                        results = new Uri[]{cameraPhotoUri};
                    }
                }
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFileExplorerOverlay() {
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return;

            mainHandler.post(() -> {
                try {
                    // 이미 띄워진 상태면 지워서 새로 만든다(일관성 보장)
                    if (FileExplorerOverlayShowing) {
                        try {
                            if (FileoverlayView != null) {
                                try { windowManager.removeView(FileoverlayView); } catch (Exception ignored) {}
                                FileoverlayView = null;
                            }
                        } finally {
                            FileExplorerOverlayShowing = false;
                        }
                    }

                    FileExplorerOverlayShowing = true;


                    FileoverlayView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                            .inflate(R.layout.fragment_file_explorer, null);

                    int width  = (int)(getResources().getDisplayMetrics().widthPixels  * 0.80f);
                    int height = (int)(getResources().getDisplayMetrics().heightPixels * 0.90f);

                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            width, height,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT
                    );
                    params.gravity = Gravity.CENTER;

                    windowManager.addView(FileoverlayView, params);

                    // 드래그
                    FileoverlayView.findViewById(R.id.titleBar).setOnTouchListener(new View.OnTouchListener() {
                        private int initialX, initialY;
                        private float initialTouchX, initialTouchY;
                        @Override public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    initialX = params.x; initialY = params.y;
                                    initialTouchX = event.getRawX(); initialTouchY = event.getRawY();
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    windowManager.updateViewLayout(FileoverlayView, params);
                                    return true;
                            }
                            return false;
                        }
                    });

                    // 닫기 버튼
                    FileoverlayView.findViewById(R.id.closeButton).setOnClickListener(v -> {
                        try {
                            if (FileoverlayView != null) windowManager.removeView(FileoverlayView);
                        } catch (Exception ignored) {
                        } finally {
                            FileoverlayView = null;
                            FileExplorerOverlayShowing = false;
                            TGF.showbutton();
                        }
                    });

                    setupFileExplorerView(FileoverlayView);

                } catch (Throwable t) {
                    t.printStackTrace();
                    // 실패 시 완전 롤백
                    FileExplorerOverlayShowing = false;
                    FileoverlayView = null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void ensureFolderExists(String folderPath) {
        try {
            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // SAF 권한 다시 획득
    private void ensureSharedFolderAccess() {
        try {
            AppMonitorService.tempInternetEnableCounter = 5;
            hideOverlay();

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            intent.putExtra("android.provider.extra.SHOW_ADVANCED", true);

            Intent proxyIntent = new Intent(getApplicationContext(), SAFPermissionProxyActivity.class);
            proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(proxyIntent);

            // 일정 시간 후 메인 액티비티로 복귀
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    TGF.bringMainActivityToFront();
                    showOverlay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 10_000);

            Toast.makeText(getApplicationContext(), "AI 스마트 클래스의 공유 폴더를 선택해 주세요.", Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "이 기기에서는 SAF 기능이 지원되지 않습니다.", Toast.LENGTH_LONG).show();
            fallbackToFileAccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fallbackToFileAccess() {
        Uri fallbackUri = Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        App.saveSharedFolderUri(this, fallbackUri);
        Toast.makeText(this, "기본 사진 폴더로 설정되었습니다.", Toast.LENGTH_SHORT).show();
    }

    private void setupFileExplorerView(View fileExplorerView) {
        try {

            ensureFolderExists(getReceiveFolderPath());
            ensureFolderExists(getSendFolderPath());
            if(App.DB.DATA_DIR != null) ensureFolderExists(buildFolderPath("cloudplatform"));


            // 권한 변경 핸들러
            folderPermissionHint = fileExplorerView.findViewById(R.id.folderPermissionHint);
            folderPermissionHint.setText("공유된 폴더를 변경하려면 여기를 클릭하세요.");
            folderPermissionHint.setOnClickListener(v -> ensureSharedFolderAccess());

            categoryFileListRecyclerView = fileExplorerView.findViewById(R.id.categoryFileList);
            categoryFileListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            categoryFileListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            folderPermissionHint = fileExplorerView.findViewById(R.id.folderPermissionHint);

            ImageView iconMyDocuments= fileExplorerView.findViewById(R.id.iconMyDocuments);

            receivedFileListRecyclerView = fileExplorerView.findViewById(R.id.receivedFileList);
            sendFileListRecyclerView = fileExplorerView.findViewById(R.id.sendFileList);

            ImageView refreshReceivedButton = fileExplorerView.findViewById(R.id.refreshReceivedButton);
            ImageView refreshSendButton = fileExplorerView.findViewById(R.id.refreshSendButton);
            deleteReceivedFilesButton = fileExplorerView.findViewById(R.id.deleteReceivedFilesButton);
            deleteSendFilesButton = fileExplorerView.findViewById(R.id.deleteSendFilesButton);

            categoryFileListRecyclerView.setVerticalScrollBarEnabled(true);
            categoryFileListRecyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            receivedFileListRecyclerView.setVerticalScrollBarEnabled(true);
            receivedFileListRecyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            sendFileListRecyclerView.setVerticalScrollBarEnabled(true);
            sendFileListRecyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // 받은 파일/보낼 파일 리사이클러 뷰 초기화
            receivedFileListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            sendFileListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            // 어댑터 초기화
            receivedFileAdapter = new FileAdapter("receive", this, this);
            sendFileAdapter = new FileAdapter("send", this, this);
            categoryFileAdapter = new FileAdapter("category", this, this); // 카테고리 어댑터 초기화

            // RecyclerView에 어댑터 설정
            receivedFileListRecyclerView.setAdapter(receivedFileAdapter);
            sendFileListRecyclerView.setAdapter(sendFileAdapter);
            categoryFileListRecyclerView.setAdapter(categoryFileAdapter);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.divider); // Custom divider drawable
            dividerItemDecoration.setDrawable(dividerDrawable);

            // Add the custom ItemDecoration to the RecyclerViews
            categoryFileListRecyclerView.addItemDecoration(dividerItemDecoration);
            receivedFileListRecyclerView.addItemDecoration(dividerItemDecoration);
            sendFileListRecyclerView.addItemDecoration(dividerItemDecoration);

            // 새로고침 버튼 리스너
            refreshReceivedButton.setOnClickListener(v -> refreshFiles("receive"));
            refreshSendButton.setOnClickListener(v -> refreshFiles("send"));

            iconMyDocuments.setOnClickListener(v -> {
                loadFilesFromCategory("my_documents", categoryFileAdapter);
                currentCategory = "my_documents";
            });

            deleteReceivedFilesButton.setOnLongClickListener(v -> {
                showDeleteAllDialog("receive");
                return true; // 롱 클릭 이벤트 처리됨
            });

            deleteSendFilesButton.setOnLongClickListener(v -> {
                showDeleteAllDialog("send");
                return true; // 롱 클릭 이벤트 처리됨
            });

            // 파일 목록 불러오기
            loadFilesFromTGF("receive");
            loadFilesFromTGF("send");

            // 카테고리 기본값 설정
            loadFilesFromCategory("latest", categoryFileAdapter);
            currentCategory = "my_documents"; // 기본값 설정

            setupDragAndDrop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 공유 폴더의 파일을 카테고리 목록에 로드
    private void loadFilesFromCategory(String category, FileAdapter categoryFileAdapter) {
        try {
            List<DocumentFile> categoryFiles = null;

            Uri sharedFolderUri = App.getSharedFolderUri(this);
            if (sharedFolderUri != null) categoryFiles = getFilesFromDocumentTree(sharedFolderUri);

            if (categoryFiles != null) {
                categoryFileAdapter.updateFiles(categoryFiles);
            } else {
                Toast.makeText(this, "폴더를 열 수 없습니다. 다시 선택해주세요.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private List<DocumentFile> getFilesFromDocumentTree(Uri treeUri) {
        List<DocumentFile> fileList = new ArrayList<>();
        try {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
            if (documentFile != null && documentFile.isDirectory()) {
                for (DocumentFile file : documentFile.listFiles()) {
                    if (file.isFile()) {
                        fileList.add(file);
                    }
                }

                // 파일을 최근 수정 시간 기준으로 정렬
                fileList.sort((file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }
    // 권한 결과 처리 (저장소 관련 권한만 처리)
    private void handleStoragePermissionResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) ||
                    Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, permissions[i] + " granted.");
                } else {
                    Log.d(TAG, permissions[i] + " denied.");
                }
            }
        }
    }

    // 저장소 권한 확인
    private boolean hasReadWritePermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // 새로고침 기능
    private void refreshFiles(String folderType) {
        try {
            loadFilesFromTGF(folderType);
            RecyclerView targetRecyclerView = folderType.equals("receive") ? receivedFileListRecyclerView : sendFileListRecyclerView;

            targetRecyclerView.post(() -> {
                FileAdapter adapter = folderType.equals("receive") ? receivedFileAdapter : sendFileAdapter;
                int itemCount = adapter.getItemCount();
                if (itemCount > 0) {
                    targetRecyclerView.scrollToPosition(itemCount - 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 특정 폴더의 파일을 불러오기
    private void loadFilesFromTGF(String folderType) {
        try {
            String path = folderType.equals("receive") ? getReceiveFolderPath() : getSendFolderPath();
            FileAdapter adapter = folderType.equals("receive") ? receivedFileAdapter : sendFileAdapter;

            DocumentFile folder = DocumentFile.fromFile(new File(path));

            List<DocumentFile> fileList = new ArrayList<>();
            if (folder != null && folder.isDirectory()) {
                for (DocumentFile file : folder.listFiles()) {
                    if (file.isFile()) {
                        fileList.add(file);
                    }
                }

                // 최신 파일 먼저 정렬
                fileList.sort((file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));

                adapter.updateFiles(fileList);
            } else {
                Toast.makeText(this, "폴더를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 받은 파일 폴더 경로
    private String getReceiveFolderPath() {
        if(TextUtils.isEmpty(App.USERRECVDIR) || App.USERRECVDIR.contains("받은파일") || App.USERRECVDIR.contains("cloudplatform") ) {
            App.USERRECVDIR = "AI 클래스 공유폴더/받은파일";
        }
        return buildFolderPath(App.USERRECVDIR);
    }

    // 보낼 파일 폴더 경로
    private String getSendFolderPath() {
        if(TextUtils.isEmpty(App.USERSENDDIR) || App.USERSENDDIR.contains("보낼파일")) {
            App.USERSENDDIR = "AI 클래스 공유폴더/보낼파일";
        }
        return buildFolderPath(App.USERSENDDIR);
    }

    private String buildFolderPath(String subfolder) {
        try {
            if(App.DB.DATA_DIR == null) return "";
            String dataDir = App.DB.DATA_DIR;

            if (dataDir.startsWith("file://"))dataDir = Uri.parse(dataDir).getPath();
            return new File(dataDir, subfolder).getAbsolutePath();
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    // 드래그 앤 드롭 설정
    private void setupDragAndDrop() {
        try {
            receivedFileListRecyclerView.setOnDragListener((v, event) -> handleDragEvent(v, event, "receive"));
            sendFileListRecyclerView.setOnDragListener((v, event) -> handleDragEvent(v, event, "send"));

            categoryFileListRecyclerView.setOnDragListener((v, event) -> handleDragEvent(v, event, "category")); // 카테고리
            // 삭제 버튼에 드래그 리스너 추가
            deleteReceivedFilesButton.setOnDragListener((v, event) -> handleDeleteDragEvent(v, event));
            deleteSendFilesButton.setOnDragListener((v, event) -> handleDeleteDragEvent(v, event));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 드래그 이벤트 처리
    private boolean handleDragEvent(View v, DragEvent event, String targetFolder) {
        try {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(getResources().getColor(R.color.cloud1));
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundColor(Color.TRANSPARENT); // Reset background color
                    return true;
                case DragEvent.ACTION_DROP:
                    v.setBackgroundColor(Color.TRANSPARENT); // Reset background color

                    if (draggedFile != null) {
                        // 현재 파일의 원래 폴더를 확인
                        String currentFolderType = "";
                        String filePath = draggedFile.getUri().getPath(); // 파일의 URI 경로 가져오기

                        if (filePath != null) {
                            if (filePath.contains(getReceiveFolderPath())) {
                                currentFolderType = "receive";
                            } else if (filePath.contains(getSendFolderPath())) {
                                currentFolderType = "send";
                            } else if (filePath.contains(getCategoryFolderPath("downloads")) || filePath.contains(getCategoryFolderPath("my_documents"))) {
                                currentFolderType = "category";
                            }
                        }

                        // 카테고리로 이동할 경우 Download 또는 My Documents 폴더 아이콘 확인
                        if ("category".equals(targetFolder) && !isDownloadOrDocumentsCategory()) {
                            Toast.makeText(this, "공유중인 폴더아이콘을 선택해 주세요.", Toast.LENGTH_SHORT).show();

                            return true;
                        }

                        // 이동/복사 다이얼로그를 띄우는 조건 확인
                        if (!currentFolderType.equals(targetFolder)) {
                            showMoveOrCopyDialog(targetFolder);
                        } else {
                            return true;
                        }
                    }
                    return true;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showMoveOrCopyDialog(String targetFolder) {
        try {
            View dialogView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme)).inflate(R.layout.dialog_move_copy_overlay, null);
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;

            Button moveButton = dialogView.findViewById(R.id.button_move);
            Button copyButton = dialogView.findViewById(R.id.button_copy);
            Button closeButton = dialogView.findViewById(R.id.button_close);

            moveButton.setOnClickListener(v -> {
                moveOrCopyFile(this, targetFolder, true); // true = 이동
                try {
                    windowManager.removeView(dialogView);
                } catch (Exception ignored) {
                }
            });

            copyButton.setOnClickListener(v -> {
                moveOrCopyFile(this, targetFolder, false); // false = 복사
                try {
                    windowManager.removeView(dialogView);
                } catch (Exception ignored) {
                }
            });

            closeButton.setOnClickListener(v -> {
                try {
                    windowManager.removeView(dialogView);
                } catch (Exception ignored) {
                }
                fileViewys = false;
            });

            mainHandler.post(() -> {
                try {
                    windowManager.addView(dialogView, params); // Add the overlay view
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isDownloadOrDocumentsCategory() {
        return "downloads".equals(currentCategory) || "my_documents".equals(currentCategory);
    }

    private void moveOrCopyFile(Context context, String targetPath, boolean isMove) {
        try {
            DocumentFile targetFolder = null;

            // 타겟 폴더를 설정합니다.
            if ("receive".equals(targetPath)) {
                targetFolder = DocumentFile.fromFile(new File(getReceiveFolderPath()));
            } else if ("send".equals(targetPath)) {
                targetFolder = DocumentFile.fromFile(new File(getSendFolderPath()));
            } else if ("category".equals(targetPath)) {
                Uri sharedFolderUri = App.getSharedFolderUri(this);
                if (sharedFolderUri != null) targetFolder = DocumentFile.fromTreeUri(this, sharedFolderUri);
            }

            // 타겟 폴더가 설정되지 않았거나 존재하지 않으면 예외 처리
            if (targetFolder == null || !targetFolder.exists()) {
                Toast.makeText(this, "대상 폴더를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // 타겟 폴더가 유효한지 다시 확인 후 새 파일을 생성합니다.
            if (targetFolder != null && targetFolder.exists()) {
                DocumentFile newFile = targetFolder.createFile("*/*", getUniqueFileName(targetFolder, draggedFile.getName()));
                if (newFile != null) {
                    try (InputStream inputStream = context.getContentResolver().openInputStream(draggedFile.getUri());
                         OutputStream outputStream = context.getContentResolver().openOutputStream(newFile.getUri())) {
                        if (inputStream != null && outputStream != null) {
                            byte[] buffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                        // 이동 모드일 경우 원본 파일 삭제
                        if (isMove) {
                            draggedFile.delete();
                        }

                        // 작업이 성공적으로 완료되면 Toast 메시지 표시
                        Toast.makeText(context, "파일 " + (isMove ? "이동" : "복사") + " 완료", Toast.LENGTH_SHORT).show();

                        // 목록 갱신: 이동이면 파일이 떠난 목록도 다시 읽는다
                        loadFilesFromTGF("receive");
                        loadFilesFromTGF("send");
                        if ("downloads".equals(currentCategory) || "my_documents".equals(currentCategory)) {
                            loadFilesFromCategory(currentCategory, categoryFileAdapter); // 카테고리 목록 갱신
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "파일 " + (isMove ? "이동" : "복사") + " 실패", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCategoryFolderPath(String category) {
        String folderPath = null;
        switch (category) {
            case "downloads":
                folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                break;
            case "my_documents":
                folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                break;
        }
        return folderPath;
    }

    // 삭제 버튼 드래그 이벤트 처리
    private boolean handleDeleteDragEvent(View v, DragEvent event) {
        try {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(Color.RED); // 전체 버튼 배경색 변경
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundColor(Color.TRANSPARENT); // 배경색 초기화
                    return true;
                case DragEvent.ACTION_DROP:
                    v.setBackgroundColor(Color.TRANSPARENT); // 배경색 초기화

                    if (draggedFile != null) {
                        showDeleteFileConfirmation(); // 드롭한 아이콘에 관계없이 개별 삭제 처리
                    }
                    return true;
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    // 개별 파일 삭제 확인
    private void showDeleteFileConfirmation() {
        try {
            View dialogView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme)).inflate(R.layout.dialog_delete_confirmation, null);
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;

            Button yesButton = dialogView.findViewById(R.id.button_yes);
            Button noButton = dialogView.findViewById(R.id.button_no);

            yesButton.setOnClickListener(v -> {
                if (draggedFile != null && draggedFile.delete()) {
                    Toast.makeText(this, "파일이 삭제되었습니다.", Toast.LENGTH_SHORT).show();
                    loadFilesFromTGF("receive");
                    loadFilesFromTGF("send");
                } else {
                    Toast.makeText(this, "파일 삭제 실패.", Toast.LENGTH_SHORT).show();
                }
                try {
                    windowManager.removeView(dialogView);
                } catch (Exception ignored) {
                }
            });

            noButton.setOnClickListener(v -> {
                try {
                    windowManager.removeView(dialogView);
                } catch (Exception ignored) {
                }
            });

            mainHandler.post(() -> {
                try {
                    windowManager.addView(dialogView, params);
                } catch (Exception e){
                    e.printStackTrace();
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // 동일 파일 이름이 존재하는 경우 새로운 이름을 생성하는 메서드
    private String getUniqueFileName(DocumentFile folder, String fileName) {
        try {
            String nameWithoutExtension = fileName;
            String extension = "";
            int lastDotIndex = fileName.lastIndexOf(".");
            if (lastDotIndex > 0) {
                nameWithoutExtension = fileName.substring(0, lastDotIndex);
                extension = fileName.substring(lastDotIndex);
            }

            int counter = 1;
            while (folder.findFile(fileName) != null) {
                fileName = nameWithoutExtension + "_" + counter + extension;
                counter++;
            }

            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 모든 파일 삭제 확인 창
    private void showDeleteAllDialog(String folderType) {
        try {
            // 확인 창 레이아웃 가져오기
            View dialogView = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme))
                    .inflate(R.layout.dialog_confirm_overlay, null);

            // 제목과 메시지 설정
            TextView titleTextView = dialogView.findViewById(R.id.text_title);
            titleTextView.setText(folderType.equals("receive") ? "받은파일 전체 삭제" : "보낼파일 전체 삭제");

            TextView messageTextView = dialogView.findViewById(R.id.text_message);
            messageTextView.setText("정말로 모든 파일을 삭제하시겠습니까?");

            // 커스텀 다이얼로그 표시
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;

            View btnNo = dialogView.findViewById(R.id.button_no);
            btnNo.setOnClickListener(v -> {
                try { windowManager.removeView(dialogView); } catch (Exception ignored) {}
            });

            View btnYes = dialogView.findViewById(R.id.button_yes);
            btnYes.setOnClickListener(v -> {
                deleteAllFiles(folderType);
                try { windowManager.removeView(dialogView); } catch (Exception ignored) {}
            });

            mainHandler.post(() -> {
                try {
                    windowManager.addView(dialogView, params); // Add the overlay view
                } catch (Exception e){
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 모든 파일 삭제
    private void deleteAllFiles(String folderType) {
        try {
            FileAdapter adapter = folderType.equals("receive") ? receivedFileAdapter : sendFileAdapter;
            List<DocumentFile> files = new ArrayList<>(adapter.getFiles()); // 파일 목록 복사

            for (DocumentFile file : files) {
                file.delete(); // 모든 파일 삭제
            }

            loadFilesFromTGF(folderType); // 삭제 후 목록 갱신
            Toast.makeText(this, folderType.equals("receive") ? "받은파일이 모두 삭제되었습니다." : "보낼파일이 모두 삭제되었습니다.", Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void maximizeWebView() {
        try {
            FrameLayout containerglobal = overlayView.findViewById(R.id.new_webViewContainer);
            if (containerglobal != null) {
                containerglobal.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) containerglobal.getLayoutParams();
                if (containerParams != null) {
                    containerParams.weight = 1.0f; // 전체 화면 확장
                    containerglobal.setLayoutParams(containerParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                String action = intent.getAction();
                if ("hide_overlay".equals(intent.getAction())) {
                    hideOverlay();
                } else if ("show_overlay".equals(intent.getAction())) {
                    showOverlay();
                } else if ("open_file_chooser".equals(intent.getAction())) {
                    openFileChooser();
                } else if ("file_chooser_result".equals(intent.getAction())) {
                    int requestCode = intent.getIntExtra("requestCode", -1);
                    int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
                    Intent data = intent.getParcelableExtra("data");
                    if (webViewView != null) WebViewWork.handleFileChooserResult(requestCode, resultCode, data);

                    // 파일 선택 후 오버레이 표시
                    showOverlay();
                } else if("FILE_SELECTED_ACTION".equals(intent.getAction())){
                    try {
                        webViewView.onFileSelected(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if("FILE_PICKER_CANCELLED".equals(intent.getAction())){
                    webViewView.onFilePickerCancelled();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return START_NOT_STICKY;
            } catch (Exception e) {
                e.printStackTrace();
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    public void hideOverlay() {
        try {
            TGF.overlayShowing = false;
            MainActivity.isMediaProjectionRequestShowing = false;
            if (!isViewAdded || overlayView == null) return;

            mainHandler.post(() -> {
                try {
                    overlayView.setVisibility(View.GONE);
                    if (FileoverlayView != null && windowManager != null) {
                        try { windowManager.removeView(FileoverlayView); } catch (Exception ignored) {}
                        FileExplorerOverlayShowing = false; FileoverlayView = null;
                    }
                    if (!isAppInForeground()) bringMainActivityToFront();
                } catch (Throwable t) { t.printStackTrace(); }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showOverlay() {
        try {
            TGF.overlayShowing = true;
            MainActivity.isMediaProjectionRequestShowing = true;
            if (!isViewAdded || overlayView == null) return;
            try { overlayView.setVisibility(View.VISIBLE); } catch (Exception e) { e.printStackTrace(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFileButtonVisibility(int visibility) {
        try {
            if (overlayView != null) {
                View fileButton = overlayView.findViewById(R.id.new_fileButton);
                if (fileButton != null) {
                    fileButton.setVisibility(visibility);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChatButtonVisibility(int visibility){
        try {
            if (overlayView != null) {
                View chatButton = overlayView.findViewById(R.id.new_chatButton);
                View closeButton = overlayView.findViewById(R.id.new_closeButton);
                if (chatButton != null) {
                    chatButton.setVisibility(visibility);
                    closeButton.setVisibility(visibility);

                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void bringMainActivityToFront() {
        if (App.DB.CHROMEBOOK == 1) return;

        Log.d("메인액티앞으로 - 오버레이서비스", "bringMainActivityToFront");

        Intent intent;
        try {
            intent = new Intent(this, MainActivity.class); // 메인 액티비티 지정
            intent.putExtra("launchBy", "service");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
            // 무시
        }
    }

    private boolean isAppInForeground() {
        boolean isInForeground = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && appProcess.processName.equals(getPackageName())) {
                        isInForeground = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInForeground;
    }

    private void openFileChooser() {
        Intent intent;
        try {
            intent= new Intent(this, FileChooserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } catch (Exception e){
            e.printStackTrace();
            return;
        }
        try {
            startActivity(intent);
        } catch (Exception ignored){
        }
    }

    private static boolean isRunning = false;

    public static boolean isServiceRunning() {
        return isRunning;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        capWorkerStarted = false;
        if (capWorkerThread != null) capWorkerThread.interrupt();
        if (capThread != null) capThread.quitSafely();
        Log.e("오버레이서비스종료시작","오버레이종료시작");

        // --- 0) 핸들러/콜백/수신자 해제
        try { if (handler != null && stopServiceRunnable != null) handler.removeCallbacks(stopServiceRunnable); } catch (Exception e) { e.printStackTrace(); }
        try { if (handler != null) handler.removeCallbacksAndMessages(null); } catch (Exception e) { e.printStackTrace(); }
        try { if (timerHandler != null && timerRunnable != null) timerHandler.removeCallbacks(timerRunnable); } catch (Exception e) { e.printStackTrace(); }
        try { if (timerHandler != null) timerHandler.removeCallbacksAndMessages(null); } catch (Exception e) { e.printStackTrace(); }

        try { if (overlayReceiver != null) unregisterReceiver(overlayReceiver); } catch (IllegalArgumentException e) { e.printStackTrace(); }
        try { if (permissionResultReceiver != null) unregisterReceiver(permissionResultReceiver); } catch (IllegalArgumentException e) { e.printStackTrace(); }

        // --- 1) 오버레이 다이얼로그 뷰 제거
        try { if (alertDialogView != null && windowManager != null) windowManager.removeView(alertDialogView); } catch (Exception ignore) {}
        try { if (copyDialogView != null && windowManager != null) windowManager.removeView(copyDialogView); } catch (Exception ignore) {}
        try { if (deleteDialogView != null && windowManager != null) windowManager.removeView(deleteDialogView); } catch (Exception ignore) {}
        try { if (deleteAllDialogView != null && windowManager != null) windowManager.removeView(deleteAllDialogView); } catch (Exception ignore) {}

        alertDialogView = null; copyDialogView = null; deleteDialogView = null; deleteAllDialogView = null;

        // --- 1-1) 열린 다이얼로그 닫기
        try {
            if (activeFilenameDialog != null) {
                activeFilenameDialog.dismiss();
                activeFilenameDialog = null;
            }
        } catch (Exception ignore) {}
        try {
            if (searchDialog != null && searchDialog.isShowing()) {
                searchDialog.dismiss();
                searchDialog = null;
            }
        } catch (Exception ignore) {}


        // --- 2) 파일탐색기 윈도우 닫기 (IME 포함)
        if (FileExplorerOverlayShowing) {
            if (FileoverlayView != null && windowManager != null) {
                try {
                    FileoverlayView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(FileoverlayView.getWindowToken(), 0);
                        imm.restartInput(FileoverlayView);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                try {
                    windowManager.removeView(FileoverlayView);
                } catch (Exception e) { e.printStackTrace(); }
                FileoverlayView = null;
            }
            FileExplorerOverlayShowing = false;
        }

        // --- 3) WebViewWork 정리
        try {
            if (webViewView != null) {
                // IME 숨김 + 포커스 제거
                hideImeAndClearFocus(getApplicationContext(), webViewView);
                webViewView.prepareForDestroy();

            }
        } catch (Exception e) { e.printStackTrace(); }

        // --- 4) UI 스레드에서 완전 정리(이미 IME 숨김 이후)
        mainHandler.post(() -> {
            try {
                // 4-1) 탭 WebView 정리 후 WebViewWork 파괴
                if (webViewView != null) {
                    try {
                        if (WebViewWork.tabViewList != null) {
                            for (Object tabView : WebViewWork.tabViewList) {
                                if (tabView instanceof WebView) {
                                    WebView wv = (WebView) tabView;
                                    try { wv.stopLoading(); wv.loadUrl("about:blank"); wv.clearHistory(); wv.removeAllViews(); wv.destroy(); } catch (Exception ignored) {}
                                }
                            }
                            WebViewWork.tabViewList.clear();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                    try { webViewView.safelyDestroy(); } catch (Exception e) { e.printStackTrace(); }
                    webViewView = null;
                }

                // 4-2) 컨테이너 정리
                try { clearContainers(); } catch (Exception e) { e.printStackTrace(); }

                // 4-3) WindowManager에서 제거할 최상위 뷰 마무리
                try {
                    if (overlayView != null) {
                        overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        overlayView.clearFocus(); overlayView.setFocusable(false); overlayView.setFocusableInTouchMode(false);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) { imm.restartInput(overlayView); imm.hideSoftInputFromWindow(overlayView.getWindowToken(), 0); }
                    }
                } catch (Exception e) { e.printStackTrace(); }

                try {
                    if (isViewAdded && overlayView != null && windowManager != null) {
                        windowManager.removeView(overlayView);
                    }
                } catch (Exception ignore) { }
                overlayView = null;

                isViewAdded = false;

                // 4-4) WebViewWork가 남아 있고 exePath가 있으면 추가 정리
                if (webViewView != null && exePath != null) {
                    try {
                        if (WebViewWork.tabViewList != null) {
                            for (Object tabView : WebViewWork.tabViewList) {
                                if (tabView instanceof WebView) {
                                    WebView wv = (WebView) tabView;
                                    try { wv.stopLoading(); wv.loadUrl("about:blank"); wv.clearHistory(); wv.removeAllViews(); wv.destroy(); } catch (Exception ignored) {}
                                }
                            }
                            WebViewWork.tabViewList.clear();
                        }
                    } catch (Exception e) { e.printStackTrace(); }

                    try { webViewView.destroyWebView(); } catch (Exception e) { e.printStackTrace(); }
                    webViewView = null;


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        TGF.overlayShowing = false;

        // --- 5) 인스턴스 참조 해제
        mainHandler.postDelayed(() -> {
            try {
                if (instance == OverlayService.this) {
                    instance = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

    }

    View FileoverlayView  = null;

    public BroadcastReceiver overlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case APP_MONITOR_SERVICE_STOPPED:
                        // 일정 시간 후 채팅/닫기 버튼 다시 표시
                        stopServiceRunnable = () -> {
                            View chatButton = overlayView.findViewById(R.id.new_chatButton);
                            View closeButton = overlayView.findViewById(R.id.new_closeButton);
                            chatButton.setVisibility(View.VISIBLE);
                            closeButton.setVisibility(View.VISIBLE);
                        };
                        handler.postDelayed(stopServiceRunnable, DELAY_TIME_MS);
                        break;
                    case "file_chooser_result":
                        handleFileChooserResult(intent);
                        showOverlay();
                        break;
                    case "show_overlay":
                        showOverlay();
                        break;
                    case ACTION_MAXIMIZE_WEBVIEW:
                        maximizeWebView();
                        break;
                    case "open_file_chooser":
                        openFileChooser();
                        break;
                    case "com.rentanix.classhelper.PERMISSION_RESULT_CAMERA_AUDIO":
                        handleCameraAudioPermissionResult(intent);
                        break;
                    case ACTION_FOLDER_UPDATE:
                        currentCategory = "my_documents";
                        loadFilesFromCategory(currentCategory, categoryFileAdapter);
                        break;
                    case "com.rentanix.classhelper.PERMISSION_RESULT":
                        try {
                            int requestCode = intent.getIntExtra("requestCode", -1);
                            int[] grantResults = intent.getIntArrayExtra("grantResults");
                            if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults != null) {
                                handleCameraPermissionResult(requestCode, grantResults);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "hide_overlay":
                        hideOverlay();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver permissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.rentanix.classhelper.FILE_RESULT".equals(intent.getAction())) {
                int requestCode = intent.getIntExtra("requestCode", -1);
                String[] permissions = intent.getStringArrayExtra("permissions");
                int[] grantResults = intent.getIntArrayExtra("grantResults");

                if (requestCode == REQUEST_CODE_STORAGE_PERMISSION && permissions != null && grantResults != null) {
                    handleStoragePermissionResult(permissions, grantResults);
                }
            }
        }
    };

    // 채팅 버튼: 오버레이 영역 안에서 드래그, 거의 움직이지 않았으면 클릭 처리
    private final View.OnTouchListener chatListener = new View.OnTouchListener() {
        private float initialTouchX, initialTouchY;
        private float initialX, initialY;
        private float startX, startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = v.getX();
                        initialY = v.getY();
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startX = v.getX();
                        startY = v.getY();
                        v.setBackgroundResource(R.drawable.rounded_button_pressed);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(startX - v.getX()) < 3f && Math.abs(startY - v.getY()) < 3f) {
                            v.performClick();
                        }
                        v.setBackgroundResource(R.drawable.rounded_button_default);
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float newX = initialX + (event.getRawX() - initialTouchX);
                        float newY = initialY + (event.getRawY() - initialTouchY);
                        if (newX < 0f) newX = 0f;
                        if (newY < 0f) newY = 0f;
                        if (v.getWidth() + newX > overlayView.getWidth()) newX = overlayView.getWidth() - v.getWidth();
                        if (v.getHeight() + newY > overlayView.getHeight()) newY = overlayView.getHeight() - v.getHeight();
                        v.setX(newX);
                        v.setY(newY);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    };

    // 파일 버튼: 오버레이 영역 안에서 드래그, 거의 움직이지 않았으면 클릭 처리
    private final View.OnTouchListener fileListener = new View.OnTouchListener() {
        private float initialTouchX, initialTouchY;
        private float initialX, initialY;
        private float startX, startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = v.getX();
                        initialY = v.getY();
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startX = v.getX();
                        startY = v.getY();
                        v.setBackgroundResource(R.drawable.rounded_button_pressed);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(startX - v.getX()) < 10f && Math.abs(startY - v.getY()) < 10f) {
                            v.performClick();
                        }
                        v.setBackgroundResource(R.drawable.rounded_button_default);
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float newX = initialX + (event.getRawX() - initialTouchX);
                        float newY = initialY + (event.getRawY() - initialTouchY);
                        if (newX < 0f) newX = 0f;
                        if (newY < 0f) newY = 0f;
                        if (v.getWidth() + newX > overlayView.getWidth()) newX = overlayView.getWidth() - v.getWidth();
                        if (v.getHeight() + newY > overlayView.getHeight()) newY = overlayView.getHeight() - v.getHeight();
                        v.setX(newX);
                        v.setY(newY);
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    };
}
