/*
 * Shows a movable floating dialog with three file panes: the picked shared document tree, plus a
 * receive folder and a send folder. Each of the two local folders is two-way synced with a
 * fixed-name subfolder of the shared tree whenever it is reloaded. Listing, syncing, copying and
 * deleting run on one background executor, and their results are posted back to the main-thread
 * handler, where per-pane sequence counters drop stale loads. A five-second timer rescans all
 * panes unless a list drag, a window drag or a file job is active. A long-press on a row starts a
 * drag; the dragged file is kept in fields until a drop on another pane offers move or copy.
 */
package com.rentanix.classhelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle order matters here. onCreateView wires the views and starts the first loads. onStart
 * registers the broadcast receivers and EventBus, sizes the window and starts the refresh timer,
 * and onStop undoes those steps. onDestroy stops the executor and drops every message still
 * pending on mainH.
 */
public class ModernFileCenterFragment extends DialogFragment {

    /**
     * This fragment listens for these actions while it is between onStart and onStop.
     * notifyDirUpdated also sends ACTION_FILE_DIR_UPDATED, so this instance receives its own
     * broadcast and reloads that pane a second time. The sequence counter then discards the result
     * of the earlier load.
     */
    public static final String ACTION_FILE_DIR_UPDATED = "com.rentanix.ACTION_FILE_DIR_UPDATED";
    public static final String ACTION_SAF_FOLDER_UPDATED = "com.rentanix.ACTION_SAF_FOLDER_UPDATED";
    public static final String EXTRA_DIR = "dir"; // "send" / "receive"

    /**
     * Identifies a pane. Each adapter, drop target and mirror-folder choice is keyed by it, and
     * openTeacherSendCenter passes its name() on as a plain string.
     */
    private enum Source { SHARED, RECEIVE, SEND }
    private enum SortMode { LATEST, NAME, SIZE }

    private static final String TAG = "ModernFileCenter";

    private static final String MIRROR_SEND_DIR_NAME = "보낼파일";
    private static final String MIRROR_RECV_DIR_NAME = "받은파일";
    /**
     * SharedPreferences file that holds one snapshot string per local pane, under the key returned
     * by syncKey. syncPairInternal compares against this last-synced state to tell an edit from a
     * deletion.
     */
    private static final String SYNC_PREFS = "modern_file_center_sync_state_v1";
    /**
     * Gates only the syncLogD and syncLogW helpers. Plain Log.w calls elsewhere in the class still
     * log.
     */
    private static final boolean SYNC_DEBUG_LOG = false;
    /**
     * Two modification times count as equal when they differ by no more than this, as checked in
     * sameSideMeta. For example, 10000 and 11500 match, but 10000 and 12500 do not.
     */
    private static final long MODIFIED_TOLERANCE_MS = 2000L;
    private static final long AUTO_REFRESH_INTERVAL_MS = 5000L;

    // ===== dialog size state =====
    private int lastDialogW = -1;
    private int lastDialogH = -1;

    private View decorViewForResize = null;
    /**
     * Reapplies sizing only when the decor's width or height actually changed. The work is posted
     * so that it runs after the current layout pass. It passes forceUpdate=false, so the layout
     * change caused by setLayout recomputes the same size and stops there instead of looping.
     */
    private final View.OnLayoutChangeListener resizeListener = (v, l, t, r, b, ol, ot, or, ob) -> {
        int nw = r - l;
        int nh = b - t;
        int ow = or - ol;
        int oh = ob - ot;
        if (nw == ow && nh == oh) return;
        v.post(() -> applyDialogWindowStyleAndSize(false));
    };

    // ===== window position state =====
    private boolean winPosInited = false;
    private int winX = 0; // Left(x)
    private int winY = 0; // Top(y)

    // ===== drag to move window =====
    private float dragDownRawX = 0f, dragDownRawY = 0f;
    private int dragDownWinX = 0, dragDownWinY = 0;
    private boolean isDraggingWindow = false;

    private View emptySend;

    // top
    private ImageButton btnClose;
    private ImageButton btnPickShared;
    private ImageButton btnRefreshShared;
    private ImageButton btnRefreshRecv;
    private ImageButton btnClearRecv;
    private ImageButton btnRefreshSend;
    private ImageButton btnClearSend;

    // search
    private EditText etSearch;
    private ImageButton btnSort;

    private TextView tvSharedSub;
    private TextView tvRecvSub;
    private TextView tvSendSub;

    private RecyclerView rvShared;
    private RecyclerView rvRecv;
    private RecyclerView rvSend;

    private View emptyShared;
    private View emptyRecv;

    private TextView emptySharedTitle;
    private TextView emptySharedDesc;

    private FileListAdapter sharedAdapter;
    private FileListAdapter recvAdapter;
    private FileListAdapter sendAdapter;

    // DnD
    private DocumentFile draggedFile;
    private Source draggedSource;

    // sort/query
    private SortMode sortMode = SortMode.LATEST;
    /**
     * Updated on every keystroke, but the adapters see it only when searchRunnable runs after the
     * debounce. Reloads with keepQuery=false pass an empty query to the adapter without clearing
     * this field or the search box.
     */
    private String query = "";

    private final Handler mainH = new Handler(Looper.getMainLooper());

    // 파일 작업(copy / delete / 목록 로딩)은 백그라운드 단일 스레드에서 실행
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    /**
     * Each reload of a pane increments its counter and keeps the value it got. A result is applied
     * only if the counter still holds that value. For example, two quick reloadRecv calls get 1
     * and 2, and when the first one's result posts, the counter reads 2, so that result is
     * dropped.
     */
    private final AtomicInteger sharedLoadSeq = new AtomicInteger(0);
    private final AtomicInteger recvLoadSeq = new AtomicInteger(0);
    private final AtomicInteger sendLoadSeq = new AtomicInteger(0);
    private final Runnable searchRunnable = () -> applyQueryAndSort();

    /**
     * True from the moment a tick submits a scan until that scan's UI post finishes, the
     * submission fails, or stopAutoRefresh resets it. This keeps ticks from piling extra scans
     * behind slow file work.
     */
    private final AtomicBoolean autoRefreshRunning = new AtomicBoolean(false);
    /**
     * Counts file jobs that runFileWork has submitted and whose main-thread result post has not
     * yet run. While it is above zero, auto refresh neither starts a scan nor applies one.
     */
    private final AtomicInteger activeFileJobCount = new AtomicInteger(0);

