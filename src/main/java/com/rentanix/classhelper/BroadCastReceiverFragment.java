/*
 * Shows a dialog listing the classroom names received over UDP broadcast and lets the user pick
 * one. A main-thread runnable syncs the list every 10 seconds and dismisses the dialog once the
 * list is empty. Picking a classroom with no password saves it at once. Picking one that has a
 * password opens a numeric PIN panel, built in code inside the overlay, and the choice is saved
 * only when the typed digits match. The static showOnce, a shared sShowing flag and a 400 ms
 * debounce keep duplicate dialogs from being shown. The refresh loop starts in onResume and is
 * removed on pause, view destruction, dismissal and safeDismiss.
 */
package com.rentanix.classhelper;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BroadCastReceiverFragment extends DialogFragment {

    private static final String TAG = "BroadCastReceiverFragment";

    /**
     * Maps each listed class name to its password, with "" when it has none; entries are rewritten
     * on every sync and dropped when a name leaves the broadcast list.
     */
    private final Map<String, String> classPwMap = new ConcurrentHashMap<>();

    public BroadCastReceiverFragment() {
    }

    /**
     * Set true on a list-item click and false by the No button; it is not read in this class.
     */
    public static boolean closeys = false;

    private ArrayAdapter<String> adapter;
    private Runnable updateRunnable;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Records whether updateRunnable is queued so onResume does not post a second copy; every path
     * that removes or ends the loop resets it.
     */
    private boolean isPosted = false;

    private LinearLayout contentCard;
    private View pinPanel;
    private TextView dragHeader;
    /**
     * The previous raw screen position of the touch, so each MOVE applies only the distance since
     * the last event.
     */
    private float lastTouchRawX, lastTouchRawY;
    /**
     * Accumulated view translation, used only when the dialog has no window to move.
     */
    private float accTransX, accTransY;

    private View passwordOverlay;

    private TextView tvTitle;
    private TextView tvDots;
    /**
     * Digits typed into the PIN panel, capped at 32 characters by onKeyPressed.
     */
    private final StringBuilder inputBuf = new StringBuilder();
    /**
     * Expected password and class name for the currently open PIN panel, both set by
     * showInlinePinPanel.
     */
    private String currentPw = "";
    private String currentClass = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_broad_cast_receive, container, false);

        contentCard = v.findViewById(R.id.contentCard);
        passwordOverlay = v.findViewById(R.id.passwordOverlay);

        ListView listView = v.findViewById(R.id.listView);
        View buttonNo = v.findViewById(R.id.button_no);

        // The first direct TextView child of the content card becomes the drag handle; if there is
        // none, dragging is simply not enabled.
        TextView headerCandidate = findHeaderTextView(contentCard);
        dragHeader = headerCandidate;
        if (dragHeader != null) {
            enableDragToMove(dragHeader, v);
        }

        adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        // Every adapter change re-sizes the list so it shows at most five rows before it starts
        // scrolling.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                adjustListViewHeight(listView, adapter, 5);
            }

            @Override
            public void onInvalidated() {
                adjustListViewHeight(listView, adapter, 5);
            }
        });

        // Posted so the first sizing runs after layout, when the list usually has a real width to
        // measure against.
        listView.post(() -> adjustListViewHeight(listView, adapter, 5));

        // Mirrors the adapter's contents so a sync adds only names not already shown; it is local
        // to this view, so a recreated view starts empty.
        final Set<String> uniqueData = new HashSet<>();

        // The No button sets TGSocket.broadcastFragmentDisabled and closes the dialog without
        // selecting anything.
        buttonNo.setOnClickListener(v12 -> {
            BroadCastReceiverFragment.closeys = false;
            try {
                TGSocket.broadcastFragmentDisabled = true;
            } catch (Exception ignore) {}
            safeDismiss();
        });

        // A classroom with an empty or missing password is selected at once: the name and
        // timestamp are stored, SVR_IP is cleared, setCFG persists the config, and the dialog
        // closes. Otherwise the PIN panel opens with the expected password.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BroadCastReceiverFragment.closeys = true;
            TGSocket.addipResetCounter = 0;
            String selectedItem = adapter.getItem(position);
            if (selectedItem == null) return;

            String pwd = classPwMap.getOrDefault(selectedItem, "");
            if (TextUtils.isEmpty(pwd)) {
                App.DB.CLASSIMSINAME = selectedItem;
                App.CLASSIMSINAMETimestamp = System.currentTimeMillis();

                Toast.makeText(getActivity(),
                        App.DB.CLASSIMSINAME + " 선택했습니다.",
                        Toast.LENGTH_SHORT).show();
                TGSocket.addipResetCounter = 0;
                App.DB.SVR_IP = "";
                App.DB.setCFG();
                safeDismiss();
                return;
            }

            showInlinePinPanel(selectedItem, pwd);
        });

        // Periodically syncs the list with the classrooms received over UDP broadcast
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // When the fragment is detached, the loop ends without reposting.
                if (!isAdded()) {
                    isPosted = false;
                    return;
                }

                // While the fragment manager has saved state, the sync waits and retries after 1
                // second, so no list change or dismissal happens during that time.
                if (getParentFragmentManager().isStateSaved()) {
                    handler.postDelayed(this, 1000);
                    isPosted = true;
                    return;
                }

                Set<String> currentList = new HashSet<>();
                List<UdpListener.ReceivedClassroomItem> receivedItems = UdpListener.getBroadcastClassroomItems();

                // An empty broadcast list sets TGSocket.Broadys to false after the pruning below.
                boolean cleared = receivedItems.isEmpty();

                // Null or empty names are skipped, new names are appended in the order received,
                // and the password is refreshed for every name present, including ones already
                // shown.
                for (UdpListener.ReceivedClassroomItem item : receivedItems) {
                    if (item == null || item.className == null || item.className.isEmpty()) continue;
                    String name = item.className;
                    currentList.add(name);

                    if (!uniqueData.contains(name)) {
                        adapter.add(name);
                        uniqueData.add(name);
                    }
                    classPwMap.put(name, item.password != null ? item.password : "");
                }

                // The loop walks backwards so that a removal does not shift indices not yet
                // visited. Example: the adapter holds [A, B, C] and B is the only name received; C
                // is removed and then A, leaving [B].
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    String item = adapter.getItem(i);
                    if (item != null && !currentList.contains(item)) {
                        adapter.remove(item);
                        uniqueData.remove(item);
                        classPwMap.remove(item);
                    }
                }

                if (cleared) {
                    TGSocket.Broadys = false;
                }

                adapter.notifyDataSetChanged();
                adjustListViewHeight(listView, adapter, 5);

                // If nothing is left after the sync, the dialog dismisses itself and the loop
                // stops. Otherwise the loop repeats after 10 seconds.
                if (adapter.getCount() == 0) {
                    safeDismiss();
                    isPosted = false;
                    return;
                }

                handler.postDelayed(this, 10000);
                isPosted = true;
            }
        };
        return v;
    }

    /**
     * Checks only the direct children, not nested ones, and returns null for a null parent or when
     * no child is a TextView.
     */
    private TextView findHeaderTextView(ViewGroup parent) {
        if (parent == null) return null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View ch = parent.getChildAt(i);
            if (ch instanceof TextView) {
                return (TextView) ch;
            }
        }
        return null;
    }

    /**
     * ACTION_DOWN records the start point. Each ACTION_MOVE moves the dialog window by the delta
     * from the previous event, or translates the root view when there is no window.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void enableDragToMove(View handle, View root) {
        handle.setOnTouchListener((view, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchRawX = ev.getRawX();
                    lastTouchRawY = ev.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - lastTouchRawX;
                    float dy = ev.getRawY() - lastTouchRawY;

                    lastTouchRawX = ev.getRawX();
                    lastTouchRawY = ev.getRawY();

                    if (getDialog() != null && getDialog().getWindow() != null) {
                        Window w = getDialog().getWindow();
                        WindowManager.LayoutParams lp = w.getAttributes();

                        // On the first move, switch from centered gravity to absolute top-start coordinates
                        if (!windowAnchoredTopStart) {
                            int[] xy = new int[2];
                            w.getDecorView().getLocationOnScreen(xy);
                            lp.gravity = Gravity.TOP | Gravity.START;
                            lp.x = xy[0];
                            lp.y = xy[1];
                            w.setAttributes(lp);
                            windowAnchoredTopStart = true;
                        }

                        // Example: the window is anchored at screen (100, 200) and the finger
                        // moves +15, -8; lp becomes (115, 192).
                        lp.x += (int) dx;
                        lp.y += (int) dy;
                        w.setAttributes(lp);
                    } else {
                        // Example: two moves of +10 and then +5 leave translationX at 15.
                        accTransX += dx;
                        accTransY += dy;
                        root.setTranslationX(accTransX);
                        root.setTranslationY(accTransY);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            // Other actions are not consumed.
            return false;
        });
    }

    /**
     * Set by the first drag that converts the window to top-start coordinates; nothing in this
     * class resets it.
     */
    private boolean windowAnchoredTopStart = false;

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window w = getDialog().getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();

            lp.gravity = Gravity.CENTER;
            lp.x = 0;
            lp.y = 0;
            w.setAttributes(lp);

            w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    private static final String TAG_BROAD = "BroadCastReceiverFragment";
    /**
     * A showOnce call within 400 ms of the last accepted show is ignored.
     */
    private static final long   DEBOUNCE_MS = 400L;

    /**
     * Shared by all instances. It is true from an accepted showOnce until the dialog is dismissed,
     * its view is destroyed, or showing it throws.
     */
    private static final AtomicBoolean sShowing = new AtomicBoolean(false);
    /**
     * Uptime of the last accepted showOnce, volatile so that a read from another thread sees the
     * latest write.
     */
    private static volatile long sLastShowTs = 0L;

    /**
     * If a dialog with this tag is already attached, its window is shown again. Otherwise the call
     * passes the debounce, then the sShowing guard, and only then adds a new instance.
     */
    public static void showOnce(@NonNull FragmentManager fm) {
        if (fm.isDestroyed()) return;

        Fragment f = fm.findFragmentByTag(TAG_BROAD);
        if (f != null && f.isAdded()) {
            // Already attached: just bring its dialog back up
            if (f instanceof DialogFragment) {
                DialogFragment existing = (DialogFragment) f;
                if (existing.getDialog() != null) {
                    existing.getDialog().show();
                }
            }
            return;
        }

        long now = SystemClock.uptimeMillis();
        // Example: a show accepted at uptime 10,000 ms blocks a call at 10,300 (300 < 400) but
        // allows one at 10,450.
        if (now - sLastShowTs < DEBOUNCE_MS) return;

        // Only one caller can flip the flag from false to true; every other caller returns without
        // showing anything.
        if (!sShowing.compareAndSet(false, true)) return;

        sLastShowTs = now;

        final BroadCastReceiverFragment dlg = new BroadCastReceiverFragment();
        try {
            // DialogFragment.show would throw after state is saved, so the dialog is added with
            // commitAllowingStateLoss instead and the pending transaction runs at once.
            if (fm.isStateSaved()) {
                fm.beginTransaction()
                        .add(dlg, TAG_BROAD)
                        .setReorderingAllowed(true)
                        .commitAllowingStateLoss();
                try { fm.executePendingTransactions(); } catch (Exception ignore) {}
            } else {
                dlg.show(fm, TAG_BROAD);
            }
        } catch (Throwable t) {
            // Clearing the flag lets a later call try again; sLastShowTs stays updated, so that
            // retry must still wait out the debounce.
            sShowing.set(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the refresh loop immediately on resume unless it is already queued.
        if (!isPosted && updateRunnable != null) {
            handler.post(updateRunnable);
            isPosted = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(updateRunnable);
        isPosted = false;
    }

    @Override
    public void onDestroyView() {
        // Sets the MainActivity flags and clears sShowing before the view goes away.
        MainActivity.shouldShowFileExplorerOnResume = true;
        MainActivity.showingBroadDialog = false;
        sShowing.set(false);
        super.onDestroyView();
        handler.removeCallbacks(updateRunnable);
        isPosted = false;
    }

    /**
     * Stores the expected password and class, clears earlier input, builds the panel the first
     * time only, and then shows the overlay.
     */
    private void showInlinePinPanel(@NonNull String className, @NonNull String correctPw) {
        if (!isAdded() || passwordOverlay == null) return;

        currentPw = correctPw;
        currentClass = className;
        inputBuf.setLength(0);

        if (pinPanel == null) {
            pinPanel = buildPinPanel((ViewGroup) passwordOverlay);
            ((ViewGroup) passwordOverlay).addView(pinPanel);
        }
        updateSelectedTitle();
        if (tvDots != null) tvDots.setText(maskDots(inputBuf.length()));

        passwordOverlay.setVisibility(View.VISIBLE);
        pinPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Builds, from top to bottom: the title, the masked input, an erase/confirm row, two rows of
     * five digit keys, and a full-width cancel key. The panel starts GONE and assigns the tvTitle
     * and tvDots fields.
     */
    private View buildPinPanel(ViewGroup root) {
        LinearLayout panel = new LinearLayout(requireContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(root, 12), dp(root, 12), dp(root, 12), dp(root, 12));
        panel.setBackgroundColor(0xFFEFEFEF);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        panel.setLayoutParams(lp);

        tvTitle = new TextView(requireContext());
        tvTitle.setTextSize(16);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setPadding(0, 0, 0, dp(root, 8));
        // currentClass has already been set by showInlinePinPanel, so the title shows the chosen
        // class.
        updateSelectedTitle();
        panel.addView(tvTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tvDots = new TextView(requireContext());
        tvDots.setText(maskDots(0));
        tvDots.setTextSize(22);
        tvDots.setGravity(Gravity.CENTER);
        tvDots.setPadding(0, dp(root, 6), 0, dp(root, 10));
        panel.addView(tvDots, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout topButtons = new LinearLayout(requireContext());
        topButtons.setOrientation(LinearLayout.HORIZONTAL);
        topButtons.setGravity(Gravity.CENTER);
        topButtons.setPadding(0, 0, 0, dp(root, 6));

        topButtons.addView(buildWeightedButton("지움"));
        topButtons.addView(space(dp(root, 6)));
        topButtons.addView(buildWeightedButton("확인"));

        panel.addView(topButtons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row1 = new LinearLayout(requireContext());
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER);
        row1.setPadding(0, 0, 0, dp(root, 4));
        String[] r1 = {"1", "2", "3", "4", "5"};
        for (int i = 0; i < r1.length; i++) {
            row1.addView(buildWeightedButton(r1[i]));
            if (i != r1.length - 1) row1.addView(space(dp(root, 6)));
        }
        panel.addView(row1, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row2 = new LinearLayout(requireContext());
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER);
        String[] r2 = {"6", "7", "8", "9", "0"};
        for (int i = 0; i < r2.length; i++) {
            row2.addView(buildWeightedButton(r2[i]));
            if (i != r2.length - 1) row2.addView(space(dp(root, 6)));
        }
        panel.addView(row2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = buildKey(root, "취소");
        LinearLayout.LayoutParams cancelLp =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLp.topMargin = dp(root, 8);
        cancel.setLayoutParams(cancelLp);
        cancel.setOnClickListener(v -> hideInlinePinPanel());
        panel.addView(cancel);

        panel.setVisibility(View.GONE);
        return panel;
    }

    /**
     * Builds the prefix plus the class name and colors and bolds only the name part, using "-"
     * when no class is set. Example: for "3-2" the spans run from prefix.length() to the end of
     * the text.
     */
    private void updateSelectedTitle() {
        String name = TextUtils.isEmpty(currentClass) ? "-" : currentClass;
        String prefix = "○ 선택한 교실명 : ";
        SpannableString span = new SpannableString(prefix + name);
        int nameStart = prefix.length();
        int nameEnd = span.length();
        if (nameEnd > nameStart) {
            span.setSpan(new ForegroundColorSpan(0xFF4169E1),
                    nameStart, nameEnd,
                    0);
            span.setSpan(new StyleSpan(Typeface.BOLD),
                    nameStart, nameEnd,
                    0);
        }
        if (tvTitle != null) tvTitle.setText(span);
    }

    /**
     * Spacer of fixed width and 1 px height, placed between keys in a row.
     */
    private View space(int w) {
        View v = new View(requireContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(w, 1));
        return v;
    }

    /**
     * Width 0 with weight 1 makes the keys in a row share its width equally.
     */
    private TextView buildWeightedButton(String label) {
        TextView btn = buildKey(null, label);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        btn.setLayoutParams(lp);
        return btn;
    }

    private TextView buildKey(View root, String label) {
        TextView btn = new TextView(requireContext());
        btn.setText(label);
        btn.setTextSize(18);
        btn.setGravity(Gravity.CENTER);
        // With no root, the density comes from the fragment's view, so the view must already
        // exist; the panel is built only after a list click.
        int pad = dp((root == null) ? requireView() : root, 10);
        btn.setPadding(pad, pad, pad, pad);
        btn.setBackgroundColor(0xFFFFFFFF);
        btn.setElevation(2f);

        // Every key sends its label to onKeyPressed; the cancel key's listener is replaced
        // afterwards in buildPinPanel.
        btn.setOnClickListener(v -> onKeyPressed(label));
        return btn;
    }

    /**
     * The erase label removes the last digit, the confirm label checks the input, and the cancel
     * label hides the panel. Any other label is treated as a digit and appended until 32
     * characters. The dots refresh only after an erase or an append.
     */
    private void onKeyPressed(String key) {
        if ("지움".equals(key)) {
            if (inputBuf.length() > 0) inputBuf.deleteCharAt(inputBuf.length() - 1);
        } else if ("확인".equals(key)) {
            verifyAndFinish();
            return;
        } else if ("취소".equals(key)) {
            hideInlinePinPanel();
            return;
        } else {
            if (inputBuf.length() < 32) inputBuf.append(key);
        }
        if (tvDots != null) tvDots.setText(maskDots(inputBuf.length()));
    }

    /**
     * Compares the input with the stored password as exact strings. A match stores broadPW and the
     * class name, persists them, and dismisses the dialog. A mismatch clears the input so the user
     * starts over.
     */
    private void verifyAndFinish() {
        String entered = inputBuf.toString();
        if (entered.equals(currentPw)) {

            App.broadPW = currentPw;
            App.DB.CLASSIMSINAME = currentClass;
            // On this path setCFG runs before the timestamp is set, and SVR_IP is left unchanged.
            App.DB.setCFG();
            App.CLASSIMSINAMETimestamp = System.currentTimeMillis();
            TGSocket.addipResetCounter = 0;
            Toast.makeText(getActivity(),
                    App.DB.CLASSIMSINAME + " 선택했습니다.",
                    Toast.LENGTH_SHORT).show();

            hideInlinePinPanel();
            safeDismiss();
        } else {
            Toast.makeText(getActivity(), "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
            inputBuf.setLength(0);
            if (tvDots != null) tvDots.setText(maskDots(0));
        }
    }

    /**
     * Clearing the buffer here means the panel is always empty when it is opened again.
     */
    private void hideInlinePinPanel() {
        if (pinPanel != null) pinPanel.setVisibility(View.GONE);
        if (passwordOverlay != null) passwordOverlay.setVisibility(View.GONE);
        inputBuf.setLength(0);
        if (tvDots != null) tvDots.setText(maskDots(0));
    }

    /**
     * Returns one dot per character, or a dash when the length is zero or negative. Example: a
     * length of 3 gives "●●●".
     */
    private String maskDots(int len) {
        if (len <= 0) return "—";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append('●');
        return sb.toString();
    }

    /**
     * Converts dp to pixels using the view's display density, rounded to the nearest pixel.
     * Example: 12 dp at density 2.75 gives 33 px.
     */
    private int dp(View ctx, int dp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try { handler.removeCallbacks(updateRunnable); isPosted = false; } catch (Exception ignore) {}
        sShowing.set(false);
    }

    /**
     * Lets safeDismiss run only once until the 50 ms follow-up or the error path resets it.
     */
    private final AtomicBoolean closing = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread. If a dialog exists, it dismisses it, allowing state loss when state
     * is saved. If there is no dialog, it pops the tag's back-stack entry and removes the fragment
     * instead.
     */
    private void safeDismiss() {
        if (!closing.compareAndSet(false, true)) return;

        Runnable doDismiss = () -> {
            try { handler.removeCallbacks(updateRunnable); } catch (Exception ignore) {}

            try {
                isPosted = false;
                final FragmentManager fm = getParentFragmentManager();

                if (getDialog() != null) {
                    boolean saved = fm.isStateSaved();
                    if (saved) {
                        dismissAllowingStateLoss();
                    } else {
                        dismiss();
                    }
                } else {
                    try {
                        final String tag = getTag();
                        if (tag != null) fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception ignore) {}
                    try {
                        fm.beginTransaction()
                                .remove(this)
                                .setReorderingAllowed(true)
                                .commitAllowingStateLoss();
                    } catch (Exception ignore) {}
                    try { fm.executePendingTransactions(); } catch (Exception ignore) {}
                }

                // Fallback removal in case the fragment is still attached shortly afterwards
                mainHandler.postDelayed(() -> {
                    try {
                        if (!isAdded()) return;
                        try {
                            fm.beginTransaction()
                                    .remove(this)
                                    .setReorderingAllowed(true)
                                    .commitNowAllowingStateLoss();
                        } catch (Exception ignore) {}
                        try { fm.executePendingTransactions(); } catch (Exception ignore) {}
                    } finally {
                        closing.set(false);
                        sShowing.set(false);
                    }
                }, 50);

            } catch (Exception e) {
                try { dismissAllowingStateLoss(); } catch (Exception ignore) {}
                closing.set(false);
            }
        };

        // Runs inline when already on the main thread; otherwise it is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) doDismiss.run();
        else mainHandler.post(doDismiss);
    }

    /**
     * With at most maxVisibleRows items, the list wraps its content with no scrollbar. With more,
     * it gets a fixed height of that many rows plus the dividers between them. Example: 7 items,
     * 48 px rows, 2 px dividers and a limit of 5 give 48×5 + 2×4 = 248 px.
     */
    private void adjustListViewHeight(@Nullable ListView lv, @Nullable ListAdapter adapter, int maxVisibleRows) {
        if (lv == null || adapter == null) return;

        int count = adapter.getCount();
        if (count <= maxVisibleRows) {
            ViewGroup.LayoutParams lp = lv.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lv.setLayoutParams(lp);
            lv.setVerticalScrollBarEnabled(false);
            lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            return;
        }

        int oneRow = measureOneItemHeight(lv, adapter);
        int divider = lv.getDividerHeight();
        // Keeping rows at least 1 stops the divider term from going negative.
        int rows = Math.max(1, maxVisibleRows);
        int totalHeight = oneRow * rows + divider * (rows - 1);

        ViewGroup.LayoutParams lp = lv.getLayoutParams();
        lp.height = totalHeight;
        lv.setLayoutParams(lp);
        lv.setVerticalScrollBarEnabled(true);
        lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    /**
     * Measures the first adapter row, or a placeholder row "1" when the list is empty. The width
     * is the list's, or 150 dp before layout, and the result is never below 36 dp.
     */
    private int measureOneItemHeight(@NonNull ListView lv, @NonNull ListAdapter adapter) {
        View item;
        if (adapter.getCount() > 0) {
            item = adapter.getView(0, null, lv);
        } else {
            item = LayoutInflater.from(lv.getContext())
                    .inflate(android.R.layout.simple_list_item_1, lv, false);
            ((TextView) item.findViewById(android.R.id.text1)).setText("1");
        }

        int width = lv.getWidth();
        if (width <= 0) width = dp(lv, 150);

        int wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        item.measure(wSpec, hSpec);

        return Math.max(item.getMeasuredHeight(), dp(lv, 36));
    }
}
