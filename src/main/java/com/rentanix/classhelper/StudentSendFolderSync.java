package com.rentanix.classhelper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 수집 전용 보낼파일 동기화 유틸.
 *
 * 정책:
 * - 이 클래스는 전체 저장소를 수집하지 않고 공유폴더 내부의 보낼파일 계열 폴더만 읽는다.
 * - 수집 직전 공유 보낼파일 -> 로컬 보낼파일 단방향 복사만 수행한다.
 */
public final class StudentSendFolderSync {

    private static final String TAG = "CollectSendSync";

    private static final String SEND_DIR_NAME = "보낼파일";
    private static final long MODIFIED_TOLERANCE_MS = 2000L;
    private static final int MAX_SYNC_DEPTH = 32;

    private StudentSendFolderSync() {}

    public static final class SyncSummary {
        public boolean localReady;
        public boolean sharedReady;
        public int sharedRootCount;
        public int scannedFiles;
        public int copiedFiles;
        public int overwrittenFiles;
        public int skippedFiles;
        public int failedFiles;
        public int clearedEntries;
        public long copiedBytes;
        public String message = "";

        @Override
        public String toString() {
            return "localReady=" + localReady
                    + " sharedReady=" + sharedReady
                    + " roots=" + sharedRootCount
                    + " scanned=" + scannedFiles
                    + " copied=" + copiedFiles
                    + " overwritten=" + overwrittenFiles
                    + " skipped=" + skippedFiles
                    + " failed=" + failedFiles
                    + " cleared=" + clearedEntries
                    + " bytes=" + copiedBytes
                    + (TextUtils.isEmpty(message) ? "" : " message=" + safeForLog(message));
        }
    }

    private enum CopyDecision {
        COPY,
        SKIP,
        FAIL
    }

    /** 수집 직전 단방향 동기화: 공유폴더 내부 보낼파일 -> 내부 보낼파일 */
    public static SyncSummary syncSharedSendToLocalForCollect(Context ctx) {
        SyncSummary s = new SyncSummary();
        Context c = normalizeContext(ctx);
        if (c == null) {
            s.message = "context 없음";
            return s;
        }

        File localDir = resolveLocalSendDir(true);
        s.localReady = localDir != null && localDir.exists() && localDir.isDirectory();
        if (!s.localReady) {
            s.message = "내부 보낼파일 폴더 준비 실패";
            Log.w(TAG, "sync skipped: " + s.message);
            return s;
        }

        List<DocumentFile> sharedRoots = getSharedSendRootsForCollect(c, false);
        s.sharedRootCount = sharedRoots.size();
        s.sharedReady = !sharedRoots.isEmpty();
        if (sharedRoots.isEmpty()) {
            s.message = "공유폴더 보낼파일 없음 또는 SAF 권한 없음";
            return s;
        }

        Set<String> visited = new HashSet<>();
        for (DocumentFile sharedRoot : sharedRoots) {
            copySharedTreeToLocal(c, sharedRoot, localDir, 0, s, visited);
        }
        s.message = "수집 전 보낼파일 동기화 완료";
        return s;
    }

    /** 공유폴더 보낼파일 계열 폴더의 하위 항목을 모두 삭제한다. */
    public static SyncSummary clearSharedSendDirectories(Context ctx) {
        SyncSummary s = new SyncSummary();
        Context c = normalizeContext(ctx);
        if (c == null) {
            s.message = "context 없음";
            return s;
        }

        List<DocumentFile> sharedRoots = getSharedSendRootsForCollect(c, false);
        s.sharedRootCount = sharedRoots.size();
        s.sharedReady = !sharedRoots.isEmpty();
        if (sharedRoots.isEmpty()) {
            s.message = "공유폴더 보낼파일 없음 또는 SAF 권한 없음";
            return s;
        }

        Set<String> visited = new HashSet<>();
        for (DocumentFile sharedRoot : sharedRoots) {
            clearDocumentChildren(sharedRoot, s, visited, 0);
        }
        s.message = "공유폴더 보낼파일 초기화 완료";
        return s;
    }

