/*
 * Holds the group screen-share policy and the list of group targets sent by the server as static
 * state, and turns them into a picker dialog and send or stop requests. applyPolicy and
 * applyGroupList parse server JSON and skip updates that change nothing. Otherwise they replace
 * the volatile fields or the synchronized target list and send an app-local broadcast so listeners
 * can reload. showGroupSelectDialog shows a snapshot of the targets on the main thread; a tap
 * calls requestShareToGroup, which re-checks policy, group membership and socket state before
 * sending a JSON request from a background daemon thread. Stop requests go to
 * StudentGroupScreenShareH264Sender, and incoming frames are routed by the current active stream
 * id.
 */
package com.rentanix.classhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 모둠 화면 보내기 정책 및 모둠 대상 목록 매니저.
 *
 * 서버에서 받은 정책 응답과 모둠 대상 목록을 저장한다.
 */
public final class StudentGroupScreenShareManager {

    /**
     * Both broadcasts are sent with the app's own package set, so only this app's receivers get
     * them; the policy one carries allowed and message extras, the targets one carries none.
     */
    public static final String ACTION_POLICY_CHANGED = "com.rentanix.classhelper.GROUP_SCREEN_SHARE_POLICY_CHANGED";
    public static final String ACTION_TARGETS_CHANGED = "com.rentanix.classhelper.GROUP_SCREEN_SHARE_TARGETS_CHANGED";

    private static final String TAG = "GroupScreenShare";
    /**
     * Main-looper handler; dialog creation and toasts are posted through it so that callers on
     * socket or worker threads can use them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Used with find(), so a match may start at the beginning or just after a dash, underscore or
     * whitespace, and needs the "모둠" marker followed by digits; for example "202-모둠4" matches
     * starting at the dash.
     */
    private static final Pattern GROUP_NAME_PATTERN = Pattern.compile("(^|[-_\\s])모둠\\s*\\d+.*");

    /**
     * Policy state is written only by applyPolicy; volatile so reads on the UI thread and in the
     * send checks see the latest value without locking. It starts denied, with the matching
     * default message.
     */
    private static volatile boolean groupShareAllowed = false;
    private static volatile String policyMessage = "선생님 허용 후 사용할 수 있습니다.";
    /**
     * Stream id that incoming frames are dispatched under; setActiveStreamId maps null or empty to
     * "default".
     */
    private static volatile String activeStreamId = "default";
    /**
     * Signature of the last applied target list from buildTargetSignature; applyGroupList compares
     * against it under the groupTargets lock to skip lists that did not change.
     */
    private static volatile String lastGroupTargetSignature = "";
    /**
     * Synchronized list whose iteration must hold its monitor, as getGroupTargetsSnapshot,
     * getMyGroupDisplayName and the swap in applyGroupList do.
     */
    private static final List<GroupTarget> groupTargets = Collections.synchronizedList(new ArrayList<GroupTarget>());

    private StudentGroupScreenShareManager() {
    }

    public static boolean isGroupShareAllowed() {
        return groupShareAllowed;
    }

    public static String getPolicyMessage() {
        return policyMessage;
    }

    public static String getActiveStreamId() {
        return activeStreamId;
    }

    /**
     * Null or empty becomes "default"; other values are trimmed, so " s1 " is stored as "s1".
     */
    public static void setActiveStreamId(String streamId) {
        activeStreamId = TextUtils.isEmpty(streamId) ? "default" : streamId.trim();
        Log.d(TAG, "activeStreamId=" + activeStreamId);
    }

    /**
     * Dispatches each frame under the stream id active at call time; any throwable from the
     * dispatch is logged and never reaches the caller.
     */
    public static void handleIncomingFrame(CmdRCRBM frame) {
        try {
            GroupScreenShareFrameView.dispatchFrame(activeStreamId, frame);
        } catch (Throwable e) {
            Log.e(TAG, "handleIncomingFrame failed streamId=" + activeStreamId, e);
        }
    }

    /**
     * Copy taken under the list lock so callers can iterate or index it without holding the lock;
     * the GroupTarget entries are shared, but their fields are final.
     */
    public static List<GroupTarget> getGroupTargetsSnapshot() {
        synchronized (groupTargets) {
            return new ArrayList<GroupTarget>(groupTargets);
        }
    }

