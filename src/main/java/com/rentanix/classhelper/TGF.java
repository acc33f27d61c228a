/*
 * Static helper hub that maps the app's relative '/'-separated paths onto a chosen storage root,
 * either a plain file-system folder or a Storage Access Framework tree, and drives the overlay
 * service and the main activity. open, reached through onActivityResult or
 * checkPermissionsGranted, sets the shared roots TREEU, ROOTDF and ROOTPATH and writes
 * App.DB.DATA_DIR. The prefix of DATA_DIR then decides, in getDirDF, getDF, createDir,
 * deleteSubDir and findFiles, whether java.io.File or DocumentFile/DocumentsContract code runs.
 * DocumentFile lookups are memoized in parallel path/value lists that clear() and the tree-mode
 * deletions empty. Overlay starts check a class-end flag, and startWork and showOverlay also apply
 * time cooldowns, before OverlayService intents are sent. The UI helpers need a TGF(MainActivity)
 * instance to have been built first so the static mainActivity is set.
 */
package com.rentanix.classhelper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class TGF {
    /**
     * Prefix that normalizeVirtualPath strips and toRemotePath prepends; both overwrite it with
     * another root when App.DB.CHROMEBOOK is 1, and nothing here sets it back.
     */
    public static String VIRTUAl_ROOT = "android";
    // cooldown against repeated overlay starts
    private static final long STARTWORK_COOLDOWN_MS = 3000L;
    /**
     * Elapsed-realtime stamp of the last start accepted by startWorkInternal, compared against
     * STARTWORK_COOLDOWN_MS.
     */
    private static final AtomicLong lastStartWorkAt = new AtomicLong(0L);
    /**
     * Set by startWorkInternal while a start is pending or running, including its random delay,
     * and cleared in the posted task's finally block; a second start during that span is dropped.
     */
    private static final AtomicBoolean startWorkInProgress = new AtomicBoolean(false);
    // while set, overlay starts are blocked
    private static final AtomicBoolean classEndTransition = new AtomicBoolean(false);
    /**
     * Shared main-thread handler, used only to schedule the end of the class-end transition.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Sets the flag that makes startWorkInternal, hometostartWork, btntostartWork and showOverlay
     * return without starting or showing the overlay.
     */
    public static void beginClassEndTransition() {
        classEndTransition.set(true);
        Log.w("TGF-CLASSEND", "beginClassEndTransition");
    }

    /**
     * Clears the flag on the main thread after delayMs, with negative delays treated as 0. Every
     * call posts its own clear and none is cancelled, so a beginClassEndTransition made after an
     * earlier end was scheduled is undone when that earlier post runs.
     */
    public static void endClassEndTransitionDelayed(long delayMs) {
        mainHandler.postDelayed(() -> {
            classEndTransition.set(false);
            Log.w("TGF-CLASSEND", "endClassEndTransition");
        }, Math.max(0L, delayMs));
    }

    public static boolean isClassEndTransition() {
        return classEndTransition.get();
    }
    /**
     * Root URI passed to open; stays null until open succeeds and is reset by clear.
     */
    public static Uri TREEU = null;
    /**
     * Tree DocumentFile built by open for content URIs only; in file mode it stays null, so
     * ready() reports false there.
     */
    public static DocumentFile ROOTDF = null;
    /**
     * Path that getPath subtracts from each DocumentFile URI path to get the relative path: the
     * tree URI path in content mode, the absolute folder path in file mode.
     */
    public static String ROOTPATH = "";
    /**
     * Holds the message of the last exception caught in deleteSubDirOrg.
     */
    public static String ERR = "";
    public static String APPURL = "";
    public static boolean APPys = false;
    public static boolean Contentsys = false;

    /**
     * One-entry cache for getDirDF: LASTDF is the folder last resolved for the path string
     * LASTDFS, rechecked with getPath before reuse.
     */
    public static DocumentFile LASTDF = null;
    public static String LASTDFS = "";
    /**
     * Set by testROOTDF when a folder deleted through DocumentFile also disappears from a
     * DocumentsContract child query; deleteSubDir tries DocumentsContract deletion only while this
     * is true.
     */
    public static boolean DCON = false;
    /**
     * Must be set through TGF(MainActivity) before any helper that posts work to the activity's UI
     * thread or calls its methods.
     */
    static MainActivity mainActivity;
    // PDF files collected while unzipping
    private static final List<File> extractedPdfFiles = new ArrayList<>();
    static WebViewWork webViewWork;
    static GeckoYoutube geckoYoutube;
    static GeckoPdf geckoPdf;
    /**
     * Parallel lists used as path-keyed caches: DFL/DFLN hold folder DocumentFiles, DFFL/DFFLN
     * file DocumentFiles, and DFFLU/DFFLNU file document URIs. Index i of each value list belongs
     * to index i of its name list, so entries are always added and removed in pairs.
     */
    static List<DocumentFile> DFL = new ArrayList<>();
    static List<String> DFLN = new ArrayList<>();
    static List<DocumentFile> DFFL = new ArrayList<>();
    static List<String> DFFLN = new ArrayList<>();
    static List<Uri> DFFLU = new ArrayList<>();
    static List<String> DFFLNU = new ArrayList<>();

    /**
     * Forgets the opened root and every cached lookup, returning to the state before open; ERR,
     * APPURL and the flags are left as they are.
     */
    public static void clear() {
        try {
            TREEU = null;
            ROOTDF = null;
            ROOTPATH = "";
            LASTDF = null;
            LASTDFS = "";
            DCON = false;
            clearDFL();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int dir_permissions = 3;
    public static final char SVRDIRSEP = '\\';
    public static final char DIRSEP = '/';
    /**
     * Values that getFInfo adds: a file yields FTEXIST + FTFILE = 3, a folder FTEXIST + FTDIR = 5,
     * and 0 means missing or unreadable.
     */
    public static final int FTEXIST = 1;
    public static final int FTFILE = 2;
    public static final int FTDIR = 4;
    /**
     * Set by toLocalPath to a File built from the normalized relative path.
     */
    public static File imsiZipPath;

    /**
     * Each constructor only stores its argument in a static field, so creating an instance is how
     * callers register the activity or viewer that the static helpers then use.
     */
    public TGF(MainActivity activity) { mainActivity = activity; }

    public TGF(GeckoYoutube geckoYoutube) {
        this.geckoYoutube = geckoYoutube;
    }
    public TGF(GeckoPdf geckoPdf) {
        this.geckoPdf = geckoPdf;
    }
    public TGF(WebViewWork WebViewWork) {
        this.webViewWork = WebViewWork;
    }

    public static boolean isFileBasedPath(String p) {
        return p != null && (p.startsWith("file://") || p.startsWith("/") || p.startsWith(App.USERSENDDIR) || p.startsWith(App.USERRECVDIR));
    }

    public static boolean isSAFDF(DocumentFile df) {
        return df != null && df.getUri().toString().startsWith("content://");
    }

    /**
     * True only after open has built a tree DocumentFile from a content URI.
     */
    public static boolean ready() {
        Log.e("ROOKDF\uccb4\ud06c", "ready");
        return ROOTDF != null;
    }

    // Checks the local folder permission; creates the user folders if missing
    public static boolean checkPermissionsGranted(boolean showDialog) {
        try {
            // The data folders are created only when no FTP session is active and App.CONN is set;
            // the permission check further down runs either way.
            if (!FTPCommand.FTPConnected && App.CONN) {
                String baseFolder = null;
                File parentDir = null;

                if (App.DB.DATA_DIR != null) {  // order: SAF tree URI > file:// > absolute path
                    // SAF tree URI
                    if (App.DB.DATA_DIR.contains("/tree/")) {
                        // For a tree path the part after "/tree/" is a volume:folder pair; e.g.
                        // "/tree/primary:Class" gives "primary:Class", then "Class". With nothing
                        // after the colon the part before it is kept, and the folder is taken to
                        // sit in the external storage root.
                        baseFolder = App.DB.DATA_DIR.substring(App.DB.DATA_DIR.indexOf("/tree/") + 6);
                        if (baseFolder.contains(":")) {
                            baseFolder = baseFolder.split(":").length > 1 ? baseFolder.split(":")[1] : baseFolder.split(":")[0];
                        }

                        parentDir = android.os.Environment.getExternalStorageDirectory();

                    } else if (App.DB.DATA_DIR.startsWith("file://")) {
                        File file = new File(android.net.Uri.parse(App.DB.DATA_DIR).getPath());
                        parentDir = file.getParentFile();
                        baseFolder = file.getName();
                    } else if (App.DB.DATA_DIR.startsWith("/")) {
                        File file = new File(App.DB.DATA_DIR);
                        parentDir = file.getParentFile();
                        baseFolder = file.getName();
                    }
                }

                if (baseFolder != null && parentDir != null) {
                    // Only the first segment of App.USERRECVDIR and the full App.USERRECVDIR are
                    // checked; if either is missing, all three user folders are requested through
                    // createDir, which resolves them against the opened root or App.DB.DATA_DIR
                    // rather than against parentDir.
                    String[] segments = App.USERRECVDIR.split("/");


                    String 받은파일 = new File(parentDir, baseFolder + "/" + segments[0]).getAbsolutePath();
                    String 데이터 = new File(parentDir, baseFolder + "/" + App.USERRECVDIR).getAbsolutePath();

                    File dir1 = new File(받은파일);
                    File dir2 = new File(데이터);

                    if (!dir1.exists() || !dir2.exists()) {
                        createDir(App.USERRECVDIR);
                        createDir(App.USERSENDDIR);
                        createDir(App.USERROOT + "/\ubc1b\uc740\ud30c\uc77c");
                    }

                } else {
                    Log.w("checkPermissionsGranted", "pathSegment \ub610\ub294 baseFolder\ub97c \ucd94\ucd9c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                    Log.d("checkPermissionsGranted", "App.DB.DATA_DIR = " + App.DB.DATA_DIR);
                }
            }

            // Access is judged from App.DB.DATA_DIR whatever happened above; a null DATA_DIR
            // throws inside checkPermissions, comes back as null, and the method returns false.
            Uri u = checkPermissions(App.DB.DATA_DIR);
            if (u == null) return false;

            // With showDialog set, the granted URI is passed to open, which clears and rebuilds
            // the roots and caches, and its result is returned.
            if (showDialog) return open(u);
            return true;
        } catch (Exception e) {
            Log.e("checkPermissionsGranted", "\uad8c\ud55c \ud655\uc778 \uc911 \uc608\uc678 \ubc1c\uc0dd", e);
            return false;
        }
    }

    /**
     * Returns the index-th colon-separated part, e.g. ("primary:Docs", 1) gives "Docs"; null
     * input, input without a colon, or an index past the last part gives null.
     */
    public static String getSafePathSegment(String input, int index) {
        if (input != null && input.contains(":")) {
            String[] parts = input.split(":");
            if (parts.length > index) {
                return parts[index];
            }
        }
        return null;
    }

    /**
     * Scans the app's persisted URI grants for one whose URI path equals dataDir exactly. The
     * first match decides: without isWritable it is returned as is, with isWritable only if it
     * grants both read and write, otherwise null comes back without looking at later grants.
     * Errors are swallowed as null.
     */
    public static Uri getPersistedUri(String dataDir, boolean isWritable) {
        try {
            for (UriPermission permission : App.CTX.getContentResolver().getPersistedUriPermissions()) {
                Uri uri = permission.getUri();

                if (Objects.equals(uri.getPath(), dataDir)) {
                    if (!isWritable) return uri;

                    if (permission.isWritePermission() && permission.isReadPermission())
                        return uri;
                    return null;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Uri checkPermissions(String dataDir) {
        try {
            if (dataDir.startsWith("file://")) {
                File file = new File(Uri.parse(dataDir).getPath());
                if (file.exists() && file.canRead() && file.canWrite()) {
                    return Uri.fromFile(file);
                }
            } else if (dataDir.startsWith("/")) {
                File file = new File(dataDir);
                if (file.exists() && file.canRead() && file.canWrite()) {
                    return Uri.fromFile(file);
                }
            }
            return getPersistedUri(dataDir, true);
        } catch (Exception e) {
            Log.e("checkPermissions", "\uad8c\ud55c \uccb4\ud06c \uc911 \uc624\ub958 \ubc1c\uc0dd. \uacbd\ub85c: " + dataDir, e);
            return null;
        }
    }

    /**
     * Probes the tree root by creating and deleting a throwaway folder, after removing a leftover
     * of the same name. The result is true whenever the folder could be created and exists;
     * separately, DCON records whether DocumentsContract queries see the folder before deletion
     * and no longer see it after.
     */
    public static boolean testROOTDF() {
        String dn = "TG_AnDrOiD_DiR_TeSt_17982763529232092";
        DCON = false;

        DocumentFile ldf = ROOTDF.findFile(dn);
        if (ldf != null && ldf.exists()) ldf.delete();
        ldf = ROOTDF.createDirectory(dn);
        if (ldf == null) return false;

        if (ldf.exists()) {
            // If the query cannot see the new folder, deluri is null and DCON stays false, because
            // absence after deletion would then prove nothing.
            Uri deluri = findFileDC(ROOTDF, dn);
            try {
                ldf.delete();
            } catch (Exception e) {
            }


            DCON = deluri != null && findFileDC(ROOTDF, dn) == null;
            return true;
        } else return false;
    }

    /**
     * Handles the folder picker result. For content URIs both grants must be present in the result
     * flags (read 1 | write 2 = 3) and are then persisted so the tree stays usable across
     * restarts; other schemes skip this. The URI is saved to preferences before open, so it is
     * stored even when open then fails.
     */
    public static boolean onActivityResult(Intent data) {
        try {
            Uri u = data.getData();
            if (u == null) return false;

            if ("content".equals(u.getScheme())) {
                int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // both read and write grants are required
                if ((takeFlags & 3) != 3) {
                    return false;
                }

                // keep the permission across restarts
                App.CTX.getContentResolver().takePersistableUriPermission(
                        u, 3
                );
            }

            saveSelectedFolderUri(u);
            return open(u);

        } catch (Exception e) {
            Log.e("TGF", "onActivityResult \ucc98\ub9ac \uc2e4\ud328", e);
            return false;
        }
    }

    /**
     * Stores the chosen URI string under selected_folder_uri in the permissions_prefs file; apply
     * writes it asynchronously.
     */
    private static void saveSelectedFolderUri(Uri folderUri) {
        SharedPreferences sharedPreferences = App.CTX.getSharedPreferences("permissions_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("selected_folder_uri", folderUri.toString());
        editor.apply();
    }

    /**
     * Makes u the storage root; clear runs first, so any failure leaves no root at all. A file URI
     * must name an existing folder; a content URI needs a persisted read/write grant found by its
     * path and a passing testROOTDF probe. On success DATA_DIR becomes the absolute folder path or
     * the tree URI path starting with /tree/, which later helpers test to choose file or tree
     * handling, and setCFG is called.
     */
    public static boolean open(Uri u) {
        clear();

        if (u == null) return false;

        String scheme = u.getScheme();

        if ("file".equals(scheme)) {
            File file = new File(u.getPath());
            if (!file.exists() || !file.isDirectory()) return false;

            TREEU = u;
            ROOTPATH = file.getAbsolutePath();
            App.DB.DATA_DIR = file.getAbsolutePath();
            App.DB.setCFG();
            return true;
        }

        if ("content".equals(scheme)) {
            Uri per = checkPermissions(u.getPath());
            if (per == null) return false;

            TREEU = u;
            ROOTDF = DocumentFile.fromTreeUri(App.CTX, u);
            if (ROOTDF != null) ROOTPATH = ROOTDF.getUri().getPath();

            // A failed probe clears the half-set roots again, so ready() stays false.
            if (!testROOTDF()) {
                clear();
                return false;
            } else {
                App.DB.DATA_DIR = u.getPath();
                App.DB.setCFG();
                return true;
            }
        }

        return false;
    }

    public static void close() {
        clear();
    }

    public static String getMimeType(String url) {
        String type = null;
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);

        if (ext != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }

        if (type == null) type = "*/*";

        return type;
    }

    // =========================
// Virtual / Normalized path
// =========================

    /**
     * Normalizes a remote or local path to one form:
     * - separator '/'
     * - leading and trailing '/' removed
     * - "\\" replaced by "/"
     * - cut to the part after VIRTUAl_ROOT (e.g. "android/...")
     *
     * The root itself is returned as "".
     */
    public static String normalizeVirtualPath(String rawPath) {
        if (rawPath == null) return "";

        // Side effect: the shared root is switched for every later caller, not only for this call.
        if (App.DB.CHROMEBOOK == 1) {
            TGF.VIRTUAl_ROOT = "chromebook";
        }

        // 1) basic normalization
        String p = rawPath.replace('\\', '/').trim();
        // deleteSEP strips at most one slash at each end, e.g. "\android\docs\a.pdf" becomes
        // "/android/docs/a.pdf" and then "android/docs/a.pdf".
        p = deleteSEP(p, true, true);

        if (p.isEmpty()) return "";

        // 2) cut relative to VIRTUAl_ROOT
        String root = deleteSEP((VIRTUAl_ROOT == null ? "" : VIRTUAl_ROOT), true, true);
        if (root.isEmpty()) {
            return p;
        }

        // the root itself
        if (p.equals(root)) return "";

        // exact prefix: "android/..."
        String rootPrefix = root + "/";
        // With root "android", "android/docs/a.pdf" yields "docs/a.pdf".
        if (p.startsWith(rootPrefix)) {
            return p.substring(rootPrefix.length());
        }

        // root prefix found further inside the path: cut after it
        int idx = p.indexOf(rootPrefix);
        // e.g. "x/android/docs" yields "docs"; only the first occurrence of the prefix counts.
        if (idx >= 0) {
            return p.substring(idx + rootPrefix.length());
        }

        // 3) not found: use the normalized path as is
        return p;
    }
    /**
     * Path for local file work: relative, separated by '/'.
     */
    public static String toLocalPath(String raw) {
        String p = normalizeVirtualPath(raw);
        // The relative path is wrapped as a File and kept in imsiZipPath; it is not resolved
        // against any root here.
        imsiZipPath = new File(p);
        return p;
    }

    /**
     * Path for remote file work: prefixed with VIRTUAl_ROOT, separated by '\\'.
     */
    public static String toRemotePath(String raw) {
        if (App.DB.CHROMEBOOK == 1) {
            TGF.VIRTUAl_ROOT = "chromebook";
        }

        // e.g. "docs/a.pdf" merges to "android/docs/a.pdf" and is returned with backslashes as
        // android\docs\a.pdf.
        String merged = mergePath(VIRTUAl_ROOT, raw);

        return merged.replace('/', '\\');
    }

    /**
     * Drops one trailing '/', e.g. "a/b/" to "a/b"; "/" alone and "" both give "".
     */
    public static String deleteLastSEP(String path) {
        int pl = path.length();
        if (pl == 0) return "";
        if (path.charAt(pl - 1) != '/') return path;
        if (pl == 1) return "";
        return path.substring(0, pl - 1);
    }

    /**
     * Strips one leading '/' when dpl is set and one trailing '/' when dpl2 is set; e.g. ("/a/",
     * true, true) gives "a", and "/" gives "" because the start index passes the end. A null path
     * throws.
     */
    public static String deleteSEP(String path, boolean dpl, boolean dpl2) {
        int sp, ep;
        int pl = path.length();
        if (pl == 0) return "";
        sp = 0;
        if (path.charAt(0) == '/' && dpl) sp = 1;
        ep = pl;
        if (path.charAt(pl - 1) == '/' && dpl2) ep = pl - 1;
        if (sp >= ep) return "";
        return path.substring(sp, ep);
    }

    /**
     * Relative path of df below ROOTPATH, used as the cache key throughout the class.
     */
    public static String getPath(DocumentFile df) {
        return getSubPath(df.getUri().getPath(), ROOTPATH);
    }

    /**
     * Joins with exactly one '/' between the parts, e.g. ("a/", "/b/") gives "a/b"; an empty p1
     * returns p2, and an empty p2 returns p1 without its trailing slash.
     */
    public static String mergePath(String p1, String p2) // par1+par2
    {
        String p11 = deleteLastSEP(p1);
        String p22 = deleteSEP(p2, true, true);

        int p22l = p22.length();
        if (p22l == 0) return p11;

        int p11l = p11.length();
        if (p11l == 0) return p22;

        return p11 + "/" + p22;
    }

    /**
     * Returns childPath relative to parentPath. Two file-based paths are related through URI
     * relativize; others by string prefix with '/' appended to both, so "x/yz" is not taken as
     * inside "x/y", and a child outside the parent or equal to it gives "". E.g. ("x/y/z", "x")
     * gives "y/z"; an empty parentPath returns the child with a trailing '/'.
     */
    public static String getSubPath(String childPath, String parentPath) // childPath-parentPath
    {
        try {
            if (childPath == null || parentPath == null) return "";

            // both are file or absolute paths: compute the relative path from the files
            if (isFileBasedPath(childPath) && isFileBasedPath(parentPath)) {
                File parent = parentPath.startsWith("file://") ? new File(Uri.parse(parentPath).getPath()) : new File(parentPath);
                File child = childPath.startsWith("file://") ? new File(Uri.parse(childPath).getPath()) : new File(childPath);

                String relative = parent.toURI().relativize(child.toURI()).getPath();
                return deleteSEP(relative, true, true);
            }

            // SAF tree or plain string paths
            String p1 = deleteSEP(childPath, true, true) + "/";
            String p2 = deleteSEP(parentPath, true, true) + "/";

            if (parentPath.length() == 0) return p1;

            if (!p1.startsWith(p2)) return "";

            if (p1.length() == p2.length()) return "";

            return deleteSEP(p1.substring(p2.length()), true, true);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Everything before the last '/', e.g. "a/b/c" gives "a/b"; a name without '/' and "/a" both
     * give "".
     */
    public static String getParent(String child) {
        String t = deleteLastSEP(child);
        int l = t.length();
        if (l == 0) return "";
        int x = t.lastIndexOf('/');
        if (x < 0) return "";
        if (l == 1) return "";
        return child.substring(0, x);
    }

    /**
     * Last path element, ignoring one trailing '/': "a/b/" gives "b", and "b" gives "b".
     */
    public static String getChild(String child) {
        String t = deleteLastSEP(child);
        if (t.length() == 0) return "";

        int x = t.lastIndexOf('/');
        if (x < 0) return t;

        return t.substring(x + 1);
    }

    /**
     * First element after trimming slashes: "/a/b" gives "a". Paired with delRootName it lets
     * getDirDF walk a path one folder at a time.
     */
    public static String getRootName(String child) {
        String t = deleteSEP(child, true, true);
        if (t.length() == 0) return "";

        int s = t.indexOf('/');
        if (s < 0) return t;

        return t.substring(0, s);
    }

    /**
     * Everything after the first element: "a/b/c" gives "b/c", and a single element gives "".
     */
    public static String delRootName(String child) {
        String t = deleteSEP(child, true, true);
        if (t.length() == 0) return "";

        int s = t.indexOf('/');
        if (s < 0) return "";
        return t.substring(s + 1);
    }

    /**
     * Empties all six cache lists together, keeping the pairs aligned.
     */
    public static void clearDFL() {
        DFL.clear();
        DFLN.clear();
        DFFL.clear();
        DFFLN.clear();
        DFFLU.clear();
        DFFLNU.clear();
    }

    /**
     * Linear lookup of a cached folder by relative path. A hit is trusted only if getPath of the
     * cached document still equals the key; otherwise the stale pair is removed and null is
     * returned so the caller resolves the folder again.
     */
    public static DocumentFile findDFL(String path) {
        for (int i = 0; i < DFLN.size(); i++) {
            if (DFLN.get(i).equals(path)) {
                DocumentFile df = DFL.get(i);
                if (getPath(df).equals(path)) return df;
                else {
                    DFLN.remove(i);
                    DFL.remove(i);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Same check-and-evict lookup for cached file documents.
     */
    public static DocumentFile findDFFL(String path) {
        for (int i = 0; i < DFFLN.size(); i++) {
            if (DFFLN.get(i).equals(path)) {
                DocumentFile df = DFFL.get(i);
                if (getPath(df).equals(path)) return df;
                else {
                    DFFLN.remove(i);
                    DFFL.remove(i);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached document URI for a file path without revalidating it; entries come only
     * from findFilesDC.
     */
    public static Uri findDFFLU(String path) {
        for (int i = 0; i < DFFLNU.size(); i++) {
            if (DFFLNU.get(i).equals(path)) return DFFLU.get(i);
        }
        return null;
    }

    /**
     * Replaces the entry for an existing path or appends a new pair, so each path appears at most
     * once.
     */
    public static void setDFL(String path, DocumentFile df) {
        for (int i = 0; i < DFLN.size(); i++) {
            if (DFLN.get(i).equals(path)) {
                DFL.set(i, df);
                return;
            }
        }
        DFL.add(df);
        DFLN.add(path);
    }

    /**
     * Same replace-or-append rule for the file-document cache.
     */
    public static void setDFFL(String path, DocumentFile df) {
        for (int i = 0; i < DFFLN.size(); i++) {
            if (DFFLN.get(i).equals(path)) {
                DFFL.set(i, df);
                return;
            }
        }
        DFFL.add(df);
        DFFLN.add(path);
    }

    /**
     * Same replace-or-append rule for cached file URIs.
     */
    public static void setDFFLU(String path, Uri u) {
        for (int i = 0; i < DFFLNU.size(); i++) {
            if (DFFLNU.get(i).equals(path)) {
                DFFLU.set(i, u);
                return;
            }
        }
        DFFLU.add(u);
        DFFLNU.add(path);
    }

    public static DocumentFile getDirDF(String path, boolean createdir, boolean recursive) {
        if (App.DB.DATA_DIR == null || App.DB.DATA_DIR.startsWith("/tree/") || (!App.DB.DATA_DIR.startsWith("file://") && !App.DB.DATA_DIR.startsWith("/"))) {
            // Fast path: the folder resolved last, reused only if its path is still the same.
            if (LASTDF != null && LASTDFS.equals(path)) {
                if (getPath(LASTDF).equals(path)) return LASTDF;
                else LASTDF = null;
            }

            DocumentFile df = findDFL(path);
            if (df != null) {
                LASTDF = df;
                LASTDFS = path;
                return df;
            }

            DocumentFile prent = ROOTDF;
            String spath = deleteSEP(path, true, true);
            // An empty or "/" path means the root itself, returned without touching LASTDF.
            if (spath.length() == 0) return ROOTDF;

            String dname;
            try {
                // Walks one element at a time: for "a/b" the loop sees "a" with rest "b", then "b"
                // with rest "", and stops when the next name is empty.
                while (true) {
                    dname = getRootName(spath);
                    spath = delRootName(spath);
                    if (dname.length() == 0) break;
                    DocumentFile ldf = findDFL(mergePath(getPath(prent), dname));
                    // The cache is consulted before findFile, which lists the folder's children on
                    // every call.
                    if (ldf == null) ldf = prent.findFile(dname);
                    // A non-folder entry with the wanted name is ignored when recursive is false
                    // and deleted when it is true; a failed delete ends the walk with null.
                    if (ldf != null) {
                        if (ldf.isDirectory()) {
                            setDFL(getPath(ldf), ldf);
                            prent = ldf;
                            continue;
                        } else if (!recursive || ldf.delete()) ldf = null;
                        else return null;
                    }
                    // Missing folders are created only with createdir; otherwise the walk returns
                    // null at the first missing element.
                    if (createdir) {
                        try {
                            ldf = prent.createDirectory(dname);
                        } catch (Exception e) {
                            ldf = null;
                        }
                    }
                    // A failed create, or a created entry that is not a folder, makes the whole
                    // lookup null.
                    if (ldf != null) {
                        if (ldf.isDirectory()) {
                            setDFL(getPath(ldf), ldf);
                            prent = ldf;
                        } else return null;
                    } else return null;
                }
            } catch (Exception e) {
                return null;
            }
            // Only a fully resolved path is remembered in the one-entry cache.
            LASTDFS = path;
            LASTDF = prent;
            return prent;
        } else {
            try {
                File rootDir;
                if (App.DB.DATA_DIR.startsWith("file://")) {
                    rootDir = new File(Uri.parse(App.DB.DATA_DIR).getPath());
                } else {
                    rootDir = new File(App.DB.DATA_DIR);
                }

                // File mode returns a wrapper even for a folder that does not exist when createdir
                // is false, and the mkdirs result is not looked at.
                File targetDir = new File(rootDir, path);
                if (!targetDir.exists() && createdir) {
                    targetDir.mkdirs();
                }
                return DocumentFile.fromFile(targetDir);
            } catch (Exception e) {
                Log.e("getDirDF", "file \uae30\ubc18 getDirDF \uc2e4\ud328", e);
                return null;
            }
        }
    }

    /**
     * DocumentFile-based listing: a file argument yields just its own entry, a folder yields every
     * descendant, each parent before its contents. Found documents are also stored in the folder
     * and file caches. False comes only from an exception, and slfi keeps whatever was added
     * before it.
     */
    private static boolean findFilesOrg(DocumentFile df, List<CmdFInfo> slfi) {
        try {
            if (df == null) return false;

            if (df.isFile()) {

                CmdFInfo fi = new CmdFInfo();
                if (getFInfo(fi, df) > 0) {
                    slfi.add(fi);
                    setDFFL(fi.PATH, df);
                }
                return true;
            }

            if (df.isDirectory()) {
                for (DocumentFile c : df.listFiles()) {
                    CmdFInfo fi = new CmdFInfo();
                    if (getFInfo(fi, c) != 0) {
                        slfi.add(fi);
                        if (fi.DIR) {
                            setDFL(fi.PATH, c);
                            findFilesOrg(c, slfi);
                        } else setDFFL(fi.PATH, c);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // returns true when a child could not be deleted
    public static boolean deleteSubDirOrg(DocumentFile df) {
        // Deletes everything inside df bottom-up while keeping df itself. rc starts true, turns
        // false on any failed delete, and its inverse is returned. A null, missing or non-folder
        // df also returns true, and an exception stores its message in ERR and returns true.
        try {
            if (df == null) return true;
            if (!df.exists()) return true;

            if (df.isDirectory() == false) return true;

            boolean rc = true;
            for (DocumentFile c : df.listFiles()) {
                if (c.isDirectory()) {
                    if (deleteSubDirOrg(c)) rc = false;
                    if (!c.delete()) rc = false;
                } else if (!c.delete()) rc = false;
            }
            return !rc;
        } catch (Exception e) {
            ERR = e.getMessage();
            return true;
        }
    }

    /**
     * Looks up the direct child named fn under pdf through DocumentsContract; null when absent.
     */
    private static Uri findFileDC(DocumentFile pdf, String fn) {
        return findFileDC(new CmdFInfo(), pdf, fn);
    }

    /**
     * A name that is not found counts as already deleted and returns true; otherwise the result of
     * deleteDocument, or false if it throws.
     */
    public static boolean deleteDC(DocumentFile pdf, String fn) {
        Uri cu = findFileDC(new CmdFInfo(), pdf, fn); // cu = null or an uri != null
        if (cu == null) return true;

        try {
            return DocumentsContract.deleteDocument(App.CTX.getContentResolver(), cu);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queries the children of pdf and takes the first row whose display name equals fn exactly,
     * copying size and modification time into fi, with creation time set to the modification time,
     * and building the child's document URI from the tree URI. Failures return null.
     */
    private static Uri findFileDC(CmdFInfo fi, DocumentFile pdf, String fn) {
        Uri cu = null;

        Cursor c = null;
        try {
            Uri pu = pdf.getUri();
            String sr = DocumentsContract.getDocumentId(pu); // selected root
            Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(pu, sr);

            c = App.CTX.getContentResolver().query(u, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            if (c != null) {
                while (c.moveToNext()) {
                    // Column indexes follow the projection above: 0 id, 1 name, 2 size, 3
                    // modified, 4 MIME type.
                    if (!c.getString(1).equals(fn)) continue;

                    fi.PATH = mergePath(getPath(pdf), c.getString(1));
                    fi.FSZ = c.getLong(2);
                    fi.WTM = c.getLong(3);
                    fi.CTM = fi.WTM;
                    fi.DIR = c.getString(4).equals(DocumentsContract.Document.MIME_TYPE_DIR);
                    cu = DocumentsContract.buildDocumentUriUsingTree(pu, c.getString(0));
                    break;
                }
            }
            return cu;
        } catch (Exception e) {
            return cu;
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * DocumentsContract-based recursive listing: every child of pu is added with path pp/name,
     * folders are descended into with their own document URI, and file URIs go into the URI cache.
     * The result is false only when the top query gives no cursor or throws; errors while
     * descending are swallowed and listing goes on with the next row.
     */
    private static boolean findFilesDC(List<CmdFInfo> sfl, Uri pu, String pp) {
        boolean rc = true;

        Cursor c = null;
        try {
            String sr = DocumentsContract.getDocumentId(pu);
            Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(pu, sr);

            c = App.CTX.getContentResolver().query(u, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            if (c != null) {
                while (c.moveToNext()) { // 0 : DocumentsContract.Document.COLUMN_DOCUMENT_ID, 1 : DocumentsContract.Document.COLUMN_DISPLAY_NAME, 2 : DocumentsContract.Document.COLUMN_SIZE, 3 : DocumentsContract.Document.COLUMN_LAST_MODIFIED, 4 : DocumentsContract.Document.COLUMN_MIME_TYPE
                    CmdFInfo fi = new CmdFInfo();
                    fi.PATH = mergePath(pp, c.getString(1));
                    fi.FSZ = c.getLong(2);
                    fi.WTM = c.getLong(3);
                    fi.CTM = fi.WTM;
                    fi.DIR = c.getString(4).equals(DocumentsContract.Document.MIME_TYPE_DIR);
                    sfl.add(fi);
                    try {
                        if (fi.DIR) {
                            findFilesDC(sfl, DocumentsContract.buildDocumentUriUsingTree(pu, c.getString(0)), fi.PATH);
                        } else {
                            Uri cu = DocumentsContract.buildDocumentUriUsingTree(pu, c.getString(0));
                            setDFFLU(fi.PATH, cu);
                        }
                    } catch (Exception e) {
                    }
                }
            } else rc = false;

            return rc;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the contents of the folder pu depth first: each subfolder is emptied by recursion
     * before its own document is deleted. A failure on one child marks the result false but does
     * not stop the loop.
     */
    private static boolean deleteSubDirDC(Uri pu) {
        boolean rc = true;

        Cursor c = null;
        try {
            String sr = DocumentsContract.getDocumentId(pu);
            Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(pu, sr);

            c = App.CTX.getContentResolver().query(u, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);

            if (c != null) {
                while (c.moveToNext()) { // 0 : DocumentsContract.Document.COLUMN_DOCUMENT_ID, 1 : DocumentsContract.Document.COLUMN_MIME_TYPE
                    if (c.getString(1).equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                        try {
                            if (!deleteSubDirDC(DocumentsContract.buildDocumentUriUsingTree(pu, c.getString(0)))) rc = false;
                        } catch (Exception e) {
                            rc = false;
                        }
                    }
                    try {
                        if (!DocumentsContract.deleteDocument(App.CTX.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(pu, c.getString(0)))) rc = false;
                    } catch (Exception e) {
                        rc = false;
                    }
                }
            }
            return rc;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (c != null) c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties, and with withLCS also removes, the folder df. In tree mode the DocumentsContract
     * route runs only when DCON is set; if it fails or DCON is false, the DocumentFile route runs
     * instead. The caches are emptied after tree-mode deletion because cached documents may now
     * point at deleted items.
     */
    public static boolean deleteSubDir(DocumentFile df, boolean withLCS) {
        if (App.DB.DATA_DIR == null || App.DB.DATA_DIR.startsWith("/tree/") || (!App.DB.DATA_DIR.startsWith("file://") && !App.DB.DATA_DIR.startsWith("/"))) {
            // SAF-based deletion
            if (DCON && deleteSubDirDC(df.getUri())) {
                if (!withLCS) {
                    clearDFL();
                    return true;
                }
                if (df.delete()) {
                    clearDFL();
                    return true;
                }
            }

            // deleteSubDirOrg returns true on failure, hence false here.
            if (deleteSubDirOrg(df)) {
                clearDFL();
                return false;
            }
            if (withLCS && df.delete()) {
                clearDFL();
                return true;
            }
            clearDFL();
            return false;
        } else {
            try {
                // file:// or absolute path based deletion
                File rootDir = App.DB.DATA_DIR.startsWith("file://")
                        ? new File(Uri.parse(App.DB.DATA_DIR).getPath())
                        : new File(App.DB.DATA_DIR);

                // The folder is found by taking df's path relative to ROOTPATH and placing it
                // under DATA_DIR; deleteFolderRecursively reports nothing, so this branch returns
                // true unless building the path throws.
                String relativePath = TGF.getPath(df);
                File targetDir = new File(rootDir, relativePath);

                // deletes the whole folder regardless of withLCS
                deleteFolderRecursively(targetDir.getAbsolutePath());
                return true;
            } catch (Exception e) {
                Log.e("deleteSubDir", "\ud30c\uc77c \uc2dc\uc2a4\ud15c \uc0ad\uc81c \uc2e4\ud328", e);
                return false;
            }
        }
    }

    /**
     * Resolves the folder holding path; createdir also turns on recursive, so a non-folder entry
     * blocking the way is deleted and replaced.
     */
    public static DocumentFile getParentDF(String path, boolean createdir) {
        return getDirDF(getParent(path), createdir, createdir);
    }

    /**
     * Resolves a file or folder by relative path. In file mode a missing target with createdir set
     * is made as a directory, parents first. In tree mode the file cache is tried, then the parent
     * folder, then a child lookup by name, and a missing child is created as a directory when
     * createdir is set.
     */
    public static DocumentFile getDF(String path, boolean createdir) {
        try {
            // file:// or absolute path based
            if (App.DB.DATA_DIR != null && !App.DB.DATA_DIR.startsWith("/tree/") && (App.DB.DATA_DIR.startsWith("file://") || App.DB.DATA_DIR.startsWith("/"))) {
                File rootDir = App.DB.DATA_DIR.startsWith("file://")
                        ? new File(Uri.parse(App.DB.DATA_DIR).getPath())
                        : new File(App.DB.DATA_DIR);

                File targetFile = new File(rootDir, path);
                if (!targetFile.exists() && createdir) {
                    targetFile.getParentFile().mkdirs();
                    targetFile.mkdir();
                }
                return DocumentFile.fromFile(targetFile);
            }

            // SAF content:// based
            DocumentFile cf = findDFFL(path);
            if (cf != null) return cf;

            DocumentFile pf = getParentDF(path, createdir);
            if (pf == null) {
                Log.e("getDF", "\uc0c1\uc704 \ub514\ub809\ud1a0\ub9ac\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: " + path);
                return null;
            }

            String childName = getChild(path);
            // findFile matches the exact child name; getChild has already dropped one trailing
            // '/'.
            cf = pf.findFile(childName);
            if (cf == null && createdir) {
                cf = pf.createDirectory(childName);
            }
            return cf;
        } catch (Exception e) {
            Log.e("getDF", "getDF \uc911 \uc608\uc678 \ubc1c\uc0dd", e);
            return null;
        }
    }

    /**
     * Creates the folder and its parents. File mode returns null even on success, while tree mode
     * returns the folder from getDirDF, which also replaces non-folder entries in the way because
     * recursive is true.
     */
    public static DocumentFile createDir(String path) {
        if (App.DB.DATA_DIR != null && !App.DB.DATA_DIR.startsWith("/tree/") && (App.DB.DATA_DIR.startsWith("file://") || App.DB.DATA_DIR.startsWith("/"))) {
            try {
                File rootDir = App.DB.DATA_DIR.startsWith("file://")
                        ? new File(Uri.parse(App.DB.DATA_DIR).getPath())
                        : new File(App.DB.DATA_DIR);

                File dir = new File(rootDir, path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception ignored) {}
            return null; // no DocumentFile for file paths
        }

        // SAF / DocumentFile based
        return getDirDF(path, true, true);
    }
    /**
     * Nothing is created on the way because both getDirDF flags are false; a missing folder gives
     * null and ends in false, either through deleteSubDirOrg or through the catch below.
     */
    public static boolean deleteDirFile(String path, boolean withLCS) {
        try {
            return deleteSubDir(getDirDF(path, false, false), withLCS);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses withLCS false: in tree mode the folder itself is kept and only emptied, while in file
     * mode deleteSubDir removes the folder as well.
     */
    public static boolean clearDir(String path) {
        return deleteDirFile(path, false);
    }

    /**
     * dstPath is a plain file-system folder path, not a path under the storage root; a same-named
     * file there is replaced.
     */
    public static boolean moveFile(String scrPath, String dstPath) {
        return moveDirFile(scrPath, dstPath, false);
    }

    /**
     * Goes through the same copy-and-delete as moveFile, so a same-named file in the destination
     * is replaced here too.
     */
    public static boolean pdfmoveFile(String scrPath, String dstPath) {
        return pdfmoveDirFile(scrPath, dstPath, false);
    }


    /**
     * The source is resolved under the storage root with getDF and the destination wrapped
     * directly as a java.io.File folder; the move is a copy followed by deleting the source.
     */
    public static boolean moveDirFile(String scrPath, String dstPath, boolean replaceFileInDstPath) {
        DocumentFile scrdf = getDF(scrPath, false);
        String textFilePath = String.valueOf(dstPath);
        File textFile = new File(textFilePath);

        DocumentFile dstdf = DocumentFile.fromFile(textFile);

        return moveFileWithPermissions(
                scrdf,
                dstdf);
    }

    public static boolean pdfmoveDirFile(String scrPath, String dstPath, boolean replaceFileInDstPath) {
        DocumentFile scrdf = getDF(scrPath, false);
        String textFilePath = String.valueOf(dstPath);
        File textFile = new File(textFilePath);

        DocumentFile dstdf = DocumentFile.fromFile(textFile);

        return moveFileWithPermissions(
                scrdf,
                dstdf);
    }

    public static boolean findFolder(String path) {
        return findFolderFile(path, false);
    }

    /**
     * Resolves the entry without creating it and hands it, possibly null, to a new
     * ReceiveViewFragment's viewFolder, returning that result.
     */
    public static boolean findFolderFile(String path, boolean invisibleFileMode) {
        DocumentFile filedf = getDF(path, false);
        return new ReceiveViewFragment().viewFolder(filedf);
    }

    /**
     * Lists df recursively, preferring DocumentsContract queries; if they fail the partly filled
     * list is cleared first so the DocumentFile fallback does not add duplicates.
     */
    public static boolean findFiles(DocumentFile df, List<CmdFInfo> dfl) {
        if (findFilesDC(dfl, df.getUri(), TGF.getPath(df))) return true;
        else {
            dfl.clear();
            return findFilesOrg(df, dfl);
        }
    }

    // Determines the MIME type for an extension
    public static String getMimeTypeFromExtension(String path) {
        // The argument goes to the extension lookup as is, so it must be a bare extension such as
        // "pdf"; anything not known as an extension gives application/octet-stream.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(path);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    // Moves a file into a folder; fails if a file with that name already exists
    public static boolean movePdfFileWithPermissions(DocumentFile fromFile, DocumentFile toFolder) {
        // Copies fromFile into a new file of the same name in toFolder and deletes the source only
        // after both streams have closed. False on an existing name, a null name, a failed create,
        // a null stream, a failed source delete or any exception; createFile receives a null MIME
        // type.
        try {
            String fileName = fromFile.getName();
            DocumentFile newFile = null;

            if (fileName != null) {
                DocumentFile existingFile = toFolder.findFile(fileName);
                if (existingFile != null && existingFile.exists()) {
                    return false;
                }

                newFile = toFolder.createFile(null, fileName);
            }

            if (newFile != null) {
                // copy the content to the new file
                try (OutputStream outputStream = App.CTX.getContentResolver().openOutputStream(newFile.getUri());
                     InputStream inputStream = App.CTX.getContentResolver().openInputStream(fromFile.getUri())) {
                    if (outputStream == null || inputStream == null) {
                        return false;
                    }
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                // the streams are closed; delete the source
                if (fromFile.delete()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    // Moves a file into a folder, replacing a file with the same name
    public static boolean moveFileWithPermissions(DocumentFile fromFile, DocumentFile toFolder) {
        // Unlike movePdfFileWithPermissions, an existing file of the same name is deleted first;
        // the copy, source deletion and failure results then follow the same steps.
        try {


            Log.e("\ud30c\uc77c \uc774\ub3d9 - TGF", "moveFileWithPermissions");

            String fileName = fromFile.getName();
            DocumentFile newFile = null;

            if (fileName != null) {
                DocumentFile existingFile = toFolder.findFile(fileName);
                if (existingFile != null && existingFile.exists()) {
                    existingFile.delete();
                }

                newFile = toFolder.createFile(null, fileName);
            }

            if (newFile != null) {
                // copy the content to the new file
                try (OutputStream outputStream = App.CTX.getContentResolver().openOutputStream(newFile.getUri());
                     InputStream inputStream = App.CTX.getContentResolver().openInputStream(fromFile.getUri())) {
                    if (outputStream == null || inputStream == null) {
                        return false;
                    }
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                // the streams are closed; delete the source
                if (fromFile.delete()) {
                    Log.e("\ud30c\uc77c \uc774\ub3d9\uc131\uacf5 - TGF", "moveFileWithPermissions");
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("pdf\ud30c\uc77c \uc774\ub3d9\uc2e4\ud328 - TGF", "moveFileWithPermissions");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes folderPath depth first. Files named userReg.txt are left in place, so a folder
     * holding one stays, since deleting a non-empty directory fails; each deleted file also resets
     * WebViewWork.wurl and currentUrl. Errors are swallowed.
     */
    public static void deleteFolderRecursively(String folderPath) {
        try {
            File folder = new File(folderPath);
            if (folder.exists() && folder.isDirectory()) {
                File[] children = folder.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isDirectory()) {
                            deleteFolderRecursively(child.getAbsolutePath());
                        } else {
                            // userReg.txt is kept
                            if (!child.getName().equals("userReg.txt")) {
                                child.delete();
                                WebViewWork.wurl = "";
                                WebViewWork.currentUrl = "";
                            }
                        }
                    }
                }
                folder.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Polls until every file exists, sleeping 500 ms after each failed check and giving up after
     * three; e.g. files that never appear return false after about 1.5 s, while an empty list
     * returns true at once. An interrupted sleep is caught and also returns false.
     */
    public static boolean checkFilesExist(List<File> files) throws InterruptedException {
        boolean allFilesExist = false;
        int retryCount = 0;
        int maxRetries = 3;

        do {
            try {
                allFilesExist = true;
                for (File file : files) {
                    if (!file.exists()) {
                        allFilesExist = false;
                        break;
                    }
                }

                if (!allFilesExist) {
                    // wait 0.5s before the next try
                    Thread.sleep(500);
                    retryCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } while (!allFilesExist && retryCount < maxRetries);

        return allFilesExist;
    }

    /**
     * Extracts the archive into destDirectory, reading entry names as UTF-8, and returns the
     * written files, folders excluded. Any failure is logged and gives null instead of an
     * exception, with files already written left on disk.
     */
    public static List<File> unzipFileUsingCommonsCompress(String zipFilePath, String destDirectory) throws IOException {
        List<File> extractedFiles = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zipFilePath, "UTF-8")) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            byte[] buffer = new byte[1024];

            // 1. extract the entries
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                File newFile = new File(destDirectory, zipEntryName);
                // Entries whose canonical path would leave destDirectory, such as names containing
                // ../, are skipped rather than written.
                if (!isInsideDirectory(destDirectory, newFile)) {
                    Log.w("unzipFile", "entry outside destination skipped: " + zipEntryName);
                    continue;
                }

                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Parents are created for each file because an archive need not list folder
                    // entries before their files.
                    new File(Objects.requireNonNull(newFile.getParent())).mkdirs();
                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         FileOutputStream outputStream = new FileOutputStream(newFile)) {
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        extractedFiles.add(newFile);
                    }
                }
            }

            // 2. on Chromebook, copy pdf and html files to Downloads/tempclass
            if (App.DB.CHROMEBOOK == 1) {
                // Same-named files already in tempclass are overwritten and a failed copy is only
                // logged; the returned list still names the extracted originals, and a tempclass
                // folder that cannot be created makes the whole call return null.
                File tempClassFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tempclass");
                if (!tempClassFolder.exists() && !tempClassFolder.mkdirs()) {
                    Log.e("unzipFile", "tempclass \ud3f4\ub354\ub97c \uc0dd\uc131\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4: " + tempClassFolder.getAbsolutePath());
                    return null;
                }
                List<File> movedFiles = new ArrayList<>();

                for (File file : extractedFiles) {
                    String fileNameLower = file.getName().toLowerCase();
                    if (fileNameLower.endsWith(".pdf") || fileNameLower.endsWith(".html")) {
                        File destinationFile = new File(tempClassFolder, file.getName());
                        try (FileChannel source = new FileInputStream(file).getChannel();
                             FileChannel destination = new FileOutputStream(destinationFile).getChannel()) {
                            source.transferTo(0, source.size(), destination);
                            movedFiles.add(destinationFile);
                        } catch (IOException e) {
                            Log.e("unzipFile", "\ud30c\uc77c \uc774\ub3d9 \uc911 \uc624\ub958 \ubc1c\uc0dd: " + file.getAbsolutePath(), e);
                        }
                    }
                }

                return extractedFiles;
            } else {
                return extractedFiles;
            }
        } catch (IOException e) {
            Log.e("unzipFile", "\ud30c\uc77c \ud574\uc81c \uc911 IOException \ubc1c\uc0dd. ZIP \ud30c\uc77c \uacbd\ub85c: " + zipFilePath + ", \ucd9c\ub825 \uacbd\ub85c: " + destDirectory, e);
        } catch (Exception e) {
            Log.e("unzipFile", "\ud30c\uc77c \ud574\uc81c \uc911 \uc608\uae30\uce58 \ubabb\ud55c \uc624\ub958 \ubc1c\uc0dd. ZIP \ud30c\uc77c \uacbd\ub85c: " + zipFilePath + ", \ucd9c\ub825 \uacbd\ub85c: " + destDirectory, e);
        }
        return null;
    }

    /**
     * Same extraction and containment check as unzipFileUsingCommonsCompress, without the copy
     * step; each extracted .pdf, matched case-insensitively, is also appended to the shared
     * extractedPdfFiles list. Any failure returns null.
     */
    public static List<File> unzipPdfFileUsingCommonsCompress(String zipFilePath, String destDirectory) throws IOException {
        List<File> extractedFiles = new ArrayList<>();

        try (ZipFile zipFile = new ZipFile(zipFilePath, "UTF-8")) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            byte[] buffer = new byte[1024];

            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();

                String zipEntryName = entry.getName();
                File newFile = new File(destDirectory, zipEntryName);
                if (!isInsideDirectory(destDirectory, newFile)) {
                    Log.w("unzipFile", "entry outside destination skipped: " + zipEntryName);
                    continue;
                }

                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    new File(Objects.requireNonNull(newFile.getParent())).mkdirs();

                    try (InputStream inputStream = zipFile.getInputStream(entry);
                         FileOutputStream outputStream = new FileOutputStream(newFile)) {
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        Log.i("unzipFile", "\ud30c\uc77c \uc0dd\uc131 \uc644\ub8cc: " + newFile.getPath());
                        extractedFiles.add(newFile);
                        // only PDFs are collected for later processing
                        if (newFile.getName().toLowerCase().endsWith(".pdf")) {
                            extractedPdfFiles.add(newFile);
                        }
                    }
                }
            }

            Log.i("unzipFile", "\uc555\ucd95 \ud574\uc81c \uc644\ub8cc. \ud574\uc81c\ub41c \ud30c\uc77c \uc218: " + extractedFiles.size());

        } catch (Exception e) {
            Log.e("unzipFile", "\uc555\ucd95 \ud574\uc81c \uc911 \uc624\ub958 \ubc1c\uc0dd", e);
            return null;
        }
        return extractedFiles;
    }

    /**
     * Compares canonical paths, so ../ segments and symbolic links are resolved first. The
     * separator is appended to the base so that, with base /d/out, /d/output/x is rejected while
     * /d/out/x passes.
     */
    private static boolean isInsideDirectory(String directory, File file) throws IOException {
        String base = new File(directory == null ? "" : directory).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Copies each collected PDF through movePdfFile; the list itself is left unchanged.
     */
    private static void moveExtractedPdfFiles() {
        for (File pdfFile : extractedPdfFiles) {
            movePdfFile(pdfFile);
        }

    }

    // Copies a PDF to Downloads/tempclass and deletes the original
    private static void movePdfFile(File pdfFile) {
        // A same-named file already in tempclass is overwritten. The original is deleted only
        // after the copy finished without an exception, and a failed delete is only logged.
        File appFolder = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "tempclass");

        if (!appFolder.exists()) {
            if (appFolder.mkdirs()) {
                Log.i("movePdfFile", "tempclass \ud3f4\ub354\uac00 \uc0dd\uc131\ub418\uc5c8\uc2b5\ub2c8\ub2e4: " + appFolder.getAbsolutePath());
            } else {
                Log.e("movePdfFile", "tempclass \ud3f4\ub354 \uc0dd\uc131 \uc2e4\ud328");
                return;
            }
        }

        File outputFile = new File(appFolder, pdfFile.getName());

        try (FileChannel source = new FileInputStream(pdfFile).getChannel(); FileChannel destination = new FileOutputStream(outputFile).getChannel()) {

            source.transferTo(0, source.size(), destination);

            Log.i("movePdfFile", "PDF \ud30c\uc77c \uc774\ub3d9 \uc131\uacf5: " + outputFile.getAbsolutePath());

            if (pdfFile.delete()) {
                Log.i("movePdfFile", "\uc6d0\ubcf8 \ud30c\uc77c \uc0ad\uc81c \uc131\uacf5: " + pdfFile.getAbsolutePath());
            } else {
                Log.w("movePdfFile", "\uc6d0\ubcf8 \ud30c\uc77c \uc0ad\uc81c \uc2e4\ud328: " + pdfFile.getAbsolutePath());
            }

        } catch (Exception e) {
            Log.e("movePdfFile", "PDF \ud30c\uc77c \uc774\ub3d9 \uc911 \uc624\ub958", e);
        }
    }

    /**
     * Queued on the activity's UI thread; hides only the overlay's chat button and does nothing if
     * the overlay service has no instance.
     */
    public static void hideChatBtn() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OverlayService overlayService = OverlayService.getInstance();

                    if (overlayService != null) {
                        overlayService.setChatButtonVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the activity's floating button and, unless AppMonitorService.Intellockys is set, the
     * overlay's chat button; errors are swallowed.
     */
    public static void showChatBtn() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mainActivity.floatingButton != null) {
                        mainActivity.floatingButton.setVisibility(View.VISIBLE);
                    }
                    OverlayService overlayService = OverlayService.getInstance();
                    if (overlayService != null) {
                        if (!AppMonitorService.Intellockys) {
                            overlayService.setChatButtonVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Hides the file button and removes the fragment tagged SearchForm if present, all on the UI
     * thread.
     */
    public static void hidebutton() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainActivity.fileButton.setVisibility(View.INVISIBLE);
                    // remove the search form fragment
                    FragmentManager fm = mainActivity.getSupportFragmentManager();
                    Fragment f = fm.findFragmentByTag("SearchForm");
                    if (f != null) {
                        fm.beginTransaction().remove(f).commit();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the file button in the activity and in the overlay, and resets MainActivity.SEARCHURL
     * to a default page when it is null, empty or contains "about".
     */
    public static void showbutton() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        mainActivity.fileButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    OverlayService overlayService = OverlayService.getInstance();
                    if (overlayService != null) {
                        overlayService.setFileButtonVisibility(View.VISIBLE);
                    }
                    if (MainActivity.SEARCHURL == null || MainActivity.SEARCHURL.isEmpty() || MainActivity.SEARCHURL.contains("about")) {
                        MainActivity.SEARCHURL = "https://www.naver.com";
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    // stops the overlay and hides the floating button
    public static void hideBtn() {
        // The service is stopped only when OverlayService reports itself running, and both steps
        // run on the UI thread.
        try {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = App.CTX;

                        if (OverlayService.isServiceRunning()) {
                            Log.e("TGF - \uc624\ubc84\ub808\uc774 \uc885\ub8cc", "\uc624\ubc84\ub808\uc774 \uc885\ub8cc");
                            context.stopService(new Intent(context, OverlayService.class));
                        }

                        if (mainActivity.floatingButton != null) {
                            mainActivity.floatingButton.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Normal entry point: applies the 3 s cooldown and a random 0 to 3000 ms delay before the
     * overlay is shown or started.
     */
    public static void startWork() {
        startWorkInternal(true, true);
    }

    /**
     * Gates run in order: the class-end flag, the cooldown since the last accepted start, then the
     * in-progress flag taken by compareAndSet. Only a start passing all three updates
     * lastStartWorkAt. E.g. starts at 10.0 s and 12.0 s: the second is dropped (2000 ms < 3000
     * ms); one at 13.5 s proceeds if the first has finished.
     */
    private static void startWorkInternal(boolean enforceCooldown, boolean delayedStart) {
        if (isClassEndTransition()) {
            Log.w("TGF-CLASSEND", "startWork blocked during classend");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (enforceCooldown && now - lastStartWorkAt.get() < STARTWORK_COOLDOWN_MS) return;
        // The flag stays set through the random delay, so a startWorkNowForMirror call during a
        // pending delayed start is dropped too.
        if (!startWorkInProgress.compareAndSet(false, true)) return;

        lastStartWorkAt.set(now);
        // nextInt(3001) gives 0 to 3000 ms inclusive.
        final int delayMs = delayedStart ? new Random().nextInt(3001) : 0;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                boolean serviceRunning = OverlayService.isServiceRunning();
                // When MainActivity.winPath is set only a toast is shown and the overlay is not
                // touched.
                if (MainActivity.winPath != null) {
                    Toast.makeText(mainActivity, "\uc708\ub3c4\uc6b0\uc6a9 \ucf58\ud150\uce20\uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                } else {
                    showChatBtn();
                    Context ctx = App.CTX;
                    // A running service is asked to show the overlay unless a file is open;
                    // otherwise the service is started and the user is sent to the home screen.
                    if (serviceRunning) {
                        if (!MainActivity.fileopenys) {
                            showOverlay(ctx);
                        }
                    } else {
                        Log.e("TGF - \uc624\ubc84\ub808\uc774 \uc2dc\uc791", delayedStart ? "\uc624\ubc84\ub808\uc774\uc2dc\uc791\uc54c\ub9bc1" : "\uc624\ubc84\ub808\uc774\uc2dc\uc791\uc54c\ub9bc1-mirror");
                        Intent intent = new Intent(ctx, OverlayService.class);
                        ctx.startService(intent);
                        Log.e("\uba54\uc778\uc561\ud2f0\ub294\ud648\uc73c\ub85c", delayedStart ? "TGF1" : "TGF1-mirror");
                        homegroundapp();

                    }
                }
            } catch (Exception e) {
                Log.e(delayedStart ? "TGF.startWork" : "TGF.startWorkMirror", "error", e);
                e.printStackTrace();
            } finally {
                // Cleared whatever happened, so an exception cannot block later starts.
                startWorkInProgress.set(false);
            }
        }, delayMs);
    }
    /**
     * Skips the cooldown and the delay but still respects the class-end and in-progress flags.
     */
    public static void startWorkNowForMirror() {
        // no cooldown, no delay
        startWorkInternal(false, false);
    }

    /**
     * The class-end check runs inside the posted task, so it sees the flag as it is when the main
     * thread gets to it. After starting the service the task is moved to the back only if App.CTX
     * is an Activity; otherwise only an error line is printed.
     */
    public static void hometostartWork() {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isClassEndTransition()) {
                    Log.w("TGF-CLASSEND", "hometostartWork blocked during classend");
                    return;
                }
                    Context context = App.CTX;
                    Log.e("TGF - \uc624\ubc84\ub808\uc774 \uc2dc\uc791", "\uc624\ubc84\ub808\uc774\uc2dc\uc791\uc54c\ub9bc - hometostartWork");
                    Intent intent = new Intent(context, OverlayService.class);
                context.startService(intent);

                if (context instanceof Activity) {
                    backgroudapp((Activity) context);
                } else {
                    System.err.println("TGF.homestotartWork: App.CTX\uac00 Activity \uc778\uc2a4\ud134\uc2a4\uac00 \uc544\ub2d9\ub2c8\ub2e4. backgroudapp \ud638\ucd9c \ubd88\uac00.");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // called when the activity button is pressed
    public static void btntostartWork() {
        // Button path with no cooldown or delay of its own. overlayCounter is set to 1 before any
        // check, even when the call then stops at winPath, and nothing else happens unless
        // MainActivity.pdfPath, youtubePath or exePath is set.
        try {
            if (isClassEndTransition()) {
                Log.w("TGF-CLASSEND", "btntostartWork blocked during classend");
                return;
            }
            MainActivity.overlayCounter = 1;
            if (MainActivity.winPath != null) {
                Toast.makeText(mainActivity, "\uc708\ub3c4\uc6b0\uc6a9 \ucf58\ud150\uce20\uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                return;
            }
            if (MainActivity.pdfPath != null || MainActivity.youtubePath != null || MainActivity.exePath != null) {
                showChatBtn();
                Context context = App.CTX;
                if (OverlayService.isServiceRunning()) {
                    Log.e("TGF - \uc624\ubc84\ub808\uc774\ubcf4\uc774\uae30", "btntostartWork");
                    showOverlay(context);
                    // Set here even when showOverlay returned early because of its own 800 ms
                    // cooldown.
                    overlayShowing = true;
                } else {
                    Log.e("TGF - \uc624\ubc84\ub808\uc774 \uc2dc\uc791", "\uc624\ubc84\ub808\uc774\uc2dc\uc791\uc54c\ub9bc - btntostartWork");
                    Intent intent = new Intent(context, OverlayService.class);
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only a running service gets the hide_overlay request, and only then is the file-explorer
     * flag reset.
     */
    public static void hideWork() {
        try {
            Context context = App.CTX;
            if (OverlayService.isServiceRunning()) {
                hideOverlay(context);
                OverlayService.FileExplorerOverlayShowing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts PublicUserOverlay as a service from App.CTX; failures are only printed.
     */
    public static void showPublicUserRegForm() {
        try {
                Context context = App.CTX;

                Intent intent = new Intent(context, PublicUserOverlay.class);
                context.startService(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to MainActivity's static scheduler with the current instance; WorkcallEnd below
     * does the same with the end variant.
     */
    public static void Workcall() {
        try {
            MainActivity.scheduleServiceStop(MainActivity.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void WorkcallEnd() {
        try {
            MainActivity.scheduleServiceStopEnd(MainActivity.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showOverlay drops requests arriving within 800 ms of the previous accepted one.
     */
    private static final long SHOWOVERLAY_COOLDOWN_MS = 800L;
    private static final AtomicLong lastShowOverlayAt = new AtomicLong(0L);
        /**
         * Last known overlay state as set by showOverlay, hideOverlay and btntostartWork; volatile
         * so other threads read the latest value.
         */
        public volatile static boolean overlayShowing = false;
    /**
     * Sends the show_overlay action to OverlayService. Blocked during class end; e.g. calls at
     * 5000 ms and 5500 ms: the second returns silently because 500 < 800. overlayShowing becomes
     * true on send and false if sending throws.
     */
    public static void showOverlay(Context context) {

        try {
            if (isClassEndTransition()) {
                Log.w("TGF-CLASSEND", "overlay blocked during classend");
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (now - lastShowOverlayAt.get() < SHOWOVERLAY_COOLDOWN_MS) return;
            lastShowOverlayAt.set(now);
            Log.e("TGF - \uc624\ubc84\ub808\uc774 \uc2dc\uc791", "showOverlay");
            Intent intent = new Intent(context, OverlayService.class);
            intent.setAction("show_overlay");
            context.startService(intent);
            overlayShowing = true;
        } catch (Exception e) {
            Log.e("TGF - \uc624\ubc84\ub808\uc774 \ud638\ucd9c \uc2e4\ud328", "showOverlay");
            e.printStackTrace();
            overlayShowing = false;
        }
    }



    /**
     * Sends hide_overlay with no cooldown or class-end check; the service's own handling decides
     * what is hidden.
     */
    public static void hideOverlay(Context context) {
        try {
            // ask the service to hide the overlay
            Log.e("TGF - new\uc624\ubc84\ub808\uc774 \uc2dc\uc791", "hideOverlay");
            Intent intent = new Intent(context, OverlayService.class);
            intent.setAction("hide_overlay");
            context.startService(intent);
            overlayShowing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the service if it is running, then hides both activity buttons on the UI thread; every
     * error is swallowed.
     */
    public static void stopWork() {
        try {
            Context context = App.CTX;
            if (OverlayService.isServiceRunning()) {
                Log.e("TGF - \uc624\ubc84\ub808\uc774 \uc885\ub8cc", "stopWork");
                context.stopService(new Intent(context, OverlayService.class));
            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mainActivity.floatingButton != null) {
                            mainActivity.floatingButton.setVisibility(View.INVISIBLE);
                        }
                        mainActivity.fileButton.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background even when the activity is not
     * its root.
     */
    public static void backgroudapp(Activity activity) {
        try {

            if (activity != null) {
                activity.moveTaskToBack(true);
            } else {
                System.err.println("TGF.backgroudapp: \uc81c\uacf5\ub41c Activity \uc778\uc2a4\ud134\uc2a4\uac00 null\uc785\ub2c8\ub2e4.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the home screen in a new task, leaving the app running behind it.
     */
    public static void homegroundapp() {
        final String LOG = "startActivity";
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                mainActivity.startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG, "Activity \uc2dc\uc791 \uc624\ub958", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wall-clock time of the last accepted bringMainActivityToFront call.
     */
    private static long lastBringToFrontTime = 0;
    /**
     * Skipped entirely when App.DB.CHROMEBOOK is 1. Calls within 2000 ms of the last accepted one
     * are dropped, and the stamp is updated before launching, so a launch that fails still starts
     * the window. The intent carries launchBy=service for MainActivity to read.
     */
    public static void bringMainActivityToFront() {

        if (App.DB.CHROMEBOOK != 1) {
            // ignore calls within 2 seconds of the previous one
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBringToFrontTime < 2000) {
                Log.w("TGF", "\u23f1\ufe0f bringMainActivityToFront \uc911\ubcf5 \uc2e4\ud589 \ubc29\uc9c0 (\ucfe8\ub2e4\uc6b4 \uc911)");
                return;
            }
            lastBringToFrontTime = currentTime;

            try {
                if (mainActivity != null) {
                    Log.e("TGF", "bringMainActivityToFront");

                    android.content.Intent notificationIntent = new android.content.Intent(mainActivity, MainActivity.class);

                    // marks who launched the activity
                    notificationIntent.putExtra("launchBy", "service");

                    notificationIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        mainActivity.startActivity(notificationIntent);
                    } catch (Exception e) {
                        Log.e("startActivity", "Activity \uc2dc\uc791 \uc624\ub958", e);
                    }
                } else {
                    Log.e("TGF", "MainActivity is null, cannot bring it to front.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets MainActivity.isMediaProjectionRequestShowing and, only when App.DB.CHROMEBOOK is 1,
     * drops the stored projection intent before calling mainActivity.MPR().
     */
    public static void tgfmpr() {
        try {
            MainActivity.isMediaProjectionRequestShowing = false;
            if (App.DB.CHROMEBOOK == 1) {
                App.MEDIA_PROJECTION_INTENT = null;
            }
            mainActivity.MPR();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as tgfmpr, except App.MEDIA_PROJECTION_INTENT is always dropped.
     */
    public static void tgfmprstop() {
        try {
            MainActivity.isMediaProjectionRequestShowing = false;
            App.MEDIA_PROJECTION_INTENT = null;
            mainActivity.MPR();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a relaunch and kills the process. pending_restart is set in the reboot preferences
     * first; the alarm fires the launch intent 500 ms later on the elapsed-realtime clock and must
     * be registered before killProcess, since nothing after it runs. Without a launch intent the
     * method returns without killing anything.
     */
    public static void restartApp(Context ctx) {
        try {
            Log.e("RESTART_TRACE", "restartApp called!\n" + android.util.Log.getStackTraceString(new Throwable()));

            Context appCtx = ctx.getApplicationContext();
            // mark a pending restart
            appCtx.getSharedPreferences("reboot", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("pending_restart", true)
                    .apply();

            Intent launchIntent = appCtx.getPackageManager()
                    .getLaunchIntentForPackage(appCtx.getPackageName());
            if (launchIntent == null) return;

            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );

            int reqCode = 9911;
            // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch under request code 9911.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pi = PendingIntent.getActivity(appCtx, reqCode, launchIntent, flags);

            AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
            long triggerAt = SystemClock.elapsedRealtime() + 500;

            if (am != null) {
                // On Android 12 and later without exact-alarm permission, an 800 ms window
                // starting at the trigger time is used instead of an exact alarm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, 800, pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi);
                }
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the open helpers below forward to mainActivity, which must already be set.
     */
    public static void openweb(String url) {
        mainActivity.openWebPage(url);
    }

    /**
     * Delivers url to ConnService with the OPEN_BROWSER action instead of opening it in the
     * activity.
     */
    public static void chromeopenwb(String url) {
        Log.d("\ud06c\ub86c\ubd81 \ube0c\ub77c\uc6b0\uc800\uc218\uc5c5\uc694\uccad", "chromeopenwb");
        try {

            Intent intent = new Intent(App.CTX, ConnService.class);
            intent.setAction("OPEN_BROWSER");
            intent.putExtra("url", url);
            App.CTX.startService(intent);
        } catch (Exception e) {
            Log.d("chromeopenwb \uc624\ub958", "TGF");
            e.printStackTrace();
        }
    }

    public static void opentab(String url) {
        Log.d("URL\ud655\uc778","opentab" + url);
        mainActivity.opentabWebPage(url);
    }

    /**
     * Launches the app whose name is stored in APPURL.
     */
    public static void openapp() {
        mainActivity.launchAppByName(APPURL);
    }

    public static void opentabclose(String url) {
        mainActivity.opentabclose(url);
    }

    public static void opentabselect(String url) {
        mainActivity.opentabselect(url);
    }

    public static void opentabselectd(String url) {
        mainActivity.opentabselectd(url);
    }

    /**
     * Fills fi from df and returns 3 for a file, 5 for a folder, 0 for anything else or on error.
     * Creation time is copied from the modification time, and folders get size 0.
     */
    public static int getFInfo(CmdFInfo fi, DocumentFile df) {
        try {
            if (df.isFile()) {
                fi.PATH = getPath(df);
                fi.CTM = df.lastModified();
                fi.WTM = fi.CTM;
                fi.FSZ = df.length();

                fi.DIR = false;
                return TGF.FTEXIST + TGF.FTFILE;
            }

            if (df.isDirectory()) {
                fi.PATH = getPath(df);
                fi.CTM = df.lastModified();
                fi.WTM = fi.CTM;
                fi.FSZ = 0;

                fi.DIR = true;
                return TGF.FTEXIST + TGF.FTDIR;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Resolves path without creating anything; a missing entry returns 0.
     */
    public static int getFInfo(CmdFInfo fi, String path) {
        try {
            DocumentFile df = getDF(path, false);
            if (df == null) return 0;

            return getFInfo(fi, df);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Lists path. File mode lists only the direct children of the folder, while tree mode goes
     * through findFiles(DocumentFile), which recurses into subfolders.
     */
    public static boolean findFiles(String path, List<CmdFInfo> dfl) {
        try {
            // file:// or absolute path based
            if (App.DB.DATA_DIR != null && !App.DB.DATA_DIR.startsWith("/tree/") && (App.DB.DATA_DIR.startsWith("file://") || App.DB.DATA_DIR.startsWith("/"))) {

                // 1. make the path relative to VIRTUAl_ROOT unless it is a file path
                String relativePath = path;
                // e.g. "android\docs" becomes "android/docs" and then "docs" with the default
                // root; if stripping leaves nothing, as for "android" itself, the path is kept as
                // given.
                if (!isFileBasedPath(path)) {
                    relativePath = deleteSEP(path.replace('\\', '/'), true, true);
                    // keep the path when getSubPath finds nothing
                    String stripped = getSubPath(relativePath, TGF.VIRTUAl_ROOT);
                    if (stripped != null && !stripped.isEmpty()) {
                        relativePath = stripped;
                    }
                }
                // 2. build the folder path
                File rootDir = App.DB.DATA_DIR.startsWith("file://") ? new File(Uri.parse(App.DB.DATA_DIR).getPath()) : new File(App.DB.DATA_DIR);

                File targetDir = new File(rootDir, relativePath);
                if (!targetDir.exists() || !targetDir.isDirectory()) {
                    return false;
                }

                // 3. add the entries with '/' separated paths
                File[] files = targetDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() || file.isDirectory()) {
                            CmdFInfo fi = new CmdFInfo();
                            // Entry paths are built from the path argument as given, not from the
                            // stripped one, so callers get their own prefix back.
                            fi.PATH = TGF.mergePath(path, file.getName());
                            fi.FSZ = file.length();
                            fi.WTM = file.lastModified();
                            fi.CTM = file.lastModified();
                            fi.DIR = file.isDirectory();
                            dfl.add(fi);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
                // SAF DocumentFile based
            } else {
                DocumentFile df = getDirDF(path, false, false);
                if (df == null) return false;

                return findFiles(df, dfl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the modification time through the content resolver; true only if exactly one row was
     * updated, false on any error.
     */
    public static boolean setLastModified(DocumentFile df, long lastModified) {
        try {
            ContentValues values = new ContentValues();
            values.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, lastModified);
            int ru = App.CTX.getContentResolver().update(df.getUri(), values, null, null);
            return ru == 1;
        } catch (Exception e) {
            return false;
        }
    }

}