    public static boolean isSendFolderPath(String rawPath) {
        if (TextUtils.isEmpty(rawPath)) return false;
        try {
            String p = normalizePath(rawPath);
            if (TextUtils.isEmpty(p)) return false;
            String sendPath = normalizePath(App.getSendFolderPath());
            String userSend = normalizePath(App.USERSENDDIR);
            String sendDir = normalizePath(SEND_DIR_NAME);
            if (matchesPathOrChild(p, sendPath)) return true;
            if (matchesPathOrChild(p, userSend)) return true;
            if (matchesPathOrChild(p, sendDir)) return true;
            // Android/storage 절대경로 사용시 rawPath가 /storage/.../보낼파일 로 들어오는 경우 대비.
            return p.endsWith("/" + SEND_DIR_NAME) || p.contains("/" + SEND_DIR_NAME + "/");
        } catch (Throwable ignored) {}
        return false;
    }

    public static File resolveLocalSendDir(boolean create) {
        try {
            String sendPath = App.getSendFolderPath();
            if (TextUtils.isEmpty(sendPath)) return null;
            File out = new File(sendPath);
            if (!out.exists() && create) out.mkdirs();
            return out;
        } catch (Throwable e) {
            Log.w(TAG, "resolveLocalSendDir failed", e);
        }
        return null;
    }

    public static List<DocumentFile> getSharedSendRootsForCollect(Context ctx, boolean create) {
        ArrayList<DocumentFile> out = new ArrayList<>();
        Context c = normalizeContext(ctx);
        if (c == null) return out;
        try {
            Uri sharedUri = App.getValidSharedFolderUri(c);
            if (sharedUri == null) return out;
            DocumentFile sharedRoot = documentFromSharedUri(c, sharedUri);
            if (!isDirectoryReady(sharedRoot)) return out;

            // 사용자가 보낼파일 폴더를 직접 선택한 경우도 그대로 수용한다.
            if (isSendDirName(safeName(sharedRoot))) addUnique(out, sharedRoot);

            // 1차: 공유폴더 루트 아래 보낼파일 폴더를 직접 찾는다.
            DocumentFile direct = findChildDirectory(sharedRoot, SEND_DIR_NAME);
            if (direct == null && create) {
                try { direct = sharedRoot.createDirectory(SEND_DIR_NAME); } catch (Throwable ignored) {}
            }
            if (isDirectoryReady(direct)) addUnique(out, direct);

            // 2차: AI 클래스 공유폴더\보낼파일 형식도 찾는다.
            DocumentFile aiShare = findChildDirectory(sharedRoot, "AI 클래스 공유폴더");
            DocumentFile aiSend = findChildDirectory(aiShare, SEND_DIR_NAME);
            if (isDirectoryReady(aiSend)) addUnique(out, aiSend);

            // 3차: App.USERSENDDIR 경로를 공유폴더 아래에서 단계별로 찾는다.
            DocumentFile legacyAiShare = findNestedDirectory(sharedRoot, App.USERSENDDIR);
            if (isDirectoryReady(legacyAiShare)) addUnique(out, legacyAiShare);
        } catch (Throwable e) {
            Log.w(TAG, "getSharedSendRootsForCollect failed", e);
        }
        return out;
    }