    /**
     * Returns the trimmed display name of the first entry flagged isMyGroup, or an empty string
     * when none is flagged; since applyGroupList sorts my-group entries first, this is the first
     * of them in sorted order.
     */
    public static String getMyGroupDisplayName() {
        synchronized (groupTargets) {
            for (GroupTarget target : groupTargets) {
                if (target == null || !target.isMyGroup) continue;
                String displayName = target.getDisplayName();
                return displayName == null ? "" : displayName.trim();
            }
        }
        return "";
    }

    public static void applyPolicy(JSONObject json) {
        if (json == null) return;
        // The allowed flag is read from groupShareAllowed, falling back to allowed, then false; a
        // blank message is replaced by a default that matches the flag.
        boolean allowed = json.optBoolean("groupShareAllowed", json.optBoolean("allowed", false));
        String msg = json.optString("message", "").trim();
        if (msg.isEmpty()) {
            msg = allowed ? "모둠 화면 보내기를 사용할 수 있습니다." : "선생님 허용 후 사용할 수 있습니다.";
        }

        // When both flag and message equal the stored ones, nothing is written or broadcast, so
        // repeated identical policy pushes do not wake receivers.
        if (groupShareAllowed == allowed && TextUtils.equals(policyMessage, msg)) {
            Log.d(TAG, "policy unchanged skip broadcast allowed=" + allowed);
            return;
        }

        groupShareAllowed = allowed;
        policyMessage = msg;

        Log.d(TAG, "policy allowed=" + groupShareAllowed + " message=" + policyMessage);
        // Broadcast failures, including an NPE from a null App.CTX, are swallowed; the new state
        // is already stored by this point, so getters see it even if no broadcast goes out.
        try {
            Intent intent = new Intent(ACTION_POLICY_CHANGED);
            intent.setPackage(App.CTX.getPackageName());
            intent.putExtra("allowed", groupShareAllowed);
            intent.putExtra("message", policyMessage);
            App.CTX.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the groups array, or targets when groups is absent; a missing array yields an empty
     * list, which still replaces the stored list when its signature differs.
     */
    public static void applyGroupList(JSONObject json) {
        if (json == null) return;
        JSONArray arr = json.optJSONArray("groups");
        if (arr == null) arr = json.optJSONArray("targets");

        ArrayList<GroupTarget> parsed = new ArrayList<GroupTarget>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;

                // Each field takes the first non-blank, trimmed value among several alternative
                // keys, so differently named server keys map onto the same GroupTarget fields.
                String no = firstNonEmpty(item.optString("studentNo", ""), item.optString("no", ""), item.optString("id", ""));
                String name = firstNonEmpty(item.optString("name", ""), item.optString("targetName", ""), item.optString("displayName", ""));
                String groupName = firstNonEmpty(item.optString("groupName", ""), item.optString("displayName", ""));
                // groupNo comes from an explicit groupNo key; when that is absent, it is parsed
                // from group name, name or number, whichever is first non-blank. Example: blank
                // names and no "305" give parseGroupNo("305") = 5. An explicit value of 0 or less
                // falls through to the re-parse below.
                int groupNo = item.optInt("groupNo", parseGroupNo(firstNonEmpty(groupName, name, no)));
                if (groupNo <= 0) groupNo = parseGroupNo(firstNonEmpty(name, groupName, no));
                // The positional fallback counts only entries already accepted, so skipped offline
                // or self entries do not use up numbers.
                if (groupNo <= 0) groupNo = parsed.size() + 1;
                String displayName = firstNonEmpty(groupName, "모둠" + groupNo);
                String deviceKey = firstNonEmpty(item.optString("clientId", ""), item.optString("connId", ""), item.optString("socketId", ""), item.optString("deviceId", ""), item.optString("devId", ""));
                // An entry with no online key counts as online; only an explicit false drops it.
                boolean online = !item.has("online") || item.optBoolean("online", true);
                // The my-group flag comes from isMyGroup, falling back to assigned, then false.
                boolean checkedMyGroup = item.optBoolean("isMyGroup", item.optBoolean("assigned", false));

                if (!online) continue;
                // displayName always holds a "모둠N" label when group name is blank. So when name
                // and group name are both blank, the generated label passes the name rules
                // regardless of the number.
                if (!isGroupUser(no, firstNonEmpty(name, groupName, displayName))) continue;
                // 내 PC는 보내기 선택 목록에서 제외한다 (학생명/번호 기준 비교).
                if (isSameAsCurrentUser(no, name, deviceKey)) {
                    Log.d(TAG, "skip self group target no=" + no + " name=" + name + " clientId=" + deviceKey);
                    continue;
                }
                parsed.add(new GroupTarget(no, name, deviceKey, displayName, groupName, groupNo, checkedMyGroup));
            }
        }

        // Sort order puts my-group entries first, then ascending groupNo (non-positive treated as
        // 9999 so it sinks), then display name. Example: 모둠2 (mine), 모둠3, 모둠1 sort to 모둠2, 모둠1,
        // 모둠3.
        Collections.sort(parsed, new Comparator<GroupTarget>() {
            @Override
            public int compare(GroupTarget a, GroupTarget b) {
                if (a == null && b == null) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                // 내 모둠 항목은 최상단에 고정한다.
                if (a.isMyGroup != b.isMyGroup) return a.isMyGroup ? -1 : 1;
                int ag = a.groupNo > 0 ? a.groupNo : 9999;
                int bg = b.groupNo > 0 ? b.groupNo : 9999;
                if (ag != bg) return ag - bg;
                return a.getDisplayName().compareTo(b.getDisplayName());
            }
        });

        // The signature is built from the sorted list, so a change in order alone also counts as a
        // change.
        String nextSignature = buildTargetSignature(parsed);

        // Check and replace happen in one synchronized block, so a concurrent snapshot never sees
        // a half-cleared list and two updates cannot interleave between compare and swap.
        synchronized (groupTargets) {
            if (TextUtils.equals(lastGroupTargetSignature, nextSignature)) {
                Log.d(TAG, "group target list unchanged skip count=" + parsed.size());
                return;
            }
            groupTargets.clear();
            groupTargets.addAll(parsed);
            lastGroupTargetSignature = nextSignature;
        }

        // The broadcast follows only an actual replacement; it carries no payload, so receivers
        // re-read getGroupTargetsSnapshot.
        Log.d(TAG, "group target list updated count=" + parsed.size());
        try {
            Intent intent = new Intent(ACTION_TARGETS_CHANGED);
            intent.setPackage(App.CTX.getPackageName());
            App.CTX.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Joins each target's identifying fields with '|' and ends each entry with ';'; a null or
     * empty list gives an empty string. Example: no "301", name "A", clientId "c1", display "모둠1",
     * groupNo 1, not mine gives "301|A|c1|모둠1|1|false;".
     */
    private static String buildTargetSignature(List<GroupTarget> targets) {
        if (targets == null || targets.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (GroupTarget t : targets) {
            if (t == null) continue;
            out.append(t.no).append('|')
                    .append(t.name).append('|')
                    .append(t.clientId).append('|')
                    .append(t.getDisplayName()).append('|')
                    .append(t.groupNo).append('|')
                    .append(t.isMyGroup).append(';');
        }
        return out.toString();
    }

    /**
     * Log label made of the class simple name and identity hash in hex, enough to tell socket
     * instances apart in logs without calling into the socket.
     */
    private static String describeSocket(TGMainSocket socket) {
        if (socket == null) return "null";
        try {
            return socket.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(socket));
        } catch (Throwable ignored) {
            return "socket";
        }
    }

    /**
     * Checks run on the caller's thread in this order: policy, non-empty target snapshot, and a
     * context that falls back to App.CTX. Each failure shows a toast and returns. The snapshot
     * taken here is what the dialog shows, so list updates after this do not change an open
     * dialog.
     */
    public static void showGroupSelectDialog(Context ctx) {
        Context context = ctx;
        TGMainSocket socket = TGMainSocket.getCurrentInstance();
        Log.d(TAG, "showGroupSelectDialog allowed=" + groupShareAllowed
                + " targetCount=" + getGroupTargetsSnapshot().size()
                + " socket=" + describeSocket(socket)
                + " user=" + getCurrentUserName());
        if (!groupShareAllowed) {
            Log.w(TAG, "requestShareToGroup blocked: policy off");
            showToast("선생님 허용 후 사용할 수 있습니다.");
            return;
        }
        List<GroupTarget> targets = getGroupTargetsSnapshot();
        if (targets.isEmpty()) {
            showToast("연결된 모둠 사용자가 없습니다.");
            return;
        }
        if (context == null) {
            context = App.CTX;
        }
        if (context == null) {
            showToast("모둠 선택창을 열 수 없습니다.");
            return;
        }
        final Context targetContext = context;
        // A non-Activity context has no activity window token, so the dialog window is switched to
        // TYPE_APPLICATION_OVERLAY, which on Android needs the draw-over-other-apps permission.
        final boolean needsOverlayWindow = !(targetContext instanceof Activity);
        Log.d(TAG, "showGroupSelectDialog targets=" + targets);

        // Building and showing the dialog are posted to the main thread because the caller may be
        // on another thread; any exception there ends in a toast.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlertDialog dialog = new AlertDialog.Builder(targetContext).create();
                    // The dialog is passed into the view builder so row and close clicks can
                    // dismiss it.
                    dialog.setView(buildGroupSelectView(targetContext, targets, dialog));
                    if (needsOverlayWindow) {
                        try {
                            Window w = dialog.getWindow();
                            if (w != null) w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                        } catch (Throwable ignored) {
                        }
                    }
                    // The window type is set again and the size applied once the dialog shows; the
                    // transparent window background lets the rounded white root show its corners.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface d) {
                            try {
                                Window w = dialog.getWindow();
                                if (w != null) {
                                    if (needsOverlayWindow) {
                                        w.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                    }
                                    w.setBackgroundDrawableResource(android.R.color.transparent);
                                    w.setDimAmount(0.48f);
                                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                    lp.copyFrom(w.getAttributes());
                                    // Width is screen width minus 64dp, clamped to 320..460dp.
                                    // Example at density 2 on a 1080px screen: 1080-128=952, max
                                    // with 640 is 952, min with 920 gives 920px.
                                    lp.width = Math.min(dp(targetContext, 460), Math.max(dp(targetContext, 320), getScreenWidth(targetContext) - dp(targetContext, 64)));
                                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    w.setAttributes(lp);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    dialog.show();
                } catch (Throwable e) {
                    Log.e(TAG, "showGroupSelectDialog fail", e);
                    showToast("모둠 선택창을 열 수 없습니다.");
                }
            }
        });
    }