    /**
     * Reschedules itself in finally, so a tick that is skipped, returns early or throws still
     * keeps the timer running. Only removeCallbacks in stopAutoRefresh or onDestroy ends the
     * cycle.
     */
    private final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isAdded() || getView() == null) return;

                // 사용자가 파일관리자 창을 드래그하거나 파일 작업을 하는 순간에는 목록 재스캔을 보류합니다.
                if (draggedFile != null || isDraggingWindow || activeFileJobCount.get() > 0) return;

                if (autoRefreshRunning.compareAndSet(false, true)) {
                    refreshAllByAutoAsync();
                }
            } catch (Exception e) {
                Log.w(TAG, "auto refresh tick failed", e);
            } finally {
                mainH.postDelayed(this, AUTO_REFRESH_INTERVAL_MS);
            }
        }
    };

    /**
     * Drives the empty-state text for the shared pane, and decides whether tapping that empty view
     * opens the folder picker.
     */
    private boolean sharedNeedsPermission = false;

    // The document written by the latest copyToShared call; used only on the file executor.
    private DocumentFile lastSharedCopy = null;

    /**
     * The receive and send mirrors live inside the shared tree, so a change of shared folder
     * reloads all three panes, each with the current search kept.
     */
    private final BroadcastReceiver safReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainH.post(() -> {
                reloadShared(true);
                reloadRecv(true);
                reloadSend(true);
            });
        }
    };

    private final BroadcastReceiver dirReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing intent or an extra other than "send" or "receive" reloads both local
            // panes.
            String dir = (intent != null) ? intent.getStringExtra(EXTRA_DIR) : null;
            mainH.post(() -> {
                if ("send".equals(dir)) reloadSend(true);
                else if ("receive".equals(dir)) reloadRecv(true);
                else { reloadRecv(true); reloadSend(true); }
            });
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window background, size and position are set later, in applyDialogWindowStyleAndSize,
        // because the dialog window is needed for that.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FileCenterDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_modern_file_center_base, container, false);

        // header
        View header = v.findViewById(R.id.mfc_header_card);


        btnClose = v.findViewById(R.id.mfc_close);
        btnSort = v.findViewById(R.id.mfc_sort);
        etSearch = v.findViewById(R.id.mfc_search);
        // The header works as the window's drag handle. The touch listener leaves presses that
        // land on the close or sort button to those buttons.
        setupDragToMoveWindow(header);

        // buttons
        btnPickShared = v.findViewById(R.id.mfc_pick_shared);
        btnRefreshShared = v.findViewById(R.id.mfc_refresh_shared);

        btnRefreshRecv = v.findViewById(R.id.mfc_refresh_recv);
        btnClearRecv = v.findViewById(R.id.mfc_clear_recv);

        btnRefreshSend = v.findViewById(R.id.mfc_refresh_send);
        btnClearSend = v.findViewById(R.id.mfc_clear_send);

        // labels
        tvSharedSub = v.findViewById(R.id.mfc_shared_sub);
        tvRecvSub = v.findViewById(R.id.mfc_recv_sub);
        tvSendSub = v.findViewById(R.id.mfc_send_sub);

        // lists
        rvShared = v.findViewById(R.id.mfc_shared_list);
        rvRecv = v.findViewById(R.id.mfc_recv_list);
        rvSend = v.findViewById(R.id.mfc_send_list);

        // empty
        emptyShared = v.findViewById(R.id.mfc_empty_shared);
        emptyRecv = v.findViewById(R.id.mfc_empty_recv);
        emptySend = v.findViewById(R.id.mfc_empty_send);

        emptySharedTitle = v.findViewById(R.id.mfc_empty_shared_title);
        emptySharedDesc = v.findViewById(R.id.mfc_empty_shared_desc);

        // recycler
        rvShared.setLayoutManager(new LinearLayoutManager(getContext()));
        rvRecv.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSend.setLayoutManager(new LinearLayoutManager(getContext()));

        sharedAdapter = new FileListAdapter(Source.SHARED);
        recvAdapter = new FileListAdapter(Source.RECEIVE);
        sendAdapter = new FileListAdapter(Source.SEND);

        rvShared.setAdapter(sharedAdapter);
        rvRecv.setAdapter(recvAdapter);
        rvSend.setAdapter(sendAdapter);

        // DnD setup
        setupDragAndDrop(rvShared, Source.SHARED);
        setupDragAndDrop(rvRecv, Source.RECEIVE);
        setupDragAndDrop(rvSend, Source.SEND);

        setupDragAndDrop(emptyShared, Source.SHARED);
        setupDragAndDrop(emptyRecv, Source.RECEIVE);
        setupDragAndDrop(emptySend, Source.SEND);

        // close
        btnClose.setOnClickListener(x -> dismissAllowingStateLoss());

        // sort
        btnSort.setOnClickListener(x -> showSortDialog());

        // search
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Debounce: each keystroke cancels the pending run and posts a new one 250 ms out.
            // Typing "abc" with gaps shorter than 250 ms therefore filters once, for "abc".
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = (s == null) ? "" : s.toString();
                mainH.removeCallbacks(searchRunnable);
                mainH.postDelayed(searchRunnable, 250);
            }
            @Override public void afterTextChanged(Editable s) {}
        });



        // SAF pick
        btnPickShared.setOnClickListener(x -> triggerSafPick());
        btnRefreshShared.setOnClickListener(x -> reloadShared(true));

        // empty shared: tap -> SAF대화상자
        if (emptyShared != null) {
            emptyShared.setClickable(true);
            emptyShared.setOnClickListener(x -> {
                if (sharedNeedsPermission) triggerSafPick();
            });
        }

        // local refresh/clear
        btnRefreshRecv.setOnClickListener(x -> reloadRecv(true));
        btnRefreshSend.setOnClickListener(x -> reloadSend(true));

        btnClearRecv.setOnClickListener(x -> confirmClear(x, Source.RECEIVE));
        btnClearSend.setOnClickListener(x -> confirmClear(x, Source.SEND));

        // initial load
        reloadShared(false);
        reloadRecv(false);
        reloadSend(false);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter f1 = new IntentFilter(ACTION_SAF_FOLDER_UPDATED);
        IntentFilter f2 = new IntentFilter(ACTION_FILE_DIR_UPDATED);

        try {
            // From API 33 a receiver registered at runtime must state whether it is exported.
            // These receivers are registered as exported, so matching broadcasts sent from outside
            // the app are delivered as well. A failure is logged, and onStop's unregister calls
            // tolerate it.
            if (Build.VERSION.SDK_INT >= 33) {
                requireContext().registerReceiver(safReceiver, f1, Context.RECEIVER_EXPORTED);
                requireContext().registerReceiver(dirReceiver, f2, Context.RECEIVER_EXPORTED);
            } else {
                requireContext().registerReceiver(safReceiver, f1);
                requireContext().registerReceiver(dirReceiver, f2);
            }
        } catch (Exception e) {
            Log.w(TAG, "receiver register failed", e);
        }

        // Registers for CloseFileExplorerEvent. The exception from a second registration of the
        // same subscriber is swallowed.
        try { EventBus.getDefault().register(this); } catch (Exception ignored) {}

        // 창이 다시 열릴 때 모든 목록을 다시 읽습니다.
        mainH.post(() -> {
            if (!isAdded() || getView() == null) return;
            reloadShared(true);
            reloadRecv(true);
            reloadSend(true);
        });

        // Forced sizing re-centres the window only on the first call, through winPosInited. Later
        // calls clamp the saved position to the current screen.
        applyDialogWindowStyleAndSize(true);
        startAutoRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();

        stopAutoRefresh();

        try {
            Dialog d = getDialog();
            if (d != null && d.getWindow() != null) {
                View decor = d.getWindow().getDecorView();
                // The listener is removed only from the decor it was added to. Clearing the field
                // lets the next onStart add it again.
                if (decor != null && decorViewForResize == decor) {
                    decor.removeOnLayoutChangeListener(resizeListener);
                    decorViewForResize = null;
                }
            }
        } catch (Exception ignored) {}

        try { requireContext().unregisterReceiver(safReceiver); } catch (Exception ignored) {}
        try { requireContext().unregisterReceiver(dirReceiver); } catch (Exception ignored) {}
        try { EventBus.getDefault().unregister(this); } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAutoRefresh();
        // shutdownNow interrupts the running job. The interrupt checks in the scan loops and in
        // copyStream then stop it early, and an interrupted copy surfaces as an IOException.
        try { fileExecutor.shutdownNow(); } catch (Exception ignored) {}
        // Drops every message still pending on mainH, including worker result posts and the auto
        // refresh timer.
        try { mainH.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
    }

    private void startAutoRefresh() {
        // Removes the pending tick first, so repeated onStart calls do not stack two timers.
        mainH.removeCallbacks(autoRefreshRunnable);
        mainH.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS);
    }

    private void stopAutoRefresh() {
        mainH.removeCallbacks(autoRefreshRunnable);
        autoRefreshRunning.set(false);
    }

    /**
     * Captures the context, shared URI, query and sort mode on the main thread before handing work
     * to the executor. It then lists the shared root and syncs the receive pair followed by the
     * send pair, all in one job. The results are applied together in a single main-thread post.
     */
    private void refreshAllByAutoAsync() {
        final Context appContext;
        final Uri sharedUri;
        final String searchQuery;
        final SortMode currentSortMode;
        try {
            appContext = requireContext().getApplicationContext();
            sharedUri = App.getValidSharedFolderUri(appContext);
            searchQuery = query;
            currentSortMode = sortMode;
        } catch (Exception e) {
            autoRefreshRunning.set(false);
            return;
        }

        try {
            fileExecutor.execute(() -> {
                List<FileItem> sharedList = Collections.emptyList();
                // The shared pane starts out as needing permission. Only a non-null shared URI
                // clears the flag.
                boolean sharedNeedsPermissionValue = true;
                String sharedSub = "권한 필요: 폴더 선택";

                List<FileItem> recvList;
                String recvSub;
                List<FileItem> sendList;
                String sendSub;

                try {
                    if (sharedUri != null) {
                        sharedNeedsPermissionValue = false;
                        DocumentFile root = DocumentFile.fromTreeUri(appContext, sharedUri);
                        if (root != null && root.isDirectory()) {
                            List<FileItem> tmp = new ArrayList<>();
                            String rootName = TextUtils.isEmpty(root.getName()) ? "공유폴더" : root.getName();
                            DocumentFile[] arr = root.listFiles();
                            if (arr != null) {
                                for (DocumentFile f : arr) {
                                    if (Thread.currentThread().isInterrupted()) return;
                                    if (f == null || !f.isFile()) continue;
                                    tmp.add(FileItem.fromDocumentFile(f, Source.SHARED));
                                }
                            }
                            sharedList = tmp;
                            sharedSub = "저장소: " + rootName + " · " + tmp.size() + "개";
                        }
                    }

                    // syncAndScanPair catches its own failures and falls back to a plain local
                    // listing. The catch below mainly covers a failure while listing the shared
                    // root.
                    SyncResult recvSync = syncAndScanPair(appContext, Source.RECEIVE);
                    recvList = recvSync.files;
                    recvSub = recvSync.subText;

                    SyncResult sendSync = syncAndScanPair(appContext, Source.SEND);
                    sendList = sendSync.files;
                    sendSub = sendSync.subText;
                } catch (Exception e) {
                    Log.w(TAG, "auto refresh scan/sync failed", e);
                    recvList = scanLocalFiles(App.getReceiveFolderPath(), Source.RECEIVE);
                    recvSub = App.getReceiveFolderPath() + " · " + recvList.size() + "개";
                    sendList = scanLocalFiles(App.getSendFolderPath(), Source.SEND);
                    sendSub = App.getSendFolderPath() + " · " + sendList.size() + "개";
                }

                final boolean sharedNeedsPermissionFinal = sharedNeedsPermissionValue;
                final String sharedSubFinal = sharedSub;
                final String recvSubFinal = recvSub;
                final String sendSubFinal = sendSub;
                final List<FileItem> sharedFinal = sharedList;
                final List<FileItem> recvFinal = recvList;
                final List<FileItem> sendFinal = sendList;

                // The busy conditions are checked again here, because a drag or file job may have
                // started during the scan. If one has, the whole result is dropped and the next
                // tick scans again. This path does not touch the per-pane load sequence counters.
                mainH.post(() -> {
                    try {
                        if (!isAdded() || getView() == null) return;
                        if (draggedFile != null || isDraggingWindow || activeFileJobCount.get() > 0) return;

                        sharedNeedsPermission = sharedNeedsPermissionFinal;
                        if (tvSharedSub != null) tvSharedSub.setText(sharedSubFinal);
                        if (tvRecvSub != null) tvRecvSub.setText(recvSubFinal);
                        if (tvSendSub != null) tvSendSub.setText(sendSubFinal);

                        sharedAdapter.updateFiles(sharedFinal, searchQuery, currentSortMode);
                        recvAdapter.updateFiles(recvFinal, searchQuery, currentSortMode);
                        sendAdapter.updateFiles(sendFinal, searchQuery, currentSortMode);
                        updateEmptyStates();
                    } catch (Exception e) {
                        Log.w(TAG, "auto refresh ui failed", e);
                    } finally {
                        // Resets the guard even after an early return or a UI error, so the next
                        // tick can start a scan.
                        autoRefreshRunning.set(false);
                    }
                });
            });
        } catch (Exception e) {
            autoRefreshRunning.set(false);
            Log.w(TAG, "auto refresh submit failed", e);
        }
    }

    /** 창 크기와 위치를 다시 적용합니다. */
    public void requestRelayout() {
        mainH.post(() -> applyDialogWindowStyleAndSize(true));
    }

    // =======================
    // Window / Layout
    // =======================

    private Rect getWindowBounds() {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                return requireActivity().getWindowManager().getCurrentWindowMetrics().getBounds();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
            }
        } catch (Exception e) {
            return new Rect(0, 0, 1920, 1080);
        }
    }

    /**
     * Uses screen coordinates with inclusive edges, to match the raw coordinates of MotionEvent.
     */
    private boolean isPointInsideView(float rawX, float rawY, View v) {
        if (v == null) return false;
        try {
            int[] loc = new int[2];
            v.getLocationOnScreen(loc);
            int left = loc[0];
            int top = loc[1];
            int right = left + v.getWidth();
            int bottom = top + v.getHeight();
            return rawX >= left && rawX <= right && rawY >= top && rawY <= bottom;
        } catch (Exception e) {
            return false;
        }
    }

    private void applyWindowPosition() {
        try {
            Dialog d = getDialog();
            if (d == null || d.getWindow() == null) return;
            Window w = d.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // With TOP|START gravity, x and y are offsets from the top-left corner of the screen
            // area, which is the model that the drag and centring code assume.
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = winX;
            lp.y = winY;
            w.setAttributes(lp);
        } catch (Exception ignored) {}
    }

    private void setupDragToMoveWindow(View headerView) {
        if (headerView == null) return;

        headerView.setOnTouchListener((v, event) -> {
            if (event == null) return false;

            switch (event.getActionMasked()) {
                // Returning true on ACTION_DOWN is what makes the header receive the MOVE and UP
                // events that follow. Returning false over the close or sort button lets that
                // button take the press.
                case MotionEvent.ACTION_DOWN: {
                    if (isPointInsideView(event.getRawX(), event.getRawY(), btnClose) ||
                            isPointInsideView(event.getRawX(), event.getRawY(), btnSort)) {
                        return false;
                    }

                    isDraggingWindow = true;
                    dragDownRawX = event.getRawX();
                    dragDownRawY = event.getRawY();
                    dragDownWinX = winX;
                    dragDownWinY = winY;
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!isDraggingWindow) return false;

                    int dx = (int) (event.getRawX() - dragDownRawX);
                    int dy = (int) (event.getRawY() - dragDownRawY);

                    int newX = dragDownWinX + dx;
                    int newY = dragDownWinY + dy;

                    // Clamps the window to the screen. With 1920x1080 bounds and a 1766x993
                    // dialog, maxX is 154 and maxY is 87, so dragging to x=300 gives 154 and
                    // dragging to x=-20 gives 0.
                    Rect b = getWindowBounds();
                    int maxX = Math.max(0, b.width() - Math.max(1, lastDialogW));
                    int maxY = Math.max(0, b.height() - Math.max(1, lastDialogH));
                    winX = Math.max(0, Math.min(newX, maxX));
                    winY = Math.max(0, Math.min(newY, maxY));

                    applyWindowPosition();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!isDraggingWindow) return false;
                    // Clearing the flag lets auto refresh run again on its next tick.
                    isDraggingWindow = false;
                    return true;
                }
            }
            return false;
        });
    }

    private void applyDialogWindowStyleAndSize(boolean forceUpdate) {
        try {
            Dialog d = getDialog();
            if (d == null) return;

            Window w = d.getWindow();
            if (w == null) return;
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



            View decor = w.getDecorView();
            if (decor != null) {
                decor.setPadding(0, 0, 0, 0);
                // The layout listener is attached once per decor view, and onStop detaches it.
                if (decorViewForResize == null) {
                    decorViewForResize = decor;
                    decor.addOnLayoutChangeListener(resizeListener);
                }
            }

            int screenW, screenH;
            if (Build.VERSION.SDK_INT >= 30) {
                Rect b = requireActivity().getWindowManager().getCurrentWindowMetrics().getBounds();
                screenW = b.width();
                screenH = b.height();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                screenW = dm.widthPixels;
                screenH = dm.heightPixels;
            }

            // The size is 92% of the screen but no smaller than 320x420 dp. On a 1280x800 screen
            // at density 2, 92% gives 1177x736 and the minimum gives 640x840, so the dialog
            // becomes 1177x840. The height limit below is then max(0, 800-840) = 0, so winY
            // becomes 0.
            int pctW = (int) (screenW * 0.92f);
            int pctH = (int) (screenH * 0.92f);

            float density = getResources().getDisplayMetrics().density;
            int minW = (int) (320 * density);
            int minH = (int) (420 * density);

            int dialogW = Math.max(pctW, minW);
            int dialogH = Math.max(pctH, minH);

            Rect db = getWindowBounds();

            // 최초 1회: 중앙 배치
            if (!winPosInited) {
                // On a 1920x1080 screen with a 1766x993 dialog, centring gives x = 77 and y = 43.
                winX = Math.max(0, (db.width() - dialogW) / 2);
                winY = Math.max(0, (db.height() - dialogH) / 2);
                winPosInited = true;
            }

            // 현재 크기 기준 화면 밖 나감 방지
            winX = Math.max(0, Math.min(winX, Math.max(0, db.width() - dialogW)));
            winY = Math.max(0, Math.min(winY, Math.max(0, db.height() - dialogH)));

            // Without force and with an unchanged size, the clamped winX and winY are stored but
            // not pushed to the window. The next forced or resizing call applies them.
            if (forceUpdate || dialogW != lastDialogW || dialogH != lastDialogH) {
                lastDialogW = dialogW;
                lastDialogH = dialogH;

                w.setLayout(dialogW, dialogH);

                WindowManager.LayoutParams lp = w.getAttributes();
                lp.gravity = Gravity.TOP | Gravity.START;
                lp.x = winX;
                lp.y = winY;
                w.setAttributes(lp);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestRelayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseFileExplorerEvent(CloseFileExplorerEvent event) {
        try {
            dismissAllowingStateLoss();
        } catch (Exception ignored) {}
    }

    private void showSortDialog() {
        String[] items = {"최신순", "이름순", "크기순"};
        // Maps the sort mode to the dialog index: 0 is latest, 1 is name, 2 is size. The listener
        // below maps the index back the same way.
        int checked = (sortMode == SortMode.LATEST) ? 0 : (sortMode == SortMode.NAME ? 1 : 2);

        new AlertDialog.Builder(requireContext())
                .setTitle("정렬")
                .setSingleChoiceItems(items, checked, (d, which) -> {
                    sortMode = (which == 0) ? SortMode.LATEST : (which == 1 ? SortMode.NAME : SortMode.SIZE);
                    applyQueryAndSort();
                    d.dismiss();
                })
                .setNegativeButton("취소", null)
                .show();
    }

    /**
     * Folder picking is handed to MainActivity through a custom action and extra. CLEAR_TOP with
     * SINGLE_TOP reuses a running instance instead of stacking a new one.
     */
    private void triggerSafPick() {
        try {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("com.rentanix.classhelper.ACTION_TRIGGER_SAF");
            intent.putExtra("trigger_saf", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "공유폴더 선택을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmClear(View anchor, Source source) {
        String title = (source == Source.RECEIVE) ? "받은파일 전체 삭제" : "보낼파일 전체 삭제";

        FileCenterConfirmPopup.showConfirm(
                requireContext(),
                anchor,
                title,
                "선택한 폴더의 모든 파일을 삭제합니다.(이 작업은 되돌릴 수 없습니다)",
                v -> {
                    // The clear runs on the file executor. On success, the pane reloads and a
                    // broadcast tells other listeners which folder changed.
                    runFileWork(() -> clearPairForSource(source), (ok) -> {
                        if (!ok) {
                            Toast.makeText(getContext(), "삭제 실패", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (source == Source.RECEIVE) {
                            reloadRecv(true);
                            notifyDirUpdated("receive");
                        } else {
                            reloadSend(true);
                            notifyDirUpdated("send");
                        }
                    });
                }
        );
    }

    /**
     * Deletes the top-level files of both the local folder and its shared mirror, then resets the
     * saved snapshot so the next sync starts with no earlier state. Without that reset, a file
     * removed on one side could be treated as a deletion and the other copy removed too.
     * ensureMirrorDirectory may create the mirror folder during this call.
     */
    private boolean clearPairForSource(Source source) {
        try {
            Context appContext = requireContext().getApplicationContext();
            String localPath = source == Source.RECEIVE ? App.getReceiveFolderPath() : App.getSendFolderPath();
            File localDir = new File(localPath);
            clearLocalDirectory(localDir);

            Uri sharedUri = App.getValidSharedFolderUri(appContext);
            if (sharedUri != null) {
                DocumentFile parent = DocumentFile.fromTreeUri(appContext, sharedUri);
                if (parent != null && parent.exists() && parent.isDirectory()) {
                    MirrorDirResult result = ensureMirrorDirectory(parent, source == Source.RECEIVE ? MIRROR_RECV_DIR_NAME : MIRROR_SEND_DIR_NAME);
                    if (result != null && result.dir != null) {
                        clearDocumentDirectory(result.dir);
                    }
                }
            }

            // 전체 삭제 후에는 양쪽이 동시에 비어야 하므로 해당 폴더의 이전 동기화 기록을 초기화합니다.
            appContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(syncKey(source), "")
                    .apply();

            return true;
        } catch (Exception e) {
            Log.w(TAG, "clearPairForSource failed: " + source, e);
            return false;
        }
    }

    /**
     * A missing folder is created and nothing is deleted. Subfolders are kept, and each file's
     * delete result is ignored.
     */
    private void clearLocalDirectory(File dir) {
        try {
            if (dir == null) return;
            if (!dir.exists()) {
                dir.mkdirs();
                return;
            }
            File[] arr = dir.listFiles();
            if (arr == null) return;
            for (File f : arr) {
                if (Thread.currentThread().isInterrupted()) return;
                if (f == null || !f.isFile()) continue;
                f.delete();
            }
        } catch (Exception ignored) {}
    }

    private void clearDocumentDirectory(DocumentFile dir) {
        try {
            if (dir == null || !dir.exists() || !dir.isDirectory()) return;
            DocumentFile[] arr = dir.listFiles();
            if (arr == null) return;
            for (DocumentFile f : arr) {
                if (Thread.currentThread().isInterrupted()) return;
                if (f == null || !f.isFile()) continue;
                f.delete();
            }
        } catch (Exception ignored) {}
    }

    private void notifyDirUpdated(String dir) {
        try {
            Intent i = new Intent(ACTION_FILE_DIR_UPDATED);
            i.putExtra(EXTRA_DIR, dir);
            requireContext().sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    /**
     * Re-filters and re-sorts the lists already loaded, without rescanning any folder.
     */
    private void applyQueryAndSort() {
        sharedAdapter.setQueryAndSort(query, sortMode);
        recvAdapter.setQueryAndSort(query, sortMode);
        sendAdapter.setQueryAndSort(query, sortMode);
        updateEmptyStates();
    }

    private void updateEmptyStates() {
        updateSharedEmptyUi();

        // Counts are taken after filtering, so a search with no matches also shows the empty
        // placeholder.
        boolean recvEmpty = recvAdapter.getVisibleCount() == 0;
        boolean sendEmpty = sendAdapter.getVisibleCount() == 0;

        if (rvRecv != null) rvRecv.setVisibility(recvEmpty ? View.GONE : View.VISIBLE);
        if (rvSend != null) rvSend.setVisibility(sendEmpty ? View.GONE : View.VISIBLE);

        setEmptyVisible(emptyRecv, recvEmpty);
        setEmptyVisible(emptySend, sendEmpty);
    }

    private void updateSharedEmptyUi() {
        if (emptyShared == null || sharedAdapter == null) return;

        boolean empty = sharedAdapter.getVisibleCount() == 0;

        if (rvShared != null) rvShared.setVisibility(empty ? View.GONE : View.VISIBLE);
        setEmptyVisible(emptyShared, empty);

        if (!empty) return;

        if (emptySharedTitle != null) {
            // The empty shared pane shows either a permission prompt with a tap hint or a plain
            // "no files" title, depending on the last load.
            emptySharedTitle.setText(sharedNeedsPermission ? "권한설정이 필요합니다" : "표시할 파일이 없습니다");
        }
        if (emptySharedDesc != null) {
            emptySharedDesc.setText(sharedNeedsPermission ? "여기를 터치하여 폴더를 선택하세요" : "");
        }
    }

    private void setEmptyVisible(View v, boolean empty) {
        if (v == null) return;
        v.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    // =======================
    // Reload per pane
    // =======================

    private void reloadShared(boolean keepQuery) {
        // The counter is incremented before the permission check, so even the early no-permission
        // path cancels a load that is still in flight.
        int myLoadSeq = sharedLoadSeq.incrementAndGet();
        try {
            Uri uri = App.getValidSharedFolderUri(requireContext());
            if (uri == null) {
                sharedNeedsPermission = true;
                tvSharedSub.setText("권한 필요: 폴더 선택");
                sharedAdapter.updateFiles(Collections.emptyList(), keepQuery ? query : "", sortMode);
                updateEmptyStates();
                return;
            }
            sharedNeedsPermission = false;
            tvSharedSub.setText("저장소: 읽는 중...");

            Context appContext = requireContext().getApplicationContext();
            String searchQuery = keepQuery ? query : "";
            SortMode currentSortMode = sortMode;
            fileExecutor.execute(() -> {
                boolean hasPermission = false;
                String rootDisplayName = "공유폴더";
                List<FileItem> fileList = new ArrayList<>();
                try {
                    DocumentFile root = DocumentFile.fromTreeUri(appContext, uri);
                    if (root != null && !TextUtils.isEmpty(root.getName())) {
                        rootDisplayName = root.getName();
                    }
                    // Reaching this line means the tree URI could be wrapped. An exception while
                    // listing sets this back to false, and the UI then shows the permission
                    // prompt.
                    hasPermission = true;
                    if (root != null && root.isDirectory()) {
                        DocumentFile[] arr = root.listFiles();
                        if (arr != null) {
                            for (DocumentFile f : arr) {
                                // An interrupted scan returns without posting, so the pane keeps
                                // its previous list.
                                if (Thread.currentThread().isInterrupted()) return;
                                if (f == null || !f.isFile()) continue;
                                fileList.add(FileItem.fromDocumentFile(f, Source.SHARED));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "reloadShared worker failed", e);
                    hasPermission = false;
                }

                final boolean permissionResult = hasPermission;
                final String rootNameResult = rootDisplayName;
                mainH.post(() -> {
                    if (!isAdded() || getView() == null) return;
                    // The result is dropped if a newer reloadShared started after this one.
                    if (myLoadSeq != sharedLoadSeq.get()) return;
                    if (!permissionResult) {
                        sharedNeedsPermission = true;
                        tvSharedSub.setText("권한 필요: 폴더 선택");
                        sharedAdapter.updateFiles(Collections.emptyList(), searchQuery, currentSortMode);
                    } else {
                        tvSharedSub.setText("저장소: " + rootNameResult + " · " + fileList.size() + "개");
                        sharedAdapter.updateFiles(fileList, searchQuery, currentSortMode);
                    }
                    updateEmptyStates();
                });
            });
        } catch (Exception e) {
            Log.w(TAG, "reloadShared failed", e);
            sharedNeedsPermission = true;
            sharedAdapter.updateFiles(Collections.emptyList(), keepQuery ? query : "", sortMode);
            updateEmptyStates();
        }
    }

    private void reloadRecv(boolean keepQuery) {
        reloadLocalAsync(Source.RECEIVE, keepQuery);
    }

    private void reloadSend(boolean keepQuery) {
        reloadLocalAsync(Source.SEND, keepQuery);
    }

    /**
     * Shows a busy label, then syncs the folder with its shared mirror and lists the result on the
     * executor. The receive and send panes each have their own sequence counter, so a reload of
     * one does not cancel the other.
     */
    private void reloadLocalAsync(Source source, boolean keepQuery) {
        AtomicInteger seq = source == Source.RECEIVE ? recvLoadSeq : sendLoadSeq;
        int myLoadSeq = seq.incrementAndGet();
        try {
            String pairName = (source == Source.RECEIVE) ? "받은파일" : "보낼파일";
            String busyText = pairName + " · 동기화/읽는 중...";
            if (source == Source.RECEIVE) tvRecvSub.setText(busyText);
            else tvSendSub.setText(busyText);

            Context appContext = requireContext().getApplicationContext();
            String searchQuery = keepQuery ? query : "";
            SortMode currentSortMode = sortMode;
            fileExecutor.execute(() -> {
                SyncResult syncResult = syncAndScanPair(appContext, source);
                mainH.post(() -> {
                    if (!isAdded() || getView() == null) return;
                    if (myLoadSeq != seq.get()) return;
                    if (source == Source.RECEIVE) {
                        tvRecvSub.setText(syncResult.subText);
                        recvAdapter.updateFiles(syncResult.files, searchQuery, currentSortMode);
                    } else {
                        tvSendSub.setText(syncResult.subText);
                        sendAdapter.updateFiles(syncResult.files, searchQuery, currentSortMode);
                    }
                    updateEmptyStates();
                });
            });
        } catch (Exception e) {
            Log.w(TAG, "reloadLocal failed", e);
            if (source == Source.RECEIVE) recvAdapter.updateFiles(Collections.emptyList(), keepQuery ? query : "", sortMode);
            else sendAdapter.updateFiles(Collections.emptyList(), keepQuery ? query : "", sortMode);
            updateEmptyStates();
        }
    }

    // =======================
    // A <-> B synchronization
    // =======================
    // 기본 경로(App.getReceiveFolderPath/App.getSendFolderPath)와 선택한 공유폴더의 하위 폴더를 동일 대상으로 보고
    // 최신 수정본을 양쪽에 반영합니다. 삭제는 마지막 동기화 스냅샷과 비교하여
    // "한쪽에는 기존 파일이 남아 있고 다른 쪽에서만 사라진 경우"에만 삭제 전파합니다.
    private SyncResult syncAndScanPair(Context appContext, Source source) {
        String localPath = source == Source.RECEIVE ? App.getReceiveFolderPath() : App.getSendFolderPath();
        File localDir = new File(localPath);
        boolean localCreated = false;
        try {
            // localCreated is true only when this call made the folder. syncPairInternal logs it.
            if (!localDir.exists()) localCreated = localDir.mkdirs();
        } catch (Exception ignored) {}

        Uri sharedUri = null;
        try {
            sharedUri = App.getValidSharedFolderUri(appContext);
        } catch (Exception ignored) {}

        // Each fallback returns a plain listing of the local folder, labelled with the folder
        // path. When a mirror is usable, the pane lists the mirror's files after the sync instead,
        // labelled as root/mirror.
        if (sharedUri == null) {
            syncLogD("[SYNC] no shared folder permission. fallback local source=" + source + " path=" + localPath);
            List<FileItem> locals = scanLocalFiles(localPath, source);
            return new SyncResult(locals, localPath + " · " + locals.size() + "개");
        }

        try {
            DocumentFile parent = DocumentFile.fromTreeUri(appContext, sharedUri);
            if (parent == null || !parent.exists() || !parent.isDirectory()) {
                syncLogW("[SYNC] shared root invalid. fallback local source=" + source + " uri=" + sharedUri);
                List<FileItem> locals = scanLocalFiles(localPath, source);
                return new SyncResult(locals, localPath + " · " + locals.size() + "개");
            }

            String childName = source == Source.RECEIVE ? MIRROR_RECV_DIR_NAME : MIRROR_SEND_DIR_NAME;
            MirrorDirResult mirrorResult = ensureMirrorDirectory(parent, childName);
            if (mirrorResult == null || mirrorResult.dir == null || !mirrorResult.dir.exists() || !mirrorResult.dir.isDirectory()) {
                syncLogW("[SYNC] mirror dir invalid. fallback local source=" + source + " childName=" + childName);
                List<FileItem> locals = scanLocalFiles(localPath, source);
                return new SyncResult(locals, localPath + " · " + locals.size() + "개");
            }
            syncLogD("[SYNC] mirror ready source=" + source + " childName=" + childName + " created=" + mirrorResult.created);

            syncPairInternal(appContext, source, localDir, localCreated, mirrorResult.dir, mirrorResult.created);
            List<FileItem> merged = scanDocumentFiles(mirrorResult.dir, source);
            String rootName = TextUtils.isEmpty(parent.getName()) ? "공유폴더" : parent.getName();
            return new SyncResult(merged, rootName + "/" + childName + " · " + merged.size() + "개");
        } catch (Exception e) {
            Log.w(TAG, "syncAndScanPair failed. fallback local.", e);
            List<FileItem> locals = scanLocalFiles(localPath, source);
            return new SyncResult(locals, localPath + " · " + locals.size() + "개");
        }
    }

    /**
     * Returns the existing mirror folder with created=false, or a new one with created=true. It
     * returns null when a file already holds that name or the folder cannot be created.
     */
    private MirrorDirResult ensureMirrorDirectory(DocumentFile parent, String childName) {
        try {
            DocumentFile dir = parent.findFile(childName);
            if (dir != null && dir.exists() && dir.isDirectory()) {
                return new MirrorDirResult(dir, false);
            }
            if (dir != null && dir.exists() && dir.isFile()) {
                Log.w(TAG, "mirror directory name is occupied by file: " + childName);
                return null;
            }
            DocumentFile created = parent.createDirectory(childName);
            if (created == null) return null;
            return new MirrorDirResult(created, true);
        } catch (Exception e) {
            Log.w(TAG, "ensureMirrorDirectory failed: " + childName, e);
            return null;
        }
    }

    private void syncPairInternal(Context appContext, Source source, File localDir, boolean localCreated, DocumentFile mirrorDir, boolean mirrorCreated) {
        try {
            Map<String, File> localMap = mapLocalFiles(localDir);
            // If the local folder cannot be listed, the sync stops before touching anything or
            // saving a snapshot.
            if (localMap == null) return;
            Map<String, DocumentFile> mirrorMap = mapDocumentFiles(mirrorDir);
            Map<String, SyncEntry> prevState = loadSyncState(appContext, source);
            syncLogD("[SYNC] start source=" + source
                    + " localDir=" + localDir.getAbsolutePath()
                    + " localCreated=" + localCreated
                    + " mirrorName=" + safeDocName(mirrorDir)
                    + " mirrorCreated=" + mirrorCreated
                    + " localCount=" + localMap.size()
                    + " sharedCount=" + mirrorMap.size()
                    + " prevCount=" + prevState.size());

            // Names found only in the old snapshot are visited too. When such a name exists on
            // neither side, nothing is copied, and the rebuilt snapshot leaves it out.
            Set<String> all = new HashSet<>();
            all.addAll(localMap.keySet());
            all.addAll(mirrorMap.keySet());
            all.addAll(prevState.keySet());

            for (String name : all) {
                if (Thread.currentThread().isInterrupted()) return;

                File localFile = localMap.get(name);
                DocumentFile sharedFile = mirrorMap.get(name);
                SyncEntry old = prevState.get(name);

                boolean localExists = localFile != null && localFile.exists() && localFile.isFile();
                boolean sharedExists = sharedFile != null && sharedFile.exists() && sharedFile.isFile();

                long localSize = localExists ? localFile.length() : -1L;
                long localModified = localExists ? localFile.lastModified() : -1L;
                long sharedSize = sharedExists ? sharedFile.length() : -1L;
                long sharedModified = sharedExists ? sharedFile.lastModified() : -1L;

                syncLogD("[SYNC] check source=" + source
                        + " name=" + name
                        + " localExists=" + localExists
                        + " sharedExists=" + sharedExists
                        + " old=" + (old != null)
                        + " localSize=" + localSize
                        + " localMod=" + localModified
                        + " sharedSize=" + sharedSize
                        + " sharedMod=" + sharedModified
                        + " oldLocalSize=" + (old != null ? old.localSize : -1L)
                        + " oldLocalMod=" + (old != null ? old.localModified : -1L)
                        + " oldSharedSize=" + (old != null ? old.sharedSize : -1L)
                        + " oldSharedMod=" + (old != null ? old.sharedModified : -1L)
                        + " oldSyncedAt=" + (old != null ? old.syncedAt : -1L));

                if (localExists && sharedExists) {
                    if (sameFileMeta(localSize, localModified, sharedSize, sharedModified)) {
                        syncLogD("[SYNC] same source=" + source + " name=" + name);
                        continue;
                    }

                    // Each side is compared with its own snapshot values. Example: the snapshot
                    // says local 100 B and shared 100 B, now local is 120 B and shared is
                    // unchanged. Then localChanged is true and sharedChanged is false, so the
                    // shared copy is overwritten. With no snapshot entry, both count as changed.
                    boolean localChanged = old == null || !sameSideMeta(localSize, localModified, old.localSize, old.localModified);
                    boolean sharedChanged = old == null || !sameSideMeta(sharedSize, sharedModified, old.sharedSize, old.sharedModified);
                    syncLogD("[SYNC] changed source=" + source
                            + " name=" + name
                            + " localChanged=" + localChanged
                            + " sharedChanged=" + sharedChanged);

                    if (localChanged && !sharedChanged) {
                        boolean ok = copyLocalToShared(appContext, localFile, mirrorDir, name, true);
                        syncLogW("[SYNC] local newer/changed -> overwrite shared source=" + source + " name=" + name + " ok=" + ok);
                        continue;
                    }
                    if (sharedChanged && !localChanged) {
                        boolean ok = copySharedToLocal(appContext, sharedFile, localDir, name, true);
                        syncLogW("[SYNC] shared newer/changed -> overwrite local source=" + source + " name=" + name + " ok=" + ok);
                        continue;
                    }

                    // 양쪽이 모두 변경된 경우에는 더 최신 수정 시각을 우선합니다.
                    if (localModified > 0L && sharedModified > 0L && localModified >= sharedModified) {
                        boolean ok = copyLocalToShared(appContext, localFile, mirrorDir, name, true);
                        syncLogW("[SYNC] both changed -> local wins source=" + source + " name=" + name + " ok=" + ok);
                    } else {
                        boolean ok = copySharedToLocal(appContext, sharedFile, localDir, name, true);
                        syncLogW("[SYNC] both changed -> shared wins source=" + source + " name=" + name + " ok=" + ok);
                    }
                    continue;
                }

                if (localExists) {
                    // 공유폴더 쪽이 새로 생성된 하위 폴더인 경우에는 로컬 파일을 공유 쪽에 복사하면 됩니다.
                    // 하지만 사용자가 공유 하위 폴더의 파일을 지웠고 이전 동기화 기록도 있다면,
                    // 단순 복사 로직은 삭제를 되살리므로 이 케이스만 로컬 쪽도 삭제 전파합니다.
                    boolean sharedWasDeleted = old != null && old.sharedSize >= 0L
                            && !mirrorCreated
                            && sameSideMeta(localSize, localModified, old.localSize, old.localModified);
                    syncLogD("[SYNC] localOnly source=" + source + " name=" + name + " sharedWasDeleted=" + sharedWasDeleted + " mirrorCreated=" + mirrorCreated);
                    if (sharedWasDeleted) {
                        boolean ok = deleteLocalQuiet(localFile);
                        syncLogW("[SYNC] shared deleted -> delete local source=" + source + " name=" + name + " deleted=" + ok);
                    } else {
                        boolean ok = copyLocalToShared(appContext, localFile, mirrorDir, name, false);
                        syncLogW("[SYNC] local only treated as new -> copy to shared source=" + source + " name=" + name + " ok=" + ok);
                    }
                    continue;
                }

                if (sharedExists) {
                    // A deletion on the local side is assumed when the snapshot had a local copy
                    // and the shared file is unchanged since then. In that case the shared file is
                    // deleted instead of being copied back.
                    boolean localWasDeleted = old != null && old.localSize >= 0L
                            && sameSideMeta(sharedSize, sharedModified, old.sharedSize, old.sharedModified);
                    syncLogD("[SYNC] sharedOnly source=" + source + " name=" + name + " localWasDeleted=" + localWasDeleted + " localCreated=" + localCreated);
                    if (localWasDeleted) {
                        boolean ok = deleteDocumentQuiet(sharedFile);
                        syncLogW("[SYNC] local deleted -> delete shared source=" + source + " name=" + name + " deleted=" + ok);
                    } else {
                        boolean ok = copySharedToLocal(appContext, sharedFile, localDir, name, false);
                        syncLogW("[SYNC] shared only treated as new -> copy to local source=" + source + " name=" + name + " ok=" + ok);
                    }
                    continue;
                }

                if (old != null) {
                    syncLogD("[SYNC] both missing -> remove state source=" + source + " name=" + name);
                }
                // 양쪽 모두 없으면 새 상태 저장 때 기록을 제거합니다.
            }

            // The folders are listed again after all copies and deletes, so the saved snapshot
            // holds the sizes and times after the sync. The next run compares against these.
            Map<String, File> finalLocal = mapLocalFiles(localDir);
            if (finalLocal == null) return;
            Map<String, DocumentFile> finalShared = mapDocumentFiles(mirrorDir);
            saveSyncState(appContext, source, finalLocal, finalShared);
            syncLogD("[SYNC] finish source=" + source
                    + " finalLocalCount=" + finalLocal.size()
                    + " finalSharedCount=" + finalShared.size());
        } catch (Exception e) {
            syncLogW("[SYNC] syncPairInternal failed: " + source, e);
        }
    }

    /**
     * Top-level plain files only; subfolders are never synced. Returns null when the folder
     * cannot be listed.
     */
    private Map<String, File> mapLocalFiles(File dir) {
        Map<String, File> out = new HashMap<>();
        try {
            File[] arr = dir.listFiles();
            if (arr == null) return null;
            for (File f : arr) {
                if (f == null || !f.isFile()) continue;
                out.put(f.getName(), f);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * A folder that cannot be listed gives an empty map here, not null. Entries without a name are
     * skipped because they cannot be matched to a local file.
     */
    private Map<String, DocumentFile> mapDocumentFiles(DocumentFile dir) {
        Map<String, DocumentFile> out = new HashMap<>();
        try {
            DocumentFile[] arr = dir.listFiles();
            if (arr == null) return out;
            for (DocumentFile f : arr) {
                if (f == null || !f.isFile() || TextUtils.isEmpty(f.getName())) continue;
                out.put(f.getName(), f);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private List<FileItem> scanDocumentFiles(DocumentFile dir, Source source) {
        List<FileItem> out = new ArrayList<>();
        try {
            DocumentFile[] arr = dir.listFiles();
            if (arr == null) return out;
            for (DocumentFile f : arr) {
                if (f == null || !f.isFile()) continue;
                out.add(FileItem.fromDocumentFile(f, source));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private boolean copyLocalToShared(Context appContext, File localFile, DocumentFile mirrorDir, String name, boolean overwrite) {
        try {
            DocumentFile target = null;
            // When overwriting, the existing document is reused so that its URI stays the same.
            // Otherwise, or if none exists, a new document gets a name not yet used in the mirror.
            if (overwrite) {
                try {
                    DocumentFile existing = mirrorDir.findFile(name);
                    if (existing != null && existing.exists() && existing.isFile()) target = existing;
                } catch (Exception ignored) {}
            }
            if (target == null) {
                String newName = overwrite ? name : uniqueNameInDir(mirrorDir, name);
                target = mirrorDir.createFile(guessMimeByNameStatic(name), newName);
            }
            if (target == null) return false;

            try (InputStream in = new FileInputStream(localFile);
                 OutputStream out = appContext.getContentResolver().openOutputStream(target.getUri(), "wt")) {
                if (out == null) throw new IOException("output stream null");
                copyStream(in, out);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "copyLocalToShared failed: " + name, e);
            return false;
        }
    }

    private boolean copySharedToLocal(Context appContext, DocumentFile sharedFile, File localDir, String name, boolean overwrite) {
        try {
            if (!localDir.exists()) localDir.mkdirs();
            File out = new File(localDir, name);
            // Without overwrite, an existing "a.pdf" leads to writing "a (2).pdf".
            if (out.exists() && !overwrite) out = uniqueFile(localDir, name);

            try (InputStream in = appContext.getContentResolver().openInputStream(sharedFile.getUri());
                 FileOutputStream os = new FileOutputStream(out, false)) {
                if (in == null) throw new IOException("input stream null");
                copyStream(in, os);
            }
            try {
                // The local copy takes the shared file's modification time. The next sameFileMeta
                // check then compares matching times instead of the time of the copy.
                long lm = sharedFile.lastModified();
                if (lm > 0L) out.setLastModified(lm);
            } catch (Exception ignored) {}
            return true;
        } catch (Exception e) {
            Log.w(TAG, "copySharedToLocal failed: " + name, e);
            return false;
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks and checks for interruption between chunks. An interrupt becomes
        // an IOException, which callers catch and report as failure. File streams are synced to
        // disk before returning.
        byte[] buf = new byte[64 * 1024];
        int r;
        while ((r = in.read(buf)) > 0) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted");
            out.write(buf, 0, r);
        }
        out.flush();
        if (out instanceof FileOutputStream) ((FileOutputStream) out).getFD().sync();
    }

    /**
     * Sizes must match exactly. A missing time (0 or less) on either side counts as a match,
     * otherwise the tolerance applies. Example: size 500 at times 8000 and 9900 matches, while
     * size 500 against size 501 does not, whatever the times.
     */
    private boolean sameSideMeta(long size, long modified, long oldSize, long oldModified) {
        if (size != oldSize) return false;
        if (modified <= 0L || oldModified <= 0L) return true;
        return Math.abs(modified - oldModified) <= MODIFIED_TOLERANCE_MS;
    }

    private boolean sameFileMeta(long size, long modified, long oldSize, long oldModified) {
        return sameSideMeta(size, modified, oldSize, oldModified);
    }

    private boolean deleteLocalQuiet(File localFile) {
        if (localFile == null) return false;
        try {
            // A file that is already gone counts as deleted.
            if (!localFile.exists()) return true;
            return localFile.delete();
        } catch (Exception e) {
            syncLogW("[SYNC] deleteLocalQuiet failed: " + (localFile != null ? localFile.getAbsolutePath() : "null"), e);
            return false;
        }
    }

    private boolean deleteDocumentQuiet(DocumentFile sharedFile) {
        if (sharedFile == null) return false;
        try {
            if (!sharedFile.exists()) return true;
            return sharedFile.delete();
        } catch (Exception e) {
            syncLogW("[SYNC] deleteDocumentQuiet failed: " + safeDocName(sharedFile), e);
            return false;
        }
    }

    private String safeDocName(DocumentFile file) {
        try {
            if (file == null) return "null";
            String name = file.getName();
            if (!TextUtils.isEmpty(name)) return name;
            return String.valueOf(file.getUri());
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * One snapshot row. A size of -1 means the file was absent on that side when the snapshot was
     * saved. syncedAt is only written to the debug log.
     */
    private static final class SyncEntry {
        final String name;
        final long localSize;
        final long localModified;
        final long sharedSize;
        final long sharedModified;
        final long syncedAt;

        SyncEntry(String name, long localSize, long localModified, long sharedSize, long sharedModified) {
            this(name, localSize, localModified, sharedSize, sharedModified, 0L);
        }

        SyncEntry(String name, long localSize, long localModified, long sharedSize, long sharedModified, long syncedAt) {
            this.name = name;
            this.localSize = localSize;
            this.localModified = localModified;
            this.sharedSize = sharedSize;
            this.sharedModified = sharedModified;
            this.syncedAt = syncedAt;
        }
    }

    /**
     * Parses rows of the form name, localSize, localModified, sharedSize, sharedModified,
     * syncedAt, with fields separated by tabs and rows by newlines; the name is URI-encoded.
     * Example: "a%20b.txt\t120\t5000\t120\t5000\t9000". Rows with fewer than five fields are
     * skipped, a missing sixth field gives 0, and a number that fails to parse becomes -1.
     */
    private Map<String, SyncEntry> loadSyncState(Context appContext, Source source) {
        Map<String, SyncEntry> out = new HashMap<>();
        try {
            SharedPreferences sp = appContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE);
            String data = sp.getString(syncKey(source), "");
            if (TextUtils.isEmpty(data)) return out;
            String[] lines = data.split("\\n");
            for (String line : lines) {
                if (TextUtils.isEmpty(line)) continue;
                // The -1 limit keeps trailing empty fields, so the field count stays correct.
                String[] p = line.split("\\t", -1);
                if (p.length < 5) continue;
                String name = Uri.decode(p[0]);
                long syncedAt = p.length >= 6 ? parseLongSafe(p[5], 0L) : 0L;
                if (TextUtils.isEmpty(name)) continue;
                out.put(name, new SyncEntry(
                        name,
                        parseLongSafe(p[1], -1L),
                        parseLongSafe(p[2], -1L),
                        parseLongSafe(p[3], -1L),
                        parseLongSafe(p[4], -1L),
                        syncedAt
                ));
            }
        } catch (Exception e) {
            syncLogW("[SYNC] load state failed source=" + source, e);
        }
        syncLogD("[SYNC] load state source=" + source + " count=" + out.size());
        return out;
    }

    private void saveSyncState(Context appContext, Source source, Map<String, File> finalLocal, Map<String, DocumentFile> finalShared) {
        try {
            Set<String> names = new HashSet<>();
            names.addAll(finalLocal.keySet());
            names.addAll(finalShared.keySet());

            StringBuilder sb = new StringBuilder();
            long now = System.currentTimeMillis();
            for (String name : names) {
                File lf = finalLocal.get(name);
                DocumentFile sf = finalShared.get(name);
                long localSize = lf != null && lf.exists() ? lf.length() : -1L;
                long localModified = lf != null && lf.exists() ? lf.lastModified() : -1L;
                long sharedSize = sf != null && sf.exists() ? sf.length() : -1L;
                long sharedModified = sf != null && sf.exists() ? sf.lastModified() : -1L;
                // Names are URI-encoded, so a tab or newline in a file name cannot break the row
                // format. All rows share one timestamp from the start of the save.
                sb.append(Uri.encode(name)).append('\t')
                        .append(localSize).append('\t')
                        .append(localModified).append('\t')
                        .append(sharedSize).append('\t')
                        .append(sharedModified).append('\t')
                        .append(now).append('\n');
            }

            SharedPreferences sp = appContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE);
            sp.edit().putString(syncKey(source), sb.toString()).apply();
            syncLogD("[SYNC] save state source=" + source
                    + " localCount=" + finalLocal.size()
                    + " sharedCount=" + finalShared.size()
                    + " stateCount=" + names.size()
                    + " rawLength=" + sb.length());
        } catch (Exception e) {
            syncLogW("[SYNC] save state failed source=" + source, e);
        }
    }

    private void syncLogD(String message) {
        if (SYNC_DEBUG_LOG) Log.d(TAG, message);
    }

    private void syncLogW(String message) {
        if (SYNC_DEBUG_LOG) Log.w(TAG, message);
    }

    private void syncLogW(String message, Throwable error) {
        if (SYNC_DEBUG_LOG) Log.w(TAG, message, error);
    }

    private String syncKey(Source source) {
        return source == Source.RECEIVE ? "receive" : "send";
    }

    private long parseLongSafe(String s, long fallback) {
        try { return Long.parseLong(s); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Each File is wrapped by FileItem.fromFile, so rows from the local fallback get a
     * DocumentFile too and work with the same actions as shared rows.
     */
    private List<FileItem> scanLocalFiles(String path, Source source) {
        List<FileItem> out = new ArrayList<>();
        if (TextUtils.isEmpty(path)) return out;
        File d = new File(path);
        File[] arr = d.listFiles();
        if (arr == null) return out;
        for (File f : arr) {
            if (Thread.currentThread().isInterrupted()) return out;
            if (f == null || !f.isFile()) continue;
            out.add(FileItem.fromFile(f, source));
        }
        return out;
    }

    // =======================
    // Drag & Drop (move/copy)
    // =======================

    private void ensureFolderExists(String path) {
        if (TextUtils.isEmpty(path)) return;
        try {
            File d = new File(path);
            if (!d.exists()) d.mkdirs();
        } catch (Exception ignored) {}
    }

    private void setupDragAndDrop(View view, Source target) {
        if (view == null) return;
        try {
            view.setOnDragListener((v, event) -> handleDragEvent(v, event, target));
        } catch (Exception ignored) {}
    }

    private boolean handleDragEvent(View v, DragEvent event, Source target) {
        try {
            // Every handled event returns true, including ACTION_DRAG_STARTED through the default
            // path, so this view keeps receiving the drag events that follow.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setAlpha(0.85f);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                // ACTION_DRAG_ENDED clears the dragged file, which lets auto refresh run again.
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setAlpha(1.0f);
                    if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                        draggedFile = null;
                        draggedSource = null;
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    v.setAlpha(1.0f);
                    if (draggedFile == null || draggedSource == null) break;
                    // A drop on the pane the file came from is consumed without doing anything.
                    if (draggedSource == target) return true;

                    if (target == Source.SHARED) {
                        Uri shared = App.getValidSharedFolderUri(requireContext());
                        if (shared == null) {
                            Toast.makeText(getContext(), "공유폴더 권한이 필요합니다. 상단 폴더 버튼으로 공유폴더를 먼저 선택하세요.", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    showMoveOrCopyDialog(draggedSource, target, draggedFile);
                    break;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The positive button moves, the negative button copies, and the neutral button cancels.
     */
    private void showMoveOrCopyDialog(Source from, Source to, DocumentFile file) {
        String toName = (to == Source.SHARED) ? "공유폴더" : (to == Source.RECEIVE ? "받은파일" : "보낼파일리스트");
        new AlertDialog.Builder(requireContext())
                .setTitle("파일 이동 또는 복사")
                .setMessage("\"" + safeName(file) + "\"\n대상: " + toName)
                .setPositiveButton("이동", (d, w) -> moveOrCopyBetweenSources(from, to, file, true))
                .setNegativeButton("복사", (d, w) -> moveOrCopyBetweenSources(from, to, file, false))
                .setNeutralButton("취소", null)
                .show();
    }

    private void moveOrCopyBetweenSources(Source from, Source to, DocumentFile file, boolean move) {
        runFileWork(() -> {
            // A move is a copy followed by deleting the source. The delete result is not checked,
            // so the job's result depends on the copy alone.
            boolean ok = (to == Source.SHARED) ? copyToShared(file) : copyToLocal(to, file);
            if (!ok) return false;

            if (move) {
                try { file.delete(); } catch (Exception ignored) {}
            }
            return true;
        }, (ok) -> {
            if (!ok) {
                Toast.makeText(getContext(), move ? "이동 실패" : "복사 실패", Toast.LENGTH_SHORT).show();
                return;
            }
            refreshSource(from);
            refreshSource(to);
            Toast.makeText(getContext(), move ? "이동 완료" : "복사 완료", Toast.LENGTH_SHORT).show();
        });
    }

    private void refreshSource(Source source) {
        if (source == Source.SHARED) reloadShared(true);
        else if (source == Source.RECEIVE) { reloadRecv(true); notifyDirUpdated("receive"); }
        else { reloadSend(true); notifyDirUpdated("send"); }
    }

    // =======================
    // File actions
    // =======================

    private void showItemActionsDialog(View anchor, Source source, DocumentFile file) {
        if (file == null || anchor == null) return;

        // The popup returns the chosen label, and the dispatch below matches on that same text. A
        // label changed in one place must be changed in the other. Copy targets leave out the pane
        // the file is already in.
        List<FileCenterActionPopup.ActionItem> actions = new ArrayList<>();

        if (FilePreviewActivity.supportsPreview(file)) {
            actions.add(new FileCenterActionPopup.ActionItem("빠른보기", "normal"));
        }

        if (isPdfFile(file)) {
            actions.add(new FileCenterActionPopup.ActionItem("AIClass PDF 편집기로 열기", "normal"));
        }

        actions.add(new FileCenterActionPopup.ActionItem("다른 앱으로 열기", "normal"));

        if (source != Source.RECEIVE) actions.add(new FileCenterActionPopup.ActionItem("받은파일로 복사", "normal"));
        if (source != Source.SEND) actions.add(new FileCenterActionPopup.ActionItem("보낼파일로 복사", "normal"));
        if (source != Source.SHARED) actions.add(new FileCenterActionPopup.ActionItem("공유폴더로 복사", "normal"));

        if (HostFileTransferManager.isStudentFileSendAllowed(requireContext())) {
            actions.add(new FileCenterActionPopup.ActionItem("선생님께 전송", "send"));
        }

        actions.add(new FileCenterActionPopup.ActionItem("삭제", "delete"));

        FileCenterActionPopup.show(
                requireContext(),
                anchor,
                safeName(file),
                actions,
                choice -> {
                    if ("빠른보기".equals(choice)) {
                        openPreview(file);
                        return;
                    }

                    if ("AIClass PDF 편집기로 열기".equals(choice)) {
                        openInAiClassPdfEditor(file);
                        return;
                    }

                    if ("다른 앱으로 열기".equals(choice)) {
                        openDisplayFile(file);
                        return;
                    }

                    if ("선생님께 전송".equals(choice)) {
                        openTeacherSendCenter(source, file);
                        return;
                    }

                    if ("삭제".equals(choice)) {
                        confirmDelete(anchor, source, file);
                        return;
                    }

                    if ("받은파일로 복사".equals(choice)) {
                        copyFileToSourceAsync(Source.RECEIVE, file);
                        return;
                    }

                    if ("보낼파일로 복사".equals(choice)) {
                        copyFileToSourceAsync(Source.SEND, file);
                        return;
                    }

                    if ("공유폴더로 복사".equals(choice)) {
                        copyFileToSourceAsync(Source.SHARED, file);
                    }
                }
        );
    }

    private void handlePrimaryFileAction(DocumentFile file) {
        if (file == null) return;

        // A row tap previews the file when preview supports it, and otherwise offers the system
        // app chooser.
        if (FilePreviewActivity.supportsPreview(file)) {
            openPreview(file);
            return;
        }

        openDisplayFile(file);
    }

    private void openPreview(DocumentFile file) {
        if (file == null) return;

        try {
            FilePreviewActivity.start(requireContext(), file);
        } catch (Exception e) {
            Toast.makeText(getContext(), "빠른보기를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPdfFile(@Nullable DocumentFile file) {
        if (file == null) return false;

        try {
            // A file counts as a PDF if its MIME type says so or if its name ends in ".pdf", in
            // any letter case.
            String mime = file.getType();
            if ("application/pdf".equalsIgnoreCase(mime)) return true;
        } catch (Exception ignored) {}

        try {
            String name = file.getName();
            return !TextUtils.isEmpty(name) && name.toLowerCase(Locale.US).endsWith(".pdf");
        } catch (Exception ignored) {}

        return false;
    }

    private void openInAiClassPdfEditor(DocumentFile file) {
        if (!isPdfFile(file)) {
            Toast.makeText(getContext(), "PDF 파일만 AIClass PDF 편집기로 열 수 있습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(getContext(), "AIClass PDF 편집기를 준비하고 있습니다.", Toast.LENGTH_SHORT).show();

        // The copy runs on the file executor. The dialog is dismissed only after the file has been
        // prepared.
        runFileWork(() -> prepareAiClassPdfFile(file) != null, (ok) -> {
            if (!ok) {
                Toast.makeText(getContext(), "PDF 파일을 준비하지 못했습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                dismissAllowingStateLoss();
            } catch (Exception ignored) {}

            // Posted so the launch runs after this result callback, once the dismiss has been
            // requested. Not on mainH: the dismiss destroys this fragment first, and onDestroy
            // clears mainH.
            new Handler(Looper.getMainLooper()).post(() -> launchPreparedAiClassPdf());
        });
    }

    @Nullable
    private File prepareAiClassPdfFile(@Nullable DocumentFile file) {
        try {
            File workDir = requireContext().getApplicationContext().getFilesDir();
            if (workDir == null) return null;

            String displayName = safeName(file);
            // Builds the work-file name. Example: "a/b:c" becomes "a/b:c.pdf", then "a_b_c.pdf"
            // after the replacement, and finally "filecenter_a_b_c.pdf". If that name is taken,
            // uniqueFile adds a number.
            if (TextUtils.isEmpty(displayName) || "(no name)".equals(displayName)) {
                displayName = "filecenter.pdf";
            }
            if (!displayName.toLowerCase(Locale.US).endsWith(".pdf")) {
                displayName += ".pdf";
            }

            String safeFileName = "filecenter_" + displayName.replaceAll("[\\/:*?\"<>|\\p{Cntrl}]", "_");
            File outFile = uniqueFile(workDir, safeFileName);

            try (InputStream in = openInputStreamSmart(file.getUri());
                 FileOutputStream out = new FileOutputStream(outFile, false)) {
                if (in == null) return null;
                copyStream(in, out);
            }

            // An empty copy counts as failure, so no descriptor is written for it.
            if (!outFile.exists() || outFile.length() <= 0L) return null;

            // Writes an XML descriptor whose file element names the prepared PDF. Nothing else in
            // the descriptor is filled in, and the name is escaped with escapeXml.
            File cloudFile = new File(workDir, "cloudplatform.xml");
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<Books>\n"
                    + "  <제목></제목>\n"
                    + "  <참고></참고>\n"
                    + "  <세부내용><![CDATA[]]></세부내용>\n"
                    + "  <교재파일>" + escapeXml(outFile.getName()) + "</교재파일>\n"
                    + "  <예제파일></예제파일>\n"
                    + "  <실행파일></실행파일>\n"
                    + "  <인터넷파일></인터넷파일>\n"
                    + "  <html파일></html파일>\n"
                    + "</Books>";

            try (FileOutputStream os = new FileOutputStream(cloudFile, false)) {
                os.write(xml.getBytes("UTF-8"));
                os.flush();
                os.getFD().sync();
            }

            // Hands the prepared file to other classes through static fields and blanks the other
            // content paths that MainActivity holds.
            GeckoPdf.pdfPath = outFile.getName();
            GeckoPdf.pdfFile_in = outFile;
            GeckoPdf.pdfPage = 0;

            MainActivity.pdfPath = outFile.getName();
            MainActivity.winPath = null;
            MainActivity.youtubePath = "";
            MainActivity.exePath = "";

            return outFile;
        } catch (Exception e) {
            Log.w(TAG, "prepareAiClassPdfFile failed", e);
            return null;
        }
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped twice. Example: "a&b<c"
     * becomes "a&amp;b&lt;c".
     */
    private String escapeXml(String value) {
        String s = String.valueOf(value == null ? "" : value);
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Resets several static mode flags and then restarts the content work. It catches Throwable so
     * that any failure ends in a toast instead of a crash.
     */
    private void launchPreparedAiClassPdf() {
        try {
            // 파일 뷰어 상태를 해제하고 콘텐츠 모드로 전환합니다.
            MainActivity.file_view_ys = false;
            MainActivity.file_view_ys_handler = true;
            TGMainSocket.sendstate = true;
            MainActivity.conditionCheckCount = 0;
            MainActivity.overlayCounter = 0;
            WebViewWork.isRestrictingInteractions = false;
            OverlayService.fileViewys = false;
            TGF.APPys = false;
            TGF.Contentsys = true;
            MainActivity.NewMContentsYS = true;

            if (App.DB != null) {
                App.DB.CONTENTSYS = "true";
                App.DB.setCFG();
            }

            try { WebViewWork.tabclear(); } catch (Throwable ignored) {}
            try { TGF.hideBtn(); } catch (Throwable ignored) {}

            restartWorkForFileCenterPdfCompat();
        } catch (Throwable e) {
            Log.e(TAG, "launchPreparedAiClassPdf failed", e);
            Toast.makeText(getContext(), "AIClass PDF 편집기를 열지 못했습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private void restartWorkForFileCenterPdfCompat() {
        try {
            // 일부 빌드에는 restartWorkForNewContent()가 없을 수 있으므로 호환 실행합니다.
            java.lang.reflect.Method m = TGF.class.getMethod("restartWorkForNewContent");
            m.invoke(null);
            return;
        } catch (NoSuchMethodException ignored) {
            Log.w(TAG, "restartWorkForNewContent unavailable; use compatibility restart");
        } catch (Throwable e) {
            Log.w(TAG, "restartWorkForNewContent invoke failed; use compatibility restart", e);
        }

        try {
            App.CTX.stopService(new Intent(App.CTX, OverlayService.class));
        } catch (Throwable ignored) {}

        mainH.postDelayed(() -> {
            try {
                TGF.startWork();
            } catch (Throwable e) {
                Log.e(TAG, "file center PDF startWork failed", e);
            }
        }, 600);
    }

    private void openDisplayFile(DocumentFile file) {
        if (file == null) return;

        try {
            Uri uri = file.getUri();

            // Content URIs go straight to the system chooser. Other URIs, such as file: URIs from
            // a local listing, are first copied into the shared folder, and the copy is opened.
            if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
                openWithSystemIntent(file);
                return;
            }

            copyToSharedAndOpenAsync(file);
        } catch (Exception e) {
            copyToSharedAndOpenAsync(file);
        }
    }

    private void copyToSharedAndOpenAsync(DocumentFile file) {
        try {
            Uri shared = App.getValidSharedFolderUri(requireContext().getApplicationContext());
            // Without shared-folder access, the file is opened directly anyway, and a toast says
            // so.
            if (shared == null) {
                Toast.makeText(getContext(), "공유폴더 권한이 없어 내부 파일을 직접 엽니다.", Toast.LENGTH_SHORT).show();
                openWithSystemIntent(file);
                return;
            }
        } catch (Exception e) {
            try { openWithSystemIntent(file); } catch (Exception ignored) {}
            return;
        }

        Toast.makeText(getContext(), "공유폴더로 복사해서 엽니다.", Toast.LENGTH_SHORT).show();
        // The array carries the created document from the worker to the result callback.
        // lastSharedCopy is read right after copyToShared on the same executor thread, before any
        // other job can replace it.
        final DocumentFile[] copied = new DocumentFile[1];
        runFileWork(() -> {
            boolean copyOk = copyToShared(file);
            copied[0] = lastSharedCopy;
            return copyOk && copied[0] != null;
        }, (ok) -> {
            if (!ok) {
                Toast.makeText(getContext(), "공유폴더 복사 실패", Toast.LENGTH_SHORT).show();
                return;
            }
            reloadShared(true);
            openWithSystemIntent(copied[0]);
        });
    }

    private void openTeacherSendCenter(Source source, DocumentFile file) {
        // When the file cannot be queued, the send dialog is not opened.
        if (!HostFileTransferManager.enqueueFile(requireContext(), source.name(), file)) {
            return;
        }

        TeacherSendCenterDialogFragment.show(getParentFragmentManager());
    }

    private void confirmDelete(View anchor, Source source, DocumentFile file) {
        FileCenterConfirmPopup.showConfirm(
                requireContext(),
                anchor,
                "삭제",
                "선택한 파일을 삭제할까요?\n" + safeName(file),
                v -> runFileWork(() -> {
                    // The pane reloads whether or not the delete succeeded. The local panes also
                    // broadcast which folder changed.
                    try { return file.delete(); }
                    catch (Exception e) { return false; }
                }, (ok) -> {
                    if (!ok) Toast.makeText(getContext(), "삭제 실패", Toast.LENGTH_SHORT).show();
                    if (source == Source.SHARED) reloadShared(true);
                    if (source == Source.RECEIVE) { reloadRecv(true); notifyDirUpdated("receive"); }
                    if (source == Source.SEND) { reloadSend(true); notifyDirUpdated("send"); }
                })
        );
    }

    private boolean copyToLocal(Source target, DocumentFile src) {
        try {
            if (src == null) return false;

            // 공유폴더 권한이 있으면 공유폴더의 미러 하위 폴더에 먼저 복사한 뒤,
            // 같은 파일을 로컬 폴더에도 반영하고 양쪽을 동기화합니다.
            Context appContext = requireContext().getApplicationContext();
            Uri sharedUri = App.getValidSharedFolderUri(appContext);
            if (sharedUri != null) {
                DocumentFile parent = DocumentFile.fromTreeUri(appContext, sharedUri);
                if (parent != null && parent.exists() && parent.isDirectory()) {
                    MirrorDirResult mirrorResult = ensureMirrorDirectory(parent, target == Source.RECEIVE ? MIRROR_RECV_DIR_NAME : MIRROR_SEND_DIR_NAME);
                    if (mirrorResult != null && mirrorResult.dir != null) {
                        // With shared access, the file is written into the mirror under a name not
                        // yet used there, copied into the local folder without overwriting, and
                        // then the pair is synced. Without access, it is copied only into the
                        // local folder.
                        String baseName = safeName(src);
                        String outName = uniqueNameInDir(mirrorResult.dir, baseName);
                        DocumentFile outDoc = mirrorResult.dir.createFile(
                                getMimeFromUriOrName(src.getUri(), baseName),
                                outName
                        );
                        if (outDoc == null) return false;

                        if (!copyBytesToUri(appContext, src.getUri(), outDoc.getUri())) return false;

                        String dst = target == Source.RECEIVE ? App.getReceiveFolderPath() : App.getSendFolderPath();
                        File localDir = new File(dst);
                        copySharedToLocal(appContext, outDoc, localDir, outName, false);
                        syncPairInternal(appContext, target, localDir, false, mirrorResult.dir, false);
                        return true;
                    }
                }
            }

            String dstPath = (target == Source.RECEIVE) ? App.getReceiveFolderPath() : App.getSendFolderPath();
            ensureFolderExists(dstPath);
            File outDir = new File(dstPath);
            if (!outDir.exists() || !outDir.isDirectory()) return false;

            File out = uniqueFile(outDir, safeName(src));

            try (InputStream is = requireContext().getContentResolver().openInputStream(src.getUri());
                 OutputStream os = new FileOutputStream(out)) {
                if (is == null) throw new IllegalStateException("input stream null");
                copyStream(is, os);
            }
            return true;
        } catch (Exception e) {
            Log.w("FileExplorer", "copyToLocal failed", e);
            return false;
        }
    }

    private boolean copyBytesToUri(Context appContext, Uri src, Uri dst) {
        try (InputStream in = appContext.getContentResolver().openInputStream(src);
             OutputStream out = appContext.getContentResolver().openOutputStream(dst, "wt")) {
            // A null stream from either side is reported as failure instead of throwing. The "wt"
            // mode truncates the target before writing.
            if (in == null || out == null) return false;
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String guessMimeByNameStatic(String name) {
        try {
            if (TextUtils.isEmpty(name)) return "*/*";
            int dot = name.lastIndexOf('.');
            if (dot <= 0 || dot >= name.length() - 1) return "*/*";
            String ext = name.substring(dot + 1).toLowerCase(Locale.getDefault());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            return TextUtils.isEmpty(mime) ? "*/*" : mime;
        } catch (Exception ignored) {
            return "*/*";
        }
    }

    /**
     * If "report.pdf" exists, this tries "report (2).pdf" up to "report (999).pdf", then falls
     * back to a name prefixed with the current time in milliseconds. A name without an extension,
     * such as "README", becomes "README (2)".
     */
    private File uniqueFile(File dir, String baseName) {
        if (TextUtils.isEmpty(baseName)) baseName = "file";
        File out = new File(dir, baseName);
        if (!out.exists()) return out;

        int dot = baseName.lastIndexOf('.');
        String head = baseName;
        String tail = "";
        if (dot > 0 && dot < baseName.length() - 1) {
            head = baseName.substring(0, dot);
            tail = baseName.substring(dot);
        }

        for (int i = 2; i < 1000; i++) {
            File c = new File(dir, head + " (" + i + ")" + tail);
            if (!c.exists()) return c;
        }
        return new File(dir, System.currentTimeMillis() + "_" + baseName);
    }

    /**
     * Writes into the root of the shared tree, not into a mirror folder. lastSharedCopy is cleared
     * first, so any failure leaves it null.
     */
    private boolean copyToShared(DocumentFile src) {
        try {
            lastSharedCopy = null;
            if (src == null) return false;

            // 공유폴더 권한은 매번 조회합니다.
            Uri sharedUri = App.getValidSharedFolderUri(requireContext());
            if (sharedUri == null) {
                Log.w(TAG, "copyToShared failed: shared folder permission missing");
                return false;
            }

            DocumentFile parent = DocumentFile.fromTreeUri(requireContext(), sharedUri);
            if (parent == null || !parent.exists() || !parent.isDirectory()) {
                Log.w(TAG, "copyToShared failed: shared folder invalid");
                return false;
            }

            Uri srcUri = src.getUri();
            String baseName = safeName(src);
            String mime = getMimeFromUriOrName(srcUri, baseName);
            String uniqueName = uniqueNameInDir(parent, baseName);

            DocumentFile out = parent.createFile(mime, uniqueName);
            if (out == null) {
                Log.w(TAG, "copyToShared failed: createFile returned null");
                return false;
            }

            try (InputStream is = openInputStreamSmart(srcUri);
                 OutputStream os = requireContext().getContentResolver().openOutputStream(out.getUri())) {

                if (is == null || os == null) throw new IllegalStateException("stream null");

                byte[] buf = new byte[64 * 1024];
                int r;
                while ((r = is.read(buf)) > 0) {
                    os.write(buf, 0, r);
                }
                os.flush();
                if (os instanceof FileOutputStream) {
                    ((FileOutputStream) os).getFD().sync();
                }
            }
            lastSharedCopy = out;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "copyToShared failed", e);
            return false;
        }
    }

    /**
     * file: URIs are opened straight from the path, and everything else goes through the content
     * resolver.
     */
    private InputStream openInputStreamSmart(Uri uri) throws Exception {
        if (uri == null) return null;

        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                return new FileInputStream(new File(path));
            }
        }

        return requireContext().getContentResolver().openInputStream(uri);
    }

    /**
     * Collects the names already in the folder once, then picks the first free name in the same
     * "name (n).ext" pattern that uniqueFile uses.
     */
    private String uniqueNameInDir(DocumentFile parent, String baseName) {
        if (TextUtils.isEmpty(baseName)) baseName = "file";

        Set<String> used = new HashSet<>();
        try {
            DocumentFile[] arr = parent.listFiles();
            if (arr != null) {
                for (DocumentFile f : arr) {
                    if (f == null) continue;
                    String n = f.getName();
                    if (!TextUtils.isEmpty(n)) used.add(n);
                }
            }
        } catch (Exception ignored) {}

        if (!used.contains(baseName)) return baseName;

        int dot = baseName.lastIndexOf('.');
        String head = baseName;
        String tail = "";
        if (dot > 0 && dot < baseName.length() - 1) {
            head = baseName.substring(0, dot);
            tail = baseName.substring(dot);
        }

        for (int i = 2; i < 1000; i++) {
            String c = head + " (" + i + ")" + tail;
            if (!used.contains(c)) return c;
        }

        return System.currentTimeMillis() + "_" + baseName;
    }

    private void copyFileToSourceAsync(Source target, DocumentFile file) {
        runFileWork(() -> {
            if (target == Source.SHARED) return copyToShared(file);
            return copyToLocal(target, file);
        }, (ok) -> {
            if (!ok) {
                Toast.makeText(getContext(), "복사 실패", Toast.LENGTH_SHORT).show();
                return;
            }
            refreshSource(target);
            Toast.makeText(getContext(), "복사 완료", Toast.LENGTH_SHORT).show();
        });
    }

    private interface FileWork { boolean run() throws Exception; }
    private interface FileWorkResult { void accept(boolean ok); }

    /**
     * The job counter is incremented before submitting, so auto refresh pauses at once. It is
     * decremented in the posted finally even when the fragment has gone and the callback is
     * skipped. If the executor rejects the job, the increment is undone right away.
     */
    private void runFileWork(FileWork work, FileWorkResult result) {
        activeFileJobCount.incrementAndGet();
        try {
            fileExecutor.execute(() -> {
                boolean ok;
                try {
                    ok = work.run();
                } catch (Exception e) {
                    Log.w(TAG, "file work failed", e);
                    ok = false;
                }
                final boolean finalResult = ok;
                mainH.post(() -> {
                    try {
                        if (!isAdded() || getView() == null) return;
                        result.accept(finalResult);
                    } finally {
                        activeFileJobCount.decrementAndGet();
                    }
                });
            });
        } catch (Exception e) {
            activeFileJobCount.decrementAndGet();
            Log.w(TAG, "file work submit failed", e);
        }
    }

    private String getMimeFromUriOrName(Uri uri, String name) {
        try {
            String mime = null;
            if (uri != null) mime = requireContext().getContentResolver().getType(uri);
            if (!TextUtils.isEmpty(mime)) return mime;
        } catch (Exception ignored) {}

        try {
            String ext = "";
            if (!TextUtils.isEmpty(name)) {
                int dot = name.lastIndexOf('.');
                if (dot > 0 && dot < name.length() - 1) {
                    ext = name.substring(dot + 1).toLowerCase(Locale.getDefault());
                }
            }
            if (!TextUtils.isEmpty(ext)) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (!TextUtils.isEmpty(mime)) return mime;
            }
        } catch (Exception ignored) {}

        return "*/*";
    }

    // =======================
    // Adapter / items / utils
    // =======================

    private final class FileListAdapter extends RecyclerView.Adapter<FileRowVH> {
        private final Source source;
        private final List<FileItem> all = new ArrayList<>();
        private final List<FileItem> visible = new ArrayList<>();
        private String q = "";
        private SortMode sm = SortMode.LATEST;

        FileListAdapter(Source s) { this.source = s; }

        /**
         * Replaces the loaded list and takes the query and sort captured when the load started.
         * Any change made after that is applied by the next applyQueryAndSort.
         */
        void updateFiles(List<FileItem> items, String query, SortMode sort) {
            all.clear();
            if (items != null) all.addAll(items);
            q = (query == null) ? "" : query;
            sm = (sort == null) ? SortMode.LATEST : sort;
            rebuildVisible();
        }

        void setQueryAndSort(String query, SortMode sort) {
            q = (query == null) ? "" : query;
            sm = (sort == null) ? SortMode.LATEST : sort;
            rebuildVisible();
        }

        int getVisibleCount() { return visible.size(); }

        private void rebuildVisible() {
            visible.clear();
            // Matching is a case-insensitive substring test on the trimmed query. For example, "
            // PDF " becomes "pdf" and matches "Report.pdf".
            String query = (q == null) ? "" : q.trim().toLowerCase(Locale.getDefault());

            for (FileItem it : all) {
                if (it == null) continue;
                String name = it.name;
                if (!TextUtils.isEmpty(query)) {
                    String low = name.toLowerCase(Locale.getDefault());
                    if (!low.contains(query)) continue;
                }
                visible.add(it);
            }

            Comparator<FileItem> cmp;
            // Name sorts A to Z, ignoring case. Size and latest sort largest and newest first.
            if (sm == SortMode.NAME) cmp = (a, b) -> a.name.compareToIgnoreCase(b.name);
            else if (sm == SortMode.SIZE) cmp = (a, b) -> Long.compare(b.size, a.size);
            else cmp = (a, b) -> Long.compare(b.modified, a.modified);
            Collections.sort(visible, cmp);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public FileRowVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_modern_base, parent, false);
            return new FileRowVH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull FileRowVH h, int position) {
            FileItem it = visible.get(position);
            DocumentFile file = it.doc;

            h.tvName.setText(it.name);
            h.tvMeta.setText(buildMetaText(it));
            h.tvBadge.setText(source == Source.SHARED ? "공유" : (source == Source.RECEIVE ? "받은" : "보낼"));

            h.itemView.setOnClickListener(x -> handlePrimaryFileAction(file));

            // The drag's ClipData holds only the name. The drop handler finds the file through
            // draggedFile and draggedSource, which are set just before the drag starts.
            h.itemView.setOnLongClickListener(x -> {
                try {
                    draggedFile = file;
                    draggedSource = source;
                    ClipData cd = ClipData.newPlainText("file", it.name);
                    x.startDragAndDrop(cd, new View.DragShadowBuilder(x), null, 0);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });

            h.btnMore.setOnClickListener(x -> showItemActionsDialog(x, source, file));
        }

        @Override
        public int getItemCount() { return visible.size(); }
    }

    private static class FileRowVH extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvMeta;
        final TextView tvBadge;
        final ImageButton btnMore;
        FileRowVH(@NonNull View v) {
            super(v);
            tvName = v.findViewById(R.id.mfi_name);
            tvMeta = v.findViewById(R.id.mfi_meta);
            tvBadge = v.findViewById(R.id.mfi_badge);
            btnMore = v.findViewById(R.id.mfi_more);
        }
    }

    private static class FileItem {
        final DocumentFile doc;
        final Uri uri;
        final File localFile;
        final Source source;

        final String name;
        final String mime;
        final long size;
        final long modified;

        private FileItem(DocumentFile doc, Uri uri, File localFile, Source source, String name, String mime, long size, long modified) {
            this.doc = doc;
            this.uri = uri;
            this.localFile = localFile;
            this.source = source;
            this.name = TextUtils.isEmpty(name) ? "(no name)" : name;
            this.mime = TextUtils.isEmpty(mime) ? "*/*" : mime;
            this.size = Math.max(0, size);
            this.modified = Math.max(0, modified);
        }

        static FileItem fromDocumentFile(DocumentFile f, Source source) {
            String name = "(no name)";
            try { name = f.getName(); } catch (Exception ignored) {}

            String mime = "*/*";
            try { mime = f.getType(); } catch (Exception ignored) {}

            long size = 0;
            long mod = 0;
            try { size = f.length(); } catch (Exception ignored) {}
            try { mod = f.lastModified(); } catch (Exception ignored) {}

            return new FileItem(f, f.getUri(), null, source, name, mime, size, mod);
        }

        static FileItem fromFile(File f, Source source) {
            // Wrapping with DocumentFile.fromFile gives local rows a file: URI, which
            // openDisplayFile sends through the shared-folder copy path.
            DocumentFile doc = DocumentFile.fromFile(f);
            String mime = guessMimeByNameStatic(f.getName());
            return new FileItem(doc, Uri.fromFile(f), f, source, f.getName(), mime, f.length(), f.lastModified());
        }
    }

    private String buildMetaText(FileItem it) {
        if (it == null) return "";
        return humanSize(it.size) + " · " + formatDate(it.modified);
    }

    private String formatDate(long ts) {
        if (ts <= 0) return "-";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
            return sdf.format(new Date(ts));
        } catch (Exception e) {
            return "-";
        }
    }

    private String humanSize(long bytes) {
        // Example: 1023 gives "1023B", 1536 gives "1.5KB", and 5 GiB gives "5.00GB". The default
        // locale may print a comma as the decimal separator.
        if (bytes < 1024) return bytes + "B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1fKB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1fMB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.getDefault(), "%.2fGB", gb);
    }

    private String safeName(DocumentFile f) {
        try {
            String n = f.getName();
            return TextUtils.isEmpty(n) ? "(no name)" : n;
        } catch (Exception ignored) { return "(no name)"; }
    }

    private void openWithSystemIntent(DocumentFile file) {
        if (file == null) return;
        try {
            Uri uri = file.getUri();
            ContentResolver r = requireContext().getContentResolver();
            String mime = r.getType(uri);
            if (TextUtils.isEmpty(mime)) mime = "*/*";

            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, mime);
            // Grants the chosen app read access to the URI, and the chooser lets the user pick
            // which app opens it.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(it, "열기"));
        } catch (Exception e) {
            Toast.makeText(getContext(), "열 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    private static class SyncResult {
        final List<FileItem> files;
        final String subText;

        SyncResult(List<FileItem> files, String subText) {
            // Null inputs become an empty list and an empty label, so callers can apply the result
            // without checking.
            this.files = files == null ? Collections.emptyList() : files;
            this.subText = subText == null ? "" : subText;
        }
    }

    private static class MirrorDirResult {
        final DocumentFile dir;
        /**
         * Tells syncPairInternal that the mirror has just been created. In that case local-only
         * files are copied to the mirror, never deleted.
         */
        final boolean created;

        MirrorDirResult(DocumentFile dir, boolean created) {
            this.dir = dir;
            this.created = created;
        }
    }
}