    private static DocumentFile documentFromSharedUri(Context ctx, Uri uri) {
        try {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String path = uri.getPath();
                if (TextUtils.isEmpty(path)) return null;
                return DocumentFile.fromFile(new File(path));
            }
            return DocumentFile.fromTreeUri(ctx, uri);
        } catch (Throwable e) {
            Log.w(TAG, "documentFromSharedUri failed: " + uri, e);
            return null;
        }
    }

    // =========================================================
    // Internal sync/copy
    // =========================================================

    private static void copySharedTreeToLocal(Context ctx, DocumentFile shared, File local, int depth, SyncSummary s, Set<String> visited) {
        if (depth > MAX_SYNC_DEPTH) {
            Log.w(TAG, "sync depth exceeded: " + safeName(shared));
            return;
        }
        String key = safeUri(shared);
        if (!TextUtils.isEmpty(key) && !visited.add(key)) return;

        DocumentFile[] children;
        try {
            children = shared.listFiles();
        } catch (Throwable e) {
            s.failedFiles++;
            Log.w(TAG, "list shared send failed: " + safeName(shared), e);
            return;
        }
        if (children == null) return;

        for (DocumentFile child : children) {
            if (child == null || !child.exists()) continue;
            String name = sanitizeName(safeName(child));
            if (TextUtils.isEmpty(name)) continue;

            if (child.isDirectory()) {
                File localChild = new File(local, name);
                if (!localChild.exists()) localChild.mkdirs();
                if (!localChild.exists() || !localChild.isDirectory()) continue;
                copySharedTreeToLocal(ctx, child, localChild, depth + 1, s, visited);
                continue;
            }

            if (!child.isFile()) continue;
            s.scannedFiles++;
            File localFile = new File(local, name);
            CopyDecision decision = decideCopy(child, localFile);
            if (decision == CopyDecision.SKIP) {
                s.skippedFiles++;
                continue;
            }
            if (decision == CopyDecision.FAIL) {
                s.failedFiles++;
                continue;
            }

            boolean existedBefore = localFile.exists();
            long copied = copySharedFileToLocal(ctx, child, localFile);
            if (copied >= 0L) {
                if (existedBefore) s.overwrittenFiles++;
                else s.copiedFiles++;
                s.copiedBytes += copied;
            } else {
                s.failedFiles++;
            }
        }
    }

    private static CopyDecision decideCopy(DocumentFile shared, File local) {
        try {
            if (!local.exists()) return CopyDecision.COPY;
            if (!local.isFile()) {
                Log.w(TAG, "local destination occupied by directory/non-file: " + local.getAbsolutePath());
                return CopyDecision.FAIL;
            }

            long sharedLen = safeLength(shared);
            long sharedLm = safeModified(shared);
            long localLen = local.length();
            long localLm = local.lastModified();

            if (sameMeta(sharedLen, sharedLm, localLen, localLm)) return CopyDecision.SKIP;

            // 타임스탬프가 둘 다 유효할 때만 최신본 우선 비교.
            // 로컬 파일이 2초 이상 더 최신이면 덮어쓰지 않는다.
            if (sharedLm > 0L && localLm > 0L) {
                if (sharedLm + MODIFIED_TOLERANCE_MS < localLm) return CopyDecision.SKIP;
                return CopyDecision.COPY;
            }
            return CopyDecision.COPY;
        } catch (Throwable e) {
            Log.w(TAG, "decideCopy failed", e);
            return CopyDecision.FAIL;
        }
    }

    private static long copySharedFileToLocal(Context ctx, DocumentFile shared, File local) {
        File parent = local.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        File tmp = null;
        try {
            if (parent == null || !parent.exists() || !parent.isDirectory()) {
                throw new IOException("parent directory not ready: " + local.getAbsolutePath());
            }
            tmp = new File(parent, ".aic_collect_tmp_" + System.nanoTime() + "_" + local.getName());
            long total = 0L;
            try (InputStream in = openDocumentInput(ctx, shared);
                 FileOutputStream out = new FileOutputStream(tmp, false)) {
                total = copyStream(in, out);
            }

            long sharedLm = safeModified(shared);
            if (sharedLm > 0L) {
                try { tmp.setLastModified(sharedLm); } catch (Throwable ignored) {}
            }

            if (local.exists() && !local.delete()) {
                throw new IOException("cannot replace local file: " + local.getAbsolutePath());
            }
            if (tmp.renameTo(local)) return total;

            // rename 실패 시 원본을 최종 로컬 파일로 다시 직접 복사하고 임시파일은 정리한다.
            try (InputStream in = openDocumentInput(ctx, shared);
                 FileOutputStream out = new FileOutputStream(local, false)) {
                total = copyStream(in, out);
            }
            if (sharedLm > 0L) {
                try { local.setLastModified(sharedLm); } catch (Throwable ignored) {}
            }
            tmp.delete();
            return total;
        } catch (Throwable e) {
            Log.w(TAG, "copy shared -> local failed: " + safeName(shared) + " -> " + local.getAbsolutePath(), e);
            try {
                if (tmp != null && tmp.exists()) tmp.delete();
            } catch (Throwable ignored) {}
            return -1L;
        }
    }

    private static InputStream openDocumentInput(Context ctx, DocumentFile file) throws IOException {
        Uri uri = file.getUri();
        if (uri == null) throw new IOException("document uri null");
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) throw new IOException("file path empty");
            return new FileInputStream(new File(path));
        }
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("input stream null: " + uri);
        return in;
    }

    private static void clearDocumentChildren(DocumentFile dir, SyncSummary s, Set<String> visited, int depth) {
        if (depth > MAX_SYNC_DEPTH) return;
        String key = safeUri(dir);
        if (!TextUtils.isEmpty(key) && !visited.add(key)) return;

        DocumentFile[] children;
        try {
            children = dir.listFiles();
        } catch (Throwable e) {
            s.failedFiles++;
            Log.w(TAG, "clear shared send list failed: " + safeName(dir), e);
            return;
        }
        if (children == null) return;
        for (DocumentFile child : children) {
            if (child == null || !child.exists()) continue;
            try {
                if (child.isDirectory()) {
                    clearDocumentChildren(child, s, visited, depth + 1);
                }
                if (child.delete()) s.clearedEntries++;
                else s.failedFiles++;
            } catch (Throwable e) {
                s.failedFiles++;
                Log.w(TAG, "clear shared send child failed: " + safeName(child), e);
            }
        }
    }

    private static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[128 * 1024];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) continue;
            if (Thread.currentThread().isInterrupted()) throw new IOException("interrupted");
            output.write(buffer, 0, read);
            total += read;
        }
        output.flush();
        if (output instanceof FileOutputStream) {
            ((FileOutputStream) output).getFD().sync();
        }
        return total;
    }

    // =========================================================
    // Helpers
    // =========================================================

    private static boolean sameMeta(long aLen, long aLm, long bLen, long bLm) {
        if (aLen != bLen) return false;
        if (aLm <= 0L || bLm <= 0L) return false;
        return Math.abs(aLm - bLm) <= MODIFIED_TOLERANCE_MS;
    }

    private static long safeLength(DocumentFile f) {
        try { return f.length(); } catch (Throwable ignored) { return -1L; }
    }

    private static long safeModified(DocumentFile f) {
        try { return f.lastModified(); } catch (Throwable ignored) { return 0L; }
    }

    private static DocumentFile findChildDirectory(DocumentFile parent, String name) {
        if (!isDirectoryReady(parent) || TextUtils.isEmpty(name)) return null;
        try {
            DocumentFile found = parent.findFile(name);
            return isDirectoryReady(found) ? found : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static DocumentFile findNestedDirectory(DocumentFile parent, String path) {
        if (!isDirectoryReady(parent) || TextUtils.isEmpty(path)) return null;
        String p = normalizePath(path);
        if (TextUtils.isEmpty(p)) return null;
        DocumentFile cur = parent;
        String[] parts = p.split("/");
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) continue;
            cur = findChildDirectory(cur, part);
            if (!isDirectoryReady(cur)) return null;
        }
        return cur;
    }

    private static boolean isDirectoryReady(DocumentFile f) {
        try { return f != null && f.exists() && f.isDirectory(); } catch (Throwable ignored) { return false; }
    }

    private static boolean isSendDirName(String name) {
        return SEND_DIR_NAME.equals(name != null ? name.trim() : "");
    }

    private static void addUnique(List<DocumentFile> out, DocumentFile f) {
        if (!isDirectoryReady(f)) return;
        String uri = safeUri(f);
        for (DocumentFile old : out) {
            if (safeUri(old).equals(uri)) return;
        }
        out.add(f);
    }

    private static String safeName(DocumentFile f) {
        try {
            String n = f == null ? "" : f.getName();
            return n == null ? "" : n.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeUri(DocumentFile f) {
        try {
            Uri u = f == null ? null : f.getUri();
            return u == null ? "" : u.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String sanitizeName(String raw) {
        if (raw == null) return "";
        String name = raw.replace('\0', ' ')
                .replace('/', '_')
                .replace('\\', '_')
                .trim();
        while (name.startsWith(".")) name = name.substring(1).trim();
        return name;
    }

    private static String normalizePath(String raw) {
        if (raw == null) return "";
        String path = raw.replace('\\', '/').replace("\u0000", "").trim();
        while (path.contains("//")) path = path.replace("//", "/");
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static boolean matchesPathOrChild(String path, String base) {
        String b = normalizePath(base);
        if (TextUtils.isEmpty(b)) return false;
        return path.equals(b) || path.startsWith(b + "/");
    }

    public static String normalizedKey(String rawPath) {
        return normalizePath(rawPath).toLowerCase(Locale.US);
    }

    private static String safeForLog(String s) {
        if (s == null) return "";
        return s.replace('\n', ' ').replace('\r', ' ');
    }

    private static Context normalizeContext(Context ctx) {
        try {
            Context alt = ctx != null ? ctx.getApplicationContext() : null;
            if (alt != null) return alt;
            return App.CTX;
        } catch (Throwable ignored) {}
        return ctx;
    }
}
