/*
 * Builds the list of apps on the device that can be started, each with a display label, a package
 * name and a 48 by 48 PNG icon encoded as Base64. getLaunchableApps first queries activities that
 * answer ACTION_MAIN with the launcher category, then with the leanback-launcher category. It then
 * scans installed packages for any that have a launch intent. Results go into an insertion-ordered
 * map keyed by package name, so the first source to add a package wins, and this app's own package
 * is always skipped. The merged entries are sorted by label ignoring case, and getInstalledApps
 * reduces that sorted list to package names.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InstalledAppsHelper {

    /**
     * Used only to reach the PackageManager and this app's own package name, which is excluded
     * from every result.
     */
    private final Context context;

    public InstalledAppsHelper(Context context) {
        this.context = context;
    }

    /**
     * 실행 가능한 앱의 패키지명 문자열 목록.
     *
     * 예:
     *  - com.google.android.youtube
     *  - com.google.android.youtube.tv
     */
    public List<String> getInstalledApps() {
        // The order comes from getLaunchableApps, so package names come out sorted by their app
        // labels, not alphabetically by package name.
        List<String> packageNames = new ArrayList<>();
        for (AppEntry app : getLaunchableApps()) {
            packageNames.add(app.packageName);
        }
        return packageNames;
    }


    /**
     * Drawable(앱 아이콘)을 PNG → Base64 String 변환
     */
    private static String drawableToBase64(Drawable drawable, int sizeDp) {
        // A null icon gives the empty string, the same value returned when encoding throws, so an
        // empty iconBase64 covers both cases.
        if (drawable == null) return "";

        try {
            Bitmap bitmap;

            // A drawable backed by a bitmap is scaled directly with filtering. Other drawables,
            // such as vector or adaptive icons, have no bitmap, so they are painted onto a fresh
            // ARGB_8888 bitmap of the requested size instead.
            if (drawable instanceof BitmapDrawable &&
                ((BitmapDrawable) drawable).getBitmap() != null) {

                bitmap = Bitmap.createScaledBitmap(
                    ((BitmapDrawable) drawable).getBitmap(),
                    sizeDp, sizeDp, true
                );
            } else {
                bitmap = Bitmap.createBitmap(sizeDp, sizeDp, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds must be set before draw; otherwise the drawable paints into whatever
                // bounds it already had and may not fill the new bitmap.
                drawable.setBounds(0, 0, sizeDp, sizeDp);
                drawable.draw(canvas);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 is ignored. NO_WRAP below keeps the
            // Base64 text on one line with no newline characters.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 실행 가능한 앱 목록.
     *
     * launcher/leanback-launcher 후보를 먼저 수집하고,
     * 설치된 패키지 중 실행 인텐트가 있는 앱을 보충한 뒤 라벨 순으로 정렬한다.
     */
    public List<AppEntry> getLaunchableApps() {
        // Keying by package name removes duplicates. An app with both launcher and leanback
        // activities, or with several launcher activities, keeps only the first entry found.
        Map<String, AppEntry> apps = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        String myPackage = context.getPackageName();

        // The order matters: labels found here come from the activity through
        // ResolveInfo.loadLabel. They take precedence over the application label that the fallback
        // scan below would use for the same package.
        collectLauncherActivities(pm, myPackage, Intent.CATEGORY_LAUNCHER, apps);
        collectLauncherActivities(pm, myPackage, Intent.CATEGORY_LEANBACK_LAUNCHER, apps);

        try {
            // If listing packages throws, only this fallback pass is lost; the launcher entries
            // already gathered are still sorted and returned.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo pi : packages) {
                if (pi == null || pi.packageName == null || pi.packageName.equals(myPackage)) continue;
                if (apps.containsKey(pi.packageName)) continue;

                // This picks up packages that have a launch intent but were not returned by either
                // category query. Their label and icon come from the ApplicationInfo.
                if (pm.getLaunchIntentForPackage(pi.packageName) != null) {
                    addApp(pm, pi.packageName, pi.applicationInfo, apps);
                }
            }
        } catch (Exception ignored) {
        }

        List<AppEntry> out = new ArrayList<>(apps.values());
        // Sorting replaces the insertion order. For example, the labels "maps", "YouTube" and
        // "Camera" come out as Camera, maps, YouTube.
        Collections.sort(out, Comparator.comparing(a -> a.label, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Adds one entry per package among the activities that resolve ACTION_MAIN with the given
     * category. It skips null entries, this app and packages already in the map. If the query
     * itself throws, the pass ends without adding anything further.
     */
    private void collectLauncherActivities(PackageManager pm, String myPackage, String category, Map<String, AppEntry> apps) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(category);

            List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
            if (resolves == null) return;

            for (ResolveInfo ri : resolves) {
                if (ri == null || ri.activityInfo == null) continue;
                String packageName = ri.activityInfo.packageName;
                if (packageName == null || packageName.equals(myPackage)) continue;
                if (apps.containsKey(packageName)) continue;

                // The package name serves as the label when loadLabel throws or returns null.
                String label = packageName;
                try {
                    CharSequence loaded = ri.loadLabel(pm);
                    if (loaded != null) label = loaded.toString();
                } catch (Exception ignored) {
                }

                String iconBase64 = "";
                try {
                    iconBase64 = drawableToBase64(ri.loadIcon(pm), 48);
                } catch (Exception ignored) {
                }

                // launchable is true for every entry built here and in addApp.
                apps.put(packageName, new AppEntry(label, packageName, true, iconBase64));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same fallbacks as collectLauncherActivities: the package name as the label and the
     * empty string as the icon when loading either one fails.
     */
    private void addApp(PackageManager pm, String packageName, ApplicationInfo appInfo, Map<String, AppEntry> apps) {
        String label = packageName;
        try {
            CharSequence loaded = pm.getApplicationLabel(appInfo);
            if (loaded != null) label = loaded.toString();
        } catch (Exception ignored) {
        }

        String iconBase64 = "";
        try {
            iconBase64 = drawableToBase64(pm.getApplicationIcon(appInfo), 48);
        } catch (Exception ignored) {
        }

        apps.put(packageName, new AppEntry(label, packageName, true, iconBase64));
    }

    /**
     * Holds one app. label is never null because it falls back to the package name, and iconBase64
     * is empty when no icon could be produced.
     */
    public static class AppEntry {
        public final String label;
        public final String packageName;
        public final boolean launchable;
        public final String iconBase64;

        public AppEntry(String label, String packageName, boolean launchable, String iconBase64) {
            this.label = label;
            this.packageName = packageName;
            this.launchable = launchable;
            this.iconBase64 = iconBase64;
        }
    }
}
