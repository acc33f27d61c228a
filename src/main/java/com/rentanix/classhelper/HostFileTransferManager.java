/*
 * Keeps a process-wide queue of files a student asks to send to the teacher's computer and works
 * through it one request at a time. enqueueFile adds PENDING items keyed by source, URI and name.
 * startQueuedTransfers marks the first pending item SENDING, records it as activeKey under a fresh
 * generation, arms a 60-second timeout on the main looper, and hands the key to a single
 * background thread that resolves a path and issues the request. The slot is freed by
 * handleHostFileSendResult, by the timeout, or by an immediate failure, and only a result chains
 * to the next pending item. All queue state is static and guarded by QUEUE_LOCK, and each change
 * is announced with a package-scoped broadcast so screens can re-read a snapshot.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HostFileTransferManager {

    private static final String TAG = "TeacherSend";
    private static final String PREFS_FILE_SEND_POLICY = "host_file_send_policy";
    public static final String ACTION_HOST_FILE_SEND_RESULT = "com.rentanix.classhelper.ACTION_HOST_FILE_SEND_RESULT";
    public static final String ACTION_TRANSFER_QUEUE_CHANGED = "com.rentanix.classhelper.ACTION_TRANSFER_QUEUE_CHANGED";
    public static final String ACTION_STUDENT_FILE_SEND_POLICY_CHANGED = "com.rentanix.classhelper.ACTION_STUDENT_FILE_SEND_POLICY_CHANGED";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ALLOW_STUDENT_FILE_SEND = "allow_student_file_send";
    private static final String KEY_ALLOW_STUDENT_FILE_SEND = "allow_student_file_send";
    private static final long AUTO_CLOSE_DELAY_MS = 3000L;
    /**
     * 60 × 1000 = 60,000 ms, which is how long a started request may stay SENDING before the
     * timeout marks it FAILED.
     */
    private static final long SEND_RESULT_TIMEOUT_MS = 60L * 1000L;

    /**
     * Items move from PENDING to SENDING to DONE or FAILED. CANCELED is only reached from PENDING.
     * enqueueFile and clearFinishedItems treat DONE, FAILED and CANCELED alike as finished.
     */
    public enum Status {
        PENDING,
        SENDING,
        DONE,
        FAILED,
        CANCELED
    }

    /**
     * Identity fields are final. status, message, finishedAt and remotePath are changed here only
     * while QUEUE_LOCK is held, and outside callers receive copies from getQueueSnapshot.
     */
    public static final class QueueItem {
        public final String key;
        public final String sourceName;
        public final String displayName;
        public final Uri fileUri;
        public final String mimeType;
        /**
         * Taken from DocumentFile.length() at enqueue time and not refreshed when the item is
         * re-armed or sent.
         */
        public long fileSize;

        public Status status;
        public String message;
        public long queuedAt;
        public long finishedAt;
        public String remotePath;

        QueueItem(String key,
                  String sourceName,
                  String displayName,
                  Uri fileUri,
                  String mimeType,
                  long fileSize) {
            this.key = key;
            this.sourceName = sourceName;
            this.displayName = displayName;
            this.fileUri = fileUri;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
            this.status = Status.PENDING;
            this.message = "전송 대기";
            this.queuedAt = System.currentTimeMillis();
        }

        /**
         * The constructor resets status to PENDING and queuedAt to now, so the assignments that
         * follow restore them; without them every snapshot would show fresh pending items.
         */
        QueueItem copy() {
            QueueItem q = new QueueItem(
                    key,
                    sourceName,
                    displayName,
                    fileUri,
                    mimeType,
                    fileSize
            );
            q.status = status;
            q.message = message;
            q.queuedAt = queuedAt;
            q.finishedAt = finishedAt;
            q.remotePath = remotePath;
            return q;
        }
    }

    /**
     * A single thread means the preparation of send requests runs one at a time, in submission
     * order.
     */
    private static final ExecutorService SEND_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static final Object QUEUE_LOCK = new Object();
    /**
     * Insertion order of this LinkedHashMap is the send order, and re-arming an existing key keeps
     * its original place.
     */
    private static final LinkedHashMap<String, QueueItem> QUEUE = new LinkedHashMap<>();

    /**
     * Non-empty exactly while one request is outstanding; every path that starts a send first
     * checks it is empty.
     */
    private static String activeKey = null;
    /**
     * Set by cancelQueuedTransfers and cleared by startQueuedTransfers and resetQueue; while set,
     * a result does not chain to the next item.
     */
    private static boolean cancelRequested = false;
    /**
     * Bumped on every start and release so a delayed timeout can tell whether its request is still
     * the current one. For example, a send started at 5 becomes 6 when its result arrives, and the
     * later timeout holding 5 does nothing.
     */
    private static long activeGeneration = 0L;

    private HostFileTransferManager() {
    }

    public static boolean isStudentFileSendAllowed(Context context) {
        if (context == null) return false;
        try {
            // Returns false when the value was never written and when reading preferences throws.
            return context.getApplicationContext()
                    .getSharedPreferences(PREFS_FILE_SEND_POLICY, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ALLOW_STUDENT_FILE_SEND, false);
        } catch (Exception e) {
            Log.e(TAG, "isStudentFileSendAllowed failed", e);
            return false;
        }
    }

    public static void setStudentFileSendAllowed(Context context, boolean allow) {
        if (context == null) return;

        Context app = context.getApplicationContext();

        try {
            // apply() writes to disk later but updates the in-memory value at once, so a following
            // isStudentFileSendAllowed already sees the new value.
            app.getSharedPreferences(PREFS_FILE_SEND_POLICY, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_ALLOW_STUDENT_FILE_SEND, allow)
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "setStudentFileSendAllowed failed", e);
        }

        // The broadcast goes out even if the write threw, and it carries the requested value, not
        // one read back.
        broadcastStudentFileSendPolicyChanged(app, allow);
    }

    public static boolean resetQueue(Context context) {
        if (context == null) return false;

        Context app = context.getApplicationContext();

        synchronized (QUEUE_LOCK) {
            // A reset is refused while a request is outstanding; listeners still get a broadcast
            // so they can refresh, and the caller gets false.
            if (!TextUtils.isEmpty(activeKey)) {
                broadcastQueueChanged(app);
                return false;
            }

            cancelRequested = false;
            activeGeneration++;
            QUEUE.clear();
        }

        // Only staging entries older than six hours are removed, so a reset does not delete
        // recently staged copies.
        cleanupStaging(app);
        broadcastQueueChanged(app);
        return true;
    }

    public static boolean enqueueFile(Context context,
                                      String sourceName,
                                      DocumentFile file) {
        if (context == null) return false;

        // The policy check comes before any file access, and the toast is posted to the main
        // thread, so this check may be called off it.
        if (!isStudentFileSendAllowed(context)) {
            toast(context, "선생님이 학생 파일 전송을 허용하지 않았습니다.");
            return false;
        }

        if (file == null || !file.exists() || !file.isFile()) {
            toast(context, "전송할 파일을 확인할 수 없습니다.");
            return false;
        }

        // An empty name becomes a fixed placeholder, so the key always ends with a non-empty name
        // part.
        String displayName = safeName(file);
        String key = buildQueueKey(sourceName, file.getUri(), displayName);

        synchronized (QUEUE_LOCK) {
            // A duplicate key is never added again. A finished item is re-armed to PENDING in its
            // old queue position, a PENDING or SENDING one is left untouched, and both cases
            // report true.
            QueueItem existing = QUEUE.get(key);
            if (existing != null) {
                if (existing.status == Status.DONE
                        || existing.status == Status.FAILED
                        || existing.status == Status.CANCELED) {
                    existing.status = Status.PENDING;
                    existing.message = "전송 대기";
                    existing.finishedAt = 0L;
                }
                broadcastQueueChanged(context);
                return true;
            }

            // getType() may return null; length() is read once here.
            QUEUE.put(key, new QueueItem(
                    key,
                    sourceName,
                    displayName,
                    file.getUri(),
                    file.getType(),
                    file.length()
            ));
        }

        // Staging cleanup runs only when a genuinely new item was added.
        cleanupStaging(context);
        broadcastQueueChanged(context);
        return true;
    }

    /**
     * Returns copies built under the lock, so callers can read them freely without seeing or
     * changing live items.
     */
    public static List<QueueItem> getQueueSnapshot() {
        synchronized (QUEUE_LOCK) {
            List<QueueItem> list = new ArrayList<>();
            for (QueueItem value : QUEUE.values()) {
                list.add(value.copy());
            }
            return list;
        }
    }

    public static boolean hasActiveTransfer() {
        synchronized (QUEUE_LOCK) {
            return !TextUtils.isEmpty(activeKey);
        }
    }

    public static int getCompletedCount() {
        synchronized (QUEUE_LOCK) {
            int done = 0;
            for (QueueItem item : QUEUE.values()) {
                if (item.status == Status.DONE) done++;
            }
            return done;
        }
    }

    public static int getTotalCount() {
        synchronized (QUEUE_LOCK) {
            return QUEUE.size();
        }
    }

    /**
     * True only when the queue is non-empty, nothing is active, and every item is DONE or
     * CANCELED. For example, DONE plus CANCELED closes, while DONE plus FAILED stays open.
     */
    public static boolean shouldAutoClose() {
        synchronized (QUEUE_LOCK) {
            if (QUEUE.isEmpty()) return false;
            if (!TextUtils.isEmpty(activeKey)) return false;

            for (QueueItem item : QUEUE.values()) {
                if (item.status == Status.PENDING || item.status == Status.SENDING) {
                    return false;
                }
                if (item.status == Status.FAILED) {
                    return false;
                }
            }
            return true;
        }
    }

    public static void startQueuedTransfers(Context context) {
        if (context == null) return;

        Context app = context.getApplicationContext();
        QueueItem nextItem = null;
        long generation = 0L;

        synchronized (QUEUE_LOCK) {
            // Starting again clears an earlier cancel, so results will chain once more.
            cancelRequested = false;

            if (!TextUtils.isEmpty(activeKey)) {
                broadcastQueueChanged(app);
                return;
            }

            nextItem = findNextPendingLocked();
            if (nextItem == null) {
                broadcastQueueChanged(app);
                return;
            }

            nextItem.status = Status.SENDING;
            nextItem.message = "전송 요청 중";
            activeKey = nextItem.key;
            // The pre-increment gives this request its own generation, which the timeout captures
            // below.
            generation = ++activeGeneration;
        }

        broadcastQueueChanged(app);
        // The timeout is armed before the background work, so it also covers path resolution and
        // any staging copy.
        scheduleSendResultTimeout(app, nextItem.key, generation);
        requestSendAsync(app, nextItem.key);
    }

    /**
     * Only PENDING items become CANCELED. The active request is not interrupted, only relabeled,
     * and cancelRequested stops handleHostFileSendResult from starting the next item.
     */
    public static void cancelQueuedTransfers(Context context) {
        if (context == null) return;

        synchronized (QUEUE_LOCK) {
            cancelRequested = true;

            for (QueueItem item : QUEUE.values()) {
                if (item.status == Status.PENDING) {
                    item.status = Status.CANCELED;
                    item.message = "전송 취소";
                    item.finishedAt = System.currentTimeMillis();
                }
            }

            if (!TextUtils.isEmpty(activeKey)) {
                QueueItem active = QUEUE.get(activeKey);
                if (active != null) {
                    active.message = "현재 전송 요청 완료 후 중단";
                }
            }
        }

        broadcastQueueChanged(context.getApplicationContext());
    }

    public static void clearFinishedItems(Context context) {
        if (context == null) return;

        synchronized (QUEUE_LOCK) {
            List<String> removeKeys = new ArrayList<>();

            // Keys are collected first and removed in a second loop, because removing from the map
            // while iterating its entrySet would throw ConcurrentModificationException.
            for (Map.Entry<String, QueueItem> entry : QUEUE.entrySet()) {
                QueueItem item = entry.getValue();
                if (item.status == Status.DONE
                        || item.status == Status.FAILED
                        || item.status == Status.CANCELED) {
                    removeKeys.add(entry.getKey());
                }
            }

            for (String key : removeKeys) {
                QUEUE.remove(key);
            }
        }

        broadcastQueueChanged(context.getApplicationContext());
    }

    /**
     * The result names no item, so it is applied to whatever key is active. With nothing active,
     * nothing is marked, but the next pending item may still be started.
     */
    public static void handleHostFileSendResult(Context context, String message) {
        if (context == null) return;

        Context app = context.getApplicationContext();
        boolean shouldStartNext = false;

        synchronized (QUEUE_LOCK) {
            if (!TextUtils.isEmpty(activeKey)) {
                QueueItem item = QUEUE.get(activeKey);
                if (item != null) {
                    // The outcome comes only from a keyword scan of the text; a null or empty
                    // message counts as success and gets the default completion text.
                    boolean failed = isFailureMessage(message);
                    item.status = failed ? Status.FAILED : Status.DONE;
                    item.message = TextUtils.isEmpty(message)
                            ? (failed ? "전송 실패" : "전송 완료")
                            : message;
                    item.finishedAt = System.currentTimeMillis();
                }
                activeKey = null;
                // Releasing bumps the generation, so the timeout armed for this request finds a
                // mismatch and does nothing.
                activeGeneration++;
            }

            // The decision is made under the lock, but startQueuedTransfers is called after it is
            // released and takes the lock itself.
            shouldStartNext = !cancelRequested && findNextPendingLocked() != null;
        }

        broadcastQueueChanged(app);

        if (shouldStartNext) {
            startQueuedTransfers(app);
        }
    }


    private static void scheduleSendResultTimeout(Context context, String key, long generation) {
        if (context == null || TextUtils.isEmpty(key)) return;

        final Context app = context.getApplicationContext();
        // The lambda captures the key and generation of this start, and
        // completeActiveTimeoutIfNeeded compares them against the current state.
        MAIN_HANDLER.postDelayed(() -> completeActiveTimeoutIfNeeded(app, key, generation), SEND_RESULT_TIMEOUT_MS);
    }

    private static void completeActiveTimeoutIfNeeded(Context context, String key, long generation) {
        if (context == null || TextUtils.isEmpty(key)) return;

        synchronized (QUEUE_LOCK) {
            // Either a different active key or a moved generation means this request already ended
            // or was replaced, so the stale timeout exits.
            if (!TextUtils.equals(activeKey, key) || activeGeneration != generation) {
                return;
            }

            QueueItem item = QUEUE.get(key);
            if (item != null && item.status == Status.SENDING) {
                item.status = Status.FAILED;
                item.message = "전송 응답 시간이 초과되었습니다.";
                item.finishedAt = System.currentTimeMillis();
            }

            activeKey = null;
            activeGeneration++;
            // The next item is not started here: the late answer carries no key and would be
            // taken as its result. It starts with that answer, or when the user starts again.
        }

        broadcastQueueChanged(context.getApplicationContext());
    }

    /**
     * Runs on SEND_EXECUTOR. The item is looked up again by key, and if the key is gone the method
     * only broadcasts and returns.
     */
    private static void requestSendAsync(Context context, String key) {
        SEND_EXECUTOR.execute(() -> {
            QueueItem item;
            synchronized (QUEUE_LOCK) {
                item = QUEUE.get(key);
            }

            if (item == null) {
                broadcastQueueChanged(context);
                return;
            }

            try {
                // The DocumentFile is rebuilt from the stored URI, since only the URI was kept at
                // enqueue time.
                DocumentFile file = recoverDocumentFile(context, item);
                if (file == null || !file.exists() || !file.isFile()) {
                    completeImmediateFailure(context, key, "전송할 파일을 확인할 수 없습니다.");
                    return;
                }

                // Sending requires ConnService.CSS and its MSK to be non-null and App.CONN to be
                // true; otherwise the item fails at once and the slot is released.
                if (!(ConnService.CSS != null && ConnService.CSS.MSK != null)
                        || !App.CONN) {
                    completeImmediateFailure(context, key, "선생님 컴퓨터와 연결된 상태에서만 전송할 수 있습니다.");
                    return;
                }

                // For SHARED items this copies the file into the staging folder on this background
                // thread.
                String remotePath = resolveRemotePath(context, item.sourceName, file);
                if (TextUtils.isEmpty(remotePath)) {
                    completeImmediateFailure(context, key, "전송할 파일 경로를 확인할 수 없습니다.");
                    return;
                }

                synchronized (QUEUE_LOCK) {
                    QueueItem cur = QUEUE.get(key);
                    if (cur != null) {
                        cur.remotePath = remotePath;
                        cur.message = "선생님 컴퓨터로 전송 요청 중";
                    }
                }

                broadcastQueueChanged(context);

                // MSK is read again here, because the earlier check may no longer hold; a null or
                // a false return from requestHostFileSend is treated as an immediate failure.
                TGSocket msk = (ConnService.CSS != null) ? ConnService.CSS.MSK : null;
                if (msk == null || !msk.requestHostFileSend(remotePath)) {
                    completeImmediateFailure(context, key, "선생님께 전송 요청에 실패했습니다.");
                    return;
                }

                // 요청이 성공하면 activeKey를 유지한다.
                // 결과는 handleHostFileSendResult 또는 응답 시간 초과 처리에서 반영된다.
            } catch (Exception e) {
                // Any exception while preparing or requesting also releases the slot through
                // completeImmediateFailure, so activeKey is not left set.
                Log.e(TAG, "requestSendAsync failed", e);
                completeImmediateFailure(context, key, "선생님께 전송 요청에 실패했습니다.");
            }
        });
    }

    /**
     * Releases the slot only if it still belongs to this key, so a late failure cannot free a
     * newer request. Unlike a result, and like a timeout, this does not start the next pending
     * item; it waits for another startQueuedTransfers call.
     */
    private static void completeImmediateFailure(Context context, String key, String message) {
        synchronized (QUEUE_LOCK) {
            QueueItem item = QUEUE.get(key);
            if (item != null) {
                item.status = Status.FAILED;
                item.message = message;
                item.finishedAt = System.currentTimeMillis();
            }

            if (TextUtils.equals(activeKey, key)) {
                activeKey = null;
                activeGeneration++;
            }
        }

        broadcastQueueChanged(context.getApplicationContext());
    }

    /**
     * The caller must hold QUEUE_LOCK. Returns the earliest-inserted PENDING item, or null.
     */
    private static QueueItem findNextPendingLocked() {
        for (QueueItem item : QUEUE.values()) {
            if (item.status == Status.PENDING) {
                return item;
            }
        }
        return null;
    }

    private static void broadcastQueueChanged(Context context) {
        try {
            Intent intent = new Intent(ACTION_TRANSFER_QUEUE_CHANGED);
            // setPackage limits delivery to receivers inside this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "broadcastQueueChanged failed", e);
        }
    }

    private static void broadcastStudentFileSendPolicyChanged(Context context, boolean allow) {
        if (context == null) return;

        try {
            Intent intent = new Intent(ACTION_STUDENT_FILE_SEND_POLICY_CHANGED);
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_ALLOW_STUDENT_FILE_SEND, allow);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "broadcastStudentFileSendPolicyChanged failed", e);
        }
    }

    /**
     * A null sourceName becomes empty, so null and "" share keys. For example, null, some URI and
     * "a.txt" give "|" + uri + "|a.txt".
     */
    private static String buildQueueKey(String sourceName, Uri uri, String displayName) {
        return (sourceName == null ? "" : sourceName)
                + "|" + String.valueOf(uri)
                + "|" + displayName;
    }

    private static String safeName(DocumentFile file) {
        String name = file != null ? file.getName() : null;
        return TextUtils.isEmpty(name) ? "이름없는파일" : name;
    }

    /**
     * Matches any listed Korean or English keyword anywhere in the text. Lowercasing only affects
     * the English ones: "Upload FAILED" becomes "upload failed", which contains "failed", so it
     * counts as a failure.
     */
    private static boolean isFailureMessage(String message) {
        if (TextUtils.isEmpty(message)) return false;
        String lower = message.toLowerCase(Locale.KOREA);
        return lower.contains("실패")
                || lower.contains("오류")
                || lower.contains("취소")
                || lower.contains("불가")
                || lower.contains("없습")
                || lower.contains("초과")
                || lower.contains("timeout")
                || lower.contains("time out")
                || lower.contains("failed")
                || lower.contains("error");
    }

    /**
     * file: URIs are rebuilt from their path with fromFile; any other scheme goes through
     * fromSingleUri. Exceptions yield null, which the caller reports as a missing file.
     */
    private static DocumentFile recoverDocumentFile(Context context, QueueItem item) {
        if (item == null || item.fileUri == null) return null;

        try {
            if ("file".equalsIgnoreCase(item.fileUri.getScheme())) {
                return DocumentFile.fromFile(new File(item.fileUri.getPath()));
            }
            return DocumentFile.fromSingleUri(context, item.fileUri);
        } catch (Exception e) {
            Log.e(TAG, "recoverDocumentFile failed", e);
            return null;
        }
    }

    /**
     * Tries the branches in order. RECEIVE and SEND build the path from their folder plus the file
     * name, not from the URI, and an empty TGF.getSubPath result falls through to the later
     * branches. SHARED stages a copy. A file: URI is the last resort. Anything else yields null.
     */
    private static String resolveRemotePath(Context context, String sourceName, DocumentFile file) {
        try {
            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName)) return null;

            if ("RECEIVE".equalsIgnoreCase(sourceName)) {
                String rel = TGF.getSubPath(
                        new File(App.getReceiveFolderPath(), fileName).getAbsolutePath(),
                        App.DB.DATA_DIR
                );
                if (!TextUtils.isEmpty(rel)) return rel;
            }

            if ("SEND".equalsIgnoreCase(sourceName)) {
                String sendRoot = getSendFolderPathCompat();
                String rel = TGF.getSubPath(
                        new File(sendRoot, fileName).getAbsolutePath(),
                        App.DB.DATA_DIR
                );
                if (!TextUtils.isEmpty(rel)) return rel;
            }

            if ("SHARED".equalsIgnoreCase(sourceName)) {
                String staged = stageSharedFileToSendFolder(context, file);
                if (!TextUtils.isEmpty(staged)) return staged;
            }

            Uri uri = file.getUri();
            if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    String rel = TGF.getSubPath(path, App.DB.DATA_DIR);
                    // When no relative path can be derived, the absolute local path itself is
                    // returned.
                    return TextUtils.isEmpty(rel) ? path : rel;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "resolveRemotePath failed", e);
        }
        return null;
    }

    private static String getSendFolderPathCompat() {
        return App.getSendFolderPath();
    }

    /**
     * Copies the file to sendRoot/.teacher_send/<current millis>/<name> and returns the
     * TGF.getSubPath result for the copy. Any failed directory creation, null stream or exception
     * yields null.
     */
    private static String stageSharedFileToSendFolder(Context context, DocumentFile sourceFile) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            String fileName = sourceFile.getName();
            if (TextUtils.isEmpty(fileName)) return null;

            File sendRoot = new File(getSendFolderPathCompat());
            if (!sendRoot.exists() && !sendRoot.mkdirs()) {
                return null;
            }

            File stagingRoot = new File(sendRoot, ".teacher_send");
            if (!stagingRoot.exists() && !stagingRoot.mkdirs()) {
                return null;
            }

            // A fresh millisecond-named folder for each call keeps two shared files with the same
            // name from overwriting each other, unless both calls land in the same millisecond.
            File stagingDir = new File(stagingRoot, String.valueOf(System.currentTimeMillis()));
            if (!stagingDir.exists() && !stagingDir.mkdirs()) {
                return null;
            }

            // Wrapping the name in File and calling getName() drops any directory parts from it,
            // so the copy stays inside stagingDir.
            File target = new File(stagingDir, new File(fileName).getName());
            input = context.getContentResolver().openInputStream(sourceFile.getUri());
            if (input == null) return null;

            output = new FileOutputStream(target);
            byte[] buf = new byte[64 * 1024];
            int read;
            // The loop stops when read returns -1 at end of stream; each chunk is at most 64 KiB.
            while ((read = input.read(buf)) > 0) {
                output.write(buf, 0, read);
            }
            output.flush();

            return TGF.getSubPath(target.getAbsolutePath(), App.DB.DATA_DIR);
        } catch (Exception e) {
            Log.e(TAG, "stageSharedFileToSendFolder failed", e);
            return null;
        } finally {
            // Both streams are closed whether or not the copy succeeded, and close failures are
            // ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void cleanupStaging(Context context) {
        try {
            File sendRoot = new File(getSendFolderPathCompat());
            File stagingRoot = new File(sendRoot, ".teacher_send");
            if (!stagingRoot.exists() || !stagingRoot.isDirectory()) {
                return;
            }

            // 6 × 60 × 60 × 1000 = 21,600,000 ms. Only top-level entries under .teacher_send whose
            // lastModified is older than six hours are deleted.
            long cutoff = System.currentTimeMillis() - (6L * 60L * 60L * 1000L);
            File[] children = stagingRoot.listFiles();
            if (children == null) return;

            for (File child : children) {
                if (child == null) continue;
                if (child.lastModified() < cutoff) {
                    deleteRecursively(child);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cleanupStaging failed", e);
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * failed deletes are silently ignored.
     */
    private static void deleteRecursively(File target) {
        if (target == null || !target.exists()) return;

        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        target.delete();
    }

    public static void notifyResultToast(Context context, String message) {
        toast(context, message);
    }

    private static void toast(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)) return;

        // Posting to the main looper lets callers use this from the executor thread; any exception
        // from showing the toast is swallowed.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        });
    }

    public static long getAutoCloseDelayMs() {
        return AUTO_CLOSE_DELAY_MS;
    }
}