    /**
     * Only builds views: title, description, a scroll list with one tappable row per non-null
     * target, and a close button; showing is left to the caller.
     */
    private static LinearLayout buildGroupSelectView(final Context context, final List<GroupTarget> targets, final AlertDialog dialog) {
        int pad = dp(context, 22);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, dp(context, 20), pad, dp(context, 14));
        root.setBackground(roundRect(Color.WHITE, dp(context, 8), 0, 0));

        TextView title = new TextView(context);
        title.setText("보낼 모둠 선택");
        title.setTextColor(Color.rgb(32, 38, 50));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView desc = new TextView(context);
        desc.setText("화면을 보낼 모둠을 선택하세요.");
        desc.setTextColor(Color.rgb(103, 112, 128));
        desc.setTextSize(13);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = dp(context, 6);
        root.addView(desc, descLp);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // hasMyGroup only changes the list's top margin (14dp instead of 12dp).
        boolean hasMyGroup = false;
        for (GroupTarget t : targets) {
            if (t != null && t.isMyGroup) {
                hasMyGroup = true;
                break;
            }
        }

        for (int i = 0; i < targets.size(); i++) {
            final GroupTarget t = targets.get(i);
            if (t == null) continue;
            TextView item = new TextView(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinHeight(dp(context, 54));
            item.setPadding(dp(context, 14), 0, dp(context, 14), 0);
            item.setTextSize(16);
            item.setTextColor(Color.rgb(31, 41, 55));
            // My-group rows get bold text, a star prefix with a trailing label, and a blue-tinted
            // rounded background with a blue border; other rows get a grey one.
            item.setTypeface(Typeface.DEFAULT, t.isMyGroup ? Typeface.BOLD : Typeface.NORMAL);
            String label = t.getDisplayName();
            if (t.isMyGroup) {
                label = "★ " + label + "     내 모둠";
            }
            item.setText(label);
            item.setBackground(t.isMyGroup
                    ? roundRect(Color.rgb(232, 244, 255), dp(context, 12), Color.rgb(47, 128, 237), dp(context, 1))
                    : roundRect(Color.rgb(248, 250, 252), dp(context, 12), Color.rgb(226, 232, 240), dp(context, 1)));
            // A tap dismisses the dialog first, then calls requestShareToGroup with the socket
            // current at tap time rather than at dialog open; that method repeats every check.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        TGMainSocket socket = TGMainSocket.getCurrentInstance();
                        Log.d(TAG, "group selected target=" + t
                                + " no=" + t.no
                                + " name=" + t.name
                                + " display=" + t.getDisplayName()
                                + " myGroup=" + t.isMyGroup
                                + " socket=" + describeSocket(socket));
                        if (dialog != null) dialog.dismiss();
                        requestShareToGroup(socket, t);
                    } catch (Throwable e) {
                        Log.e(TAG, "group select click fail", e);
                        showToast("화면 보내기 요청에 실패했습니다.");
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 54));
            lp.topMargin = dp(context, 10);
            list.addView(item, lp);
        }

        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollLp.topMargin = dp(context, hasMyGroup ? 14 : 12);
        // With five or more targets the list is capped at 260dp and scrolls; fewer targets wrap to
        // their content.
        if (targets.size() >= 5) {
            scrollLp.height = dp(context, 260);
        }
        root.addView(scroll, scrollLp);

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        Button close = new Button(context);
        close.setText("닫기");
        close.setTextColor(Color.rgb(0, 150, 136));
        close.setAllCaps(false);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    try { dialog.dismiss(); } catch (Throwable ignored) {}
                }
            }
        });
        actions.addView(close, new LinearLayout.LayoutParams(dp(context, 92), dp(context, 44)));
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = dp(context, 10);
        root.addView(actions, actionsLp);
        return root;
    }

    // ==========================================================
    // START SHARE TO GROUP
    // ==========================================================

    public static boolean requestShareToGroup(TGMainSocket socket, GroupTarget target) {
        // Returns true once the send is queued on a background thread, not when it is delivered; a
        // later send failure shows only a toast. Checks run in order: target, policy, group
        // membership, socket presence, then connection flag and writability. Each failure toasts
        // and returns false.
        Log.d(TAG, "requestShareToGroup enter allowed=" + groupShareAllowed
                + " target=" + target
                + " socket=" + describeSocket(socket)
                + " user=" + getCurrentUserName());
        if (target == null) {
            Log.w(TAG, "requestShareToGroup blocked: target null");
            showToast("보낼 모둠을 선택해 주세요.");
            return false;
        }
        if (!groupShareAllowed) {
            Log.w(TAG, "requestShareToGroup blocked: policy off");
            showToast("선생님 허용 후 사용할 수 있습니다.");
            return false;
        }
        // The number is checked with the first non-blank of name, group name and display name,
        // matching the check applied when the list was built.
        if (!isGroupUser(target.no, firstNonEmpty(target.name, target.groupName, target.getDisplayName()))) {
            Log.w(TAG, "requestShareToGroup blocked: target is not group no=" + target.no + " name=" + target.name);
            showToast("모둠 사용자에게만 보낼 수 있습니다.");
            return false;
        }
        if (socket == null) {
            Log.w(TAG, "requestShareToGroup blocked: TGMainSocket current instance is null");
            showToast("선생님 PC와 연결되어 있지 않습니다.");
            return false;
        }
        if (!App.CONN || !socket.isWritable()) {
            Log.w(TAG, "requestShareToGroup blocked: main socket not writable appConn=" + App.CONN + " socket=" + describeSocket(socket));
            showToast("선생님 PC와 연결되어 있지 않습니다.");
            return false;
        }

        try {
            // Payload holds the source identity from the current user and the target identity from
            // the chosen entry, with null fields sent as empty strings. It also has fixed capture
            // values: high quality, 1920x1080, 15 fps, 4,000,000 bitrate.
            JSONObject json = new JSONObject();
            json.put("action", "request");
            json.put("sourceName", getCurrentUserName());
            json.put("sourceNo", getCurrentUserNo());
            json.put("targetGroupNo", target.no == null ? "" : target.no);
            json.put("targetGroupName", target.name == null ? "" : target.name);
            json.put("targetClientId", target.clientId != null ? target.clientId : "");
            json.put("targetType", "group");
            json.put("quality", "high");
            json.put("w", 1920);
            json.put("h", 1080);
            json.put("fps", 15);
            json.put("bitrate", 4_000_000);

            final String payload = json.toString();
            Log.d(TAG, "requestShareToGroup queue cmd=-128 payload=" + payload);
            // The write runs on a daemon thread so a blocking socket send does not stall the
            // calling thread, such as the UI thread that row taps run on, and the thread does not
            // keep the process alive.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "requestShareToGroup background sending cmd=-128 socket=" + describeSocket(socket) + " payloadLen=" + payload.length());
                        boolean sent = socket.sendCmd((byte) -128, new CmdString(payload));
                        Log.d(TAG, "requestShareToGroup background send result=" + sent + " payloadLen=" + payload.length());
                        if (!sent) {
                            showToast("화면 보내기 요청 전송에 실패했습니다.");
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "requestShareToGroup background send fail", e);
                        showToast("화면 보내기 요청에 실패했습니다.");
                    }
                }
            }, "GroupScreenShareSend");
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "requestShareToGroup fail", e);
            showToast("화면 보내기 요청에 실패했습니다.");
            return false;
        }
    }

    public static boolean stopCurrentShare(TGMainSocket socket) {
        // When the sender is not running and has no current or last stream id, this toasts and
        // returns false. Otherwise it returns true at once and shows the ended toast before the
        // background stop has finished.
        String streamId = StudentGroupScreenShareH264Sender.getCurrentOrLastStreamId();
        boolean running = StudentGroupScreenShareH264Sender.isRunning();
        Log.d(TAG, "stopCurrentShare enter running=" + running
                + " streamId=" + streamId
                + " socket=" + describeSocket(socket)
                + " user=" + getCurrentUserName());
        if (!running && TextUtils.isEmpty(streamId)) {
            showToast("전송 중인 화면이 없습니다.");
            return false;
        }

        final TGMainSocket finalSocket = socket;
        // Whether a sourceStop message can be sent is decided now, on the caller's thread, not
        // when the worker runs.
        final boolean canSendStop = finalSocket != null && App.CONN && finalSocket.isWritable();
        final String finalStreamId = streamId == null ? "" : streamId;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sourceStopSent = false;
                if (canSendStop) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("action", "sourceStop");
                        json.put("streamId", finalStreamId);
                        json.put("sourceName", getCurrentUserName());
                        json.put("sourceNo", getCurrentUserNo());
                        json.put("reason", "user-stop");
                        String payload = json.toString();
                        sourceStopSent = finalSocket.sendCmd((byte) -128, new CmdString(payload));
                        Log.d(TAG, "stopCurrentShare sourceStop send result=" + sourceStopSent
                                + " streamId=" + finalStreamId
                                + " payloadLen=" + payload.length());
                    } catch (Throwable e) {
                        Log.e(TAG, "stopCurrentShare sourceStop send fail", e);
                    }
                } else {
                    Log.w(TAG, "stopCurrentShare: main socket not writable, local stop only appConn=" + App.CONN + " socket=" + describeSocket(finalSocket));
                }

                // After a successful sourceStop send, the local stop is delayed by 120 ms. When
                // the send failed or was skipped, the local stop follows at once.
                if (sourceStopSent) {
                    try { Thread.sleep(120L); } catch (Throwable ignored) {}
                }

                try {
                    StudentGroupScreenShareH264Sender.stop("user-stop");
                } catch (Throwable e) {
                    Log.e(TAG, "local group share stop failed", e);
                }
            }
        }, "GroupScreenShareStopSend");
        t.setDaemon(true);
        t.start();

        showToast("모둠전송을 종료했습니다.");
        return true;
    }

    public static boolean stopCurrentShareByHostCommand(TGMainSocket socket, String requestedStreamId, String reason) {
        // A non-empty requested id overrides the sender's current or last id, and a blank reason
        // becomes "host-stop". Unlike stopCurrentShare this runs synchronously, sends nothing and
        // shows no toast.
        String streamId = StudentGroupScreenShareH264Sender.getCurrentOrLastStreamId();
        if (!TextUtils.isEmpty(requestedStreamId)) {
            streamId = requestedStreamId;
        }
        boolean running = StudentGroupScreenShareH264Sender.isRunning();
        String finalReason = TextUtils.isEmpty(reason) ? "host-stop" : reason;
        Log.d(TAG, "stopCurrentShareByHostCommand enter running=" + running
                + " streamId=" + streamId
                + " requested=" + requestedStreamId
                + " reason=" + finalReason
                + " socket=" + describeSocket(socket)
                + " user=" + getCurrentUserName());
        // Returns false when nothing runs and no id is known, or when the stop throws; with an id
        // only that stream is stopped, otherwise whatever is running.
        if (!running && TextUtils.isEmpty(streamId)) {
            return false;
        }

        try {
            if (!TextUtils.isEmpty(streamId)) {
                StudentGroupScreenShareH264Sender.stopForStream(streamId, finalReason);
            } else {
                StudentGroupScreenShareH264Sender.stop(finalReason);
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "host command group share stop failed", e);
            return false;
        }
    }

    public static boolean canReceiveGroupShareOnThisDevice() {
        return isCurrentDeviceGroupUser();
    }

    public static boolean isCurrentDeviceGroupUser() {
        // Both the user name and the device name are checked against the name rules only, with an
        // empty number, so the number threshold in isGroupUser plays no part here.
        String userName = getCurrentUserName();
        String devName = App.DB != null && App.DB.DEV_NAME != null ? App.DB.DEV_NAME : "";
        return isGroupUser("", userName) || isGroupUser("", devName);
    }

    public static String getCurrentUserName() {
        // A non-zero PTIME with a non-empty PUSER_NAME takes precedence over USR_NAME; any
        // exception yields an empty string.
        try {
            if (App.DB == null) return "";
            if (App.DB.PTIME != 0L && !TextUtils.isEmpty(App.DB.PUSER_NAME)) {
                return App.DB.PUSER_NAME.trim();
            }
            return App.DB.USR_NAME == null ? "" : App.DB.USR_NAME.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static String getCurrentUserNo() {
        try {
            // Keeps only digits from the part before the first dash. Example: "305-A" gives "305",
            // "A" gives "", and "모둠 4" (no dash) gives "4".
            String name = getCurrentUserName();
            if (TextUtils.isEmpty(name)) return "";
            int dash = name.indexOf('-');
            String no = dash >= 0 ? name.substring(0, dash) : name;
            return no == null ? "" : no.replaceAll("[^0-9]", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static boolean isGroupUser(String no, String name) {
        // True when the number's digits reach the threshold or the name matches one of the naming
        // rules; both inputs are trimmed, and null is treated as empty.
        String n = no == null ? "" : no.trim();
        String nm = name == null ? "" : name.trim();

        // Student numbers of 300 and above are treated as group users.
        try {
            if (!n.isEmpty()) {
                // All digits are joined before parsing, so "3-05" becomes 305 and passes; a digit
                // run too long for int throws, is ignored, and the name rules still apply.
                String digits = n.replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) {
                    int code = Integer.parseInt(digits);
                    if (code >= 300) return true;
                }
            }
        } catch (Throwable ignored) {
        }

        if (!nm.isEmpty()) {
            String lower = nm.toLowerCase(Locale.ROOT);
            // Case-insensitive "group" anywhere plus any digit anywhere, so "Group 3" and "3group"
            // both pass.
            if (lower.contains("group") && lower.matches(".*\\d+.*")) return true;
            if (GROUP_NAME_PATTERN.matcher(nm).find()) return true;
            // 예: 202-모둠4, 모둠4-202 같은 경우를 허용
            if (nm.matches("^\\d+\\s*[-_]\\s*모둠\\s*\\d+.*")) return true;
            if (nm.matches("^모둠\\s*\\d+.*")) return true;
        }
        return false;
    }

    public static void showDenyMessage(String reason, String message) {
        // A non-blank message wins; otherwise the reason code picks a fixed message, and unknown
        // or null reasons get the generic refusal.
        String msg = message == null ? "" : message.trim();
        if (msg.isEmpty()) {
            if ("not_group_target".equals(reason)) msg = "모둠 사용자에게만 보낼 수 있습니다.";
            else if ("not_allowed".equals(reason)) msg = "선생님 허용 후 사용할 수 있습니다.";
            else if ("target_offline".equals(reason)) msg = "선택한 모둠이 연결되어 있지 않습니다.";
            else msg = "화면 보내기가 허용되지 않았습니다.";
        }
        showToast(msg);
    }

    public static void showToast(final String msg) {
        // Does nothing for empty text or a missing app context; otherwise the toast is posted to
        // the main thread, so worker threads such as the send threads can call this.
        if (TextUtils.isEmpty(msg) || App.CTX == null) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(App.CTX, msg, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * First looks for the marker followed by digits and returns those digits. Otherwise all digits
     * are joined, and values 301 and up give value minus 300. Examples: "A 모둠7" gives 7, "305"
     * gives 5, "300" and "12" give 0. Parse failures such as overflow also give 0.
     */
    private static int parseGroupNo(String text) {
        try {
            if (TextUtils.isEmpty(text)) return 0;
            Matcher m = Pattern.compile("모둠\\s*(\\d+)").matcher(text);
            if (m.find()) return Integer.parseInt(m.group(1));
            String digits = text.replaceAll("[^0-9]", "");
            if (!TextUtils.isEmpty(digits)) {
                int code = Integer.parseInt(digits);
                if (code >= 301) return Math.max(1, code - 300);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Converts dp to pixels by rounding value times density; a null context or resources uses
     * density 1, and an exception returns the value unchanged. Example: 54 at density 2.75 is
     * 148.5, rounded to 149.
     */
    private static int dp(Context ctx, int v) {
        try {
            float d = (ctx == null || ctx.getResources() == null) ? 1f : ctx.getResources().getDisplayMetrics().density;
            return Math.round(v * d);
        } catch (Throwable ignored) {
            return v;
        }
    }

    /**
     * Falls back to 420dp when the metrics cannot be read, such as with a null context; in that
     * case dp also sees a null context and returns 420.
     */
    private static int getScreenWidth(Context ctx) {
        try {
            return ctx.getResources().getDisplayMetrics().widthPixels;
        } catch (Throwable ignored) {
            return dp(ctx, 420);
        }
    }

    /**
     * The stroke is set only for a positive width, so passing 0 for both stroke values gives a
     * borderless fill, as the dialog root does.
     */
    private static GradientDrawable roundRect(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        if (strokeWidth > 0) {
            d.setStroke(strokeWidth, strokeColor);
        }
        return d;
    }

    /**
     * Returns the first argument with non-whitespace content, trimmed; all null or blank gives an
     * empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    /**
     * The name must match exactly after trimming, case included. Otherwise the trimmed target
     * number is compared with the digits-only value from getCurrentUserNo, so "s305" does not
     * equal "305". An empty value on either side never matches.
     */
    private static boolean isSameAsCurrentUser(String targetNo, String targetName, String clientId) {
        try {
            String myName = getCurrentUserName();
            String myNo = getCurrentUserNo();
            String no = targetNo == null ? "" : targetNo.trim();
            String name = targetName == null ? "" : targetName.trim();

            // clientId는 판단에 사용하지 않고, 학생번호/이름 기준으로만 내 PC를 판별한다.
            if (!TextUtils.isEmpty(myName) && !TextUtils.isEmpty(name) && myName.equals(name)) return true;
            if (!TextUtils.isEmpty(myNo) && !TextUtils.isEmpty(no) && myNo.equals(no)) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Immutable entry. The full constructor trims every string and turns null into an empty
     * string; the shorter constructors delegate to it with empty extras, groupNo 0 and not mine.
     */
    public static final class GroupTarget {
        public final String no;
        public final String name;
        public final String clientId;
        public final int groupNo;
        public final String groupName;
        public final String displayName;
        public final boolean isMyGroup;

        public GroupTarget(String no, String name) {
            this(no, name, "");
        }

        public GroupTarget(String no, String name, String clientId) {
            this(no, name, clientId, "", "", 0, false);
        }

        public GroupTarget(String no, String name, String clientId, String displayName, String groupName, int groupNo, boolean isMyGroup) {
            this.no = no == null ? "" : no.trim();
            this.name = name == null ? "" : name.trim();
            this.clientId = clientId == null ? "" : clientId.trim();
            this.groupNo = groupNo;
            this.groupName = groupName == null ? "" : groupName.trim();
            String dn = displayName == null ? "" : displayName.trim();
            // Display name takes the explicit display name first, then the group name, then
            // normalizeDisplayName. Example: new GroupTarget("305", "") has groupNo 0, so "305"
            // parses to 5 and gives "모둠5".
            this.displayName = TextUtils.isEmpty(dn) ? (TextUtils.isEmpty(this.groupName) ? normalizeDisplayName(this.name, this.no, groupNo) : this.groupName) : dn;
            this.isMyGroup = isMyGroup;
        }

        public String getDisplayName() {
            // Returns the stored display name and derives one from name, number and groupNo only
            // when it is empty.
            if (!TextUtils.isEmpty(displayName)) return displayName;
            return normalizeDisplayName(name, no, groupNo);
        }

        private static String normalizeDisplayName(String name, String no, int groupNo) {
            // Order: a positive groupNo, else a number parsed from name or number; then the
            // trimmed name, then the trimmed number, then the bare marker word.
            int g = groupNo > 0 ? groupNo : parseGroupNo(firstNonEmpty(name, no));
            if (g > 0) return "모둠" + g;
            String nm = name == null ? "" : name.trim();
            if (!nm.isEmpty()) return nm;
            if (no != null && !no.trim().isEmpty()) return no.trim();
            return "모둠";
        }

        @Override
        public String toString() {
            // Returns the display name, which is what the "targets=" and "target=" log lines print
            // for each entry.
            return getDisplayName();
        }
    }
}
