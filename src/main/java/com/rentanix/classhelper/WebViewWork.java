package com.rentanix.classhelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

import java.util.ArrayList;
import java.util.List;

/**
 * "수업도구" 탭: 수업 파일이 지정한 수업도구 주소를 탭마다 WebView로 연다.
 * The tab list (urls, taburlTitles, tabViewList) is static so the state reported to the teacher
 * (SENDTABLIST, current tab) can be read without the view. The PDF class viewer of
 * PdfClassViewerService joins the list as one more tab when it asks for it
 * (TAB_PDF_CLASS_OPEN_ACTION) and leaves it on TAB_PDF_CLASS_CLOSE_ACTION.
 */
public class WebViewWork extends FrameLayout {
    public static String SENDTABLIST = "";      // 교사에게 보내는 탭 목록(탭마다 \t 구분)
    public static String currentUrl = "";       // 선택된 탭의 주소
    public static String wurl = "";             // 수업도구 처음 주소
    public static String imsiUrl = "";
    public static String tabpdfurl = "";
    public static String taburl = "";
    public static boolean isRestrictingInteractions = false;
    public static boolean isExpanded = false;
    public static final List<String> urls = new ArrayList<>();
    public static final List<String> taburlTitles = new ArrayList<>();
    public static final List<View> tabViewList = new ArrayList<>();
    public static String tabtitleselectd = "";

    private static final String TAG = "WebViewWork";
    private static final String TAB_PDF_CLASS_OPEN_ACTION = "com.rentanix.classhelper.TAB_PDF_CLASS_OPEN_ACTION";
    private static final String TAB_PDF_CLASS_CLOSE_ACTION = "com.rentanix.classhelper.TAB_PDF_CLASS_CLOSE_ACTION";
    private static final String FILE_PICKER_ACTION = "FILE_PICKER_ACTION";
    private static final int FILECHOOSER_RESULTCODE = 1;

    private static volatile int selectedTabIndex = -1;
    private static WebViewWork liveInstance;
    private static ValueCallback<Uri[]> pendingFileCallback;
    private static boolean pendingPdfClassChooser = false;

    private final TabLayout tabLayout;
    private final NoScrollViewPager viewPager;
    private final Toolbar toolbar_webview;
    private final PagerAdapter tabAdapter;
    private boolean receiverRegistered = false;

    public WebViewWork(Context base) {
        super(new ContextThemeWrapper(base, R.style.AppTheme));
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_webview, this, true);
        tabLayout = findViewById(R.id.tabLayout);
        toolbar_webview = findViewById(R.id.toolbar_webview);
        viewPager = findViewById(R.id.viewPager);

        tabAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return tabViewList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = tabViewList.get(position);
                if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (view.getParent() == null) container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                int index = tabViewList.indexOf(object);
                return index < 0 ? POSITION_NONE : index;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return taburlTitles.get(position);
            }
        };
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        setupToolbar();

        liveInstance = this;
        tabclear();
        String[] lessonTools = XmlProcessor.get모든수업도구파일();
        wurl = resolveLessonUrl(lessonTools[0]);
        for (String tool : lessonTools) {
            if (tool != null && !tool.trim().isEmpty()) addWebTab(resolveLessonUrl(tool));
        }
        registerTabReceiver();
        // 이미 진행 중인 교과수업이 있으면 새 탭 목록에 붙여 달라고 요청한다.
        PdfClassViewerService.requestAttachCurrentView("web-view-work-created");
    }

    // 주소가 아닌 파일 이름은 수업 파일이 풀린 앱 폴더에서 읽는다.
    private String resolveLessonUrl(String entry) {
        if (entry == null || entry.trim().isEmpty()) return "";
        String value = entry.trim();
        return value.contains("://") ? value : "file://" + new java.io.File(getContext().getFilesDir(), value).getAbsolutePath();
    }

    private void setupToolbar() {
        toolbar_webview.setTitle("수업도구");
        toolbar_webview.setTitleTextColor(Color.BLACK);
        toolbar_webview.inflateMenu(R.menu.webview_menu);
        toolbar_webview.getMenu().findItem(R.id.menu_maximize).setVisible(false);
        toolbar_webview.getMenu().findItem(R.id.menu_minimize).setVisible(false);
        toolbar_webview.setOnMenuItemClickListener(item -> {
            int index = viewPager.getCurrentItem();
            if (index < 0 || index >= tabViewList.size() || !(tabViewList.get(index) instanceof WebView)) return false;
            WebView webView = (WebView) tabViewList.get(index);
            int itemId = item.getItemId();
            if (itemId == R.id.menu_back) {
                if (webView.canGoBack()) webView.goBack();
            } else if (itemId == R.id.menu_forward) {
                if (webView.canGoForward()) webView.goForward();
            } else if (itemId == R.id.menu_refresh) {
                webView.reload();
            } else if (itemId == R.id.menu_home) {
                webView.loadUrl(wurl);
            } else {
                return false;
            }
            return true;
        });
    }

    private void addWebTab(String url) {
        WebView webView = createTabWebView();
        // the tab shows the page's file name until the page gives its title (onReceivedTitle)
        String name = Uri.parse(url).getLastPathSegment();
        addTab(url, TextUtils.isEmpty(name) ? url : name, webView);
        webView.loadUrl(url);
    }

    private void addTab(String url, String title, View view) {
        urls.add(url);
        taburlTitles.add(title);
        tabViewList.add(view);
        tabAdapter.notifyDataSetChanged();
        refreshSendTabList();
        if (selectedTabIndex < 0) selectTab(0);
    }

    private void removeTab(int index) {
        urls.remove(index);
        taburlTitles.remove(index);
        View removed = tabViewList.remove(index);
        tabAdapter.notifyDataSetChanged();
        if (removed.getParent() instanceof ViewGroup) ((ViewGroup) removed.getParent()).removeView(removed);
        refreshSendTabList();
        if (tabViewList.isEmpty()) {
            selectedTabIndex = -1;
            currentUrl = "";
            tabtitleselectd = "";
        } else {
            selectTab(Math.min(viewPager.getCurrentItem(), tabViewList.size() - 1));
        }
    }

    private void selectTab(int position) {
        if (position < 0 || position >= tabViewList.size()) return;
        selectedTabIndex = position;
        currentUrl = urls.get(position);
        tabtitleselectd = taburlTitles.get(position);
        toolbar_webview.setVisibility(tabViewList.get(position) instanceof WebView ? View.VISIBLE : View.GONE);
    }

    private static void refreshSendTabList() {
        SENDTABLIST = TextUtils.join("\t", urls);
    }

    private WebView createTabWebView() {
        WebView webView = new WebView(getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                int index = tabViewList.indexOf(view);
                if (index < 0 || url == null) return;
                urls.set(index, url);
                if (index == selectedTabIndex) currentUrl = url;
                refreshSendTabList();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                int index = tabViewList.indexOf(view);
                if (index < 0 || TextUtils.isEmpty(title)) return;
                taburlTitles.set(index, title);
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) tab.setText(title);
                if (index == selectedTabIndex) tabtitleselectd = title;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                OverlayService overlayService = OverlayService.getInstance();
                List<String> resources = java.util.Arrays.asList(request.getResources());
                if (overlayService == null || !resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        && !resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    request.deny();
                } else if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    overlayService.requestPermissions(request);       // 카메라 + 마이크
                } else {
                    overlayService.requestCameraPermission(request);  // 카메라만
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                return startFileChooser(filePathCallback, params != null ? params.getAcceptTypes() : null, false, false);
            }
        });
        return webView;
    }

    // 오버레이를 잠시 숨기고 파일 선택기를 띄운다. 결과는 OverlayService를 거쳐 onFileSelected로 돌아온다.
    private boolean startFileChooser(ValueCallback<Uri[]> callback, String[] acceptTypes, boolean allowMultiple, boolean forPdfClass) {
        if (pendingFileCallback != null && pendingFileCallback != callback) pendingFileCallback.onReceiveValue(null);
        pendingFileCallback = callback;
        pendingPdfClassChooser = forPdfClass;
        List<String> mimeTypes = new ArrayList<>();
        if (acceptTypes != null) {
            for (String type : acceptTypes) if (type != null && type.contains("/")) mimeTypes.add(type);
        }
        Intent intent = new Intent(getContext(), FileChooserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!mimeTypes.isEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        try {
            OverlayService overlayService = OverlayService.getInstance();
            if (overlayService != null) overlayService.hideOverlay();
            getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "file chooser start failed", e);
            pendingFileCallback = null;
            pendingPdfClassChooser = false;
            return false;
        }
    }

    public static void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILECHOOSER_RESULTCODE) return;
        Uri[] results = resultCode == Activity.RESULT_OK ? urisOf(data) : null;
        if (pendingPdfClassChooser) {
            pendingPdfClassChooser = false;
            PdfClassViewerService.deliverFileChooserResult(results);
        } else if (pendingFileCallback != null) {
            ValueCallback<Uri[]> callback = pendingFileCallback;
            pendingFileCallback = null;
            callback.onReceiveValue(results);
        }
    }

    private static Uri[] urisOf(Intent data) {
        if (data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() != null ? new Uri[]{data.getData()} : null;
    }

    public void onFileSelected(Intent intent) {
        handleFileChooserResult(FILECHOOSER_RESULTCODE, Activity.RESULT_OK, intent);
        showOverlayAgain();
    }

    public void onFilePickerCancelled() {
        handleFileChooserResult(FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
        showOverlayAgain();
    }

    private static void showOverlayAgain() {
        OverlayService overlayService = OverlayService.getInstance();
        if (overlayService != null) overlayService.showOverlay();
    }

    // ===================== 교과수업(PDF class) 탭 =====================
    private final BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TAB_PDF_CLASS_OPEN_ACTION.equals(action)) {
                attachPdfClassTab(intent.getStringExtra("title"));
            } else if (TAB_PDF_CLASS_CLOSE_ACTION.equals(action)) {
                int index = urls.indexOf(PdfClassViewerService.TAB_TAG);
                if (index >= 0) removeTab(index);
            } else if (FILE_PICKER_ACTION.equals(action) && intent.getBooleanExtra("pdfclass_file_chooser", false)) {
                startFileChooser(null, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES),
                        intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false), true);
            }
        }
    };

    private void attachPdfClassTab(String title) {
        View pdfClassView = PdfClassViewerService.getTabView();
        if (pdfClassView == null) return;
        String tabTitle = TextUtils.isEmpty(title) ? PdfClassViewerService.TAB_TITLE : title;
        int index = urls.indexOf(PdfClassViewerService.TAB_TAG);
        if (index < 0) {
            addTab(PdfClassViewerService.TAB_TAG, tabTitle, pdfClassView);
            index = urls.size() - 1;
        } else if (tabViewList.get(index) != pdfClassView) {
            tabViewList.set(index, pdfClassView);
            taburlTitles.set(index, tabTitle);
            tabAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(index, false);
        selectTab(index);
        // 오버레이의 탭에서도 수업도구 페이지를 보여 준다.
        if (getParent() instanceof ViewPager) {
            ViewPager overlayPager = (ViewPager) getParent();
            PagerAdapter overlayAdapter = overlayPager.getAdapter();
            for (int i = 0; overlayAdapter != null && i < overlayAdapter.getCount(); i++) {
                if ("수업도구".contentEquals(overlayAdapter.getPageTitle(i))) overlayPager.setCurrentItem(i, false);
            }
        }
    }

    private void registerTabReceiver() {
        IntentFilter filter = new IntentFilter(TAB_PDF_CLASS_OPEN_ACTION);
        filter.addAction(TAB_PDF_CLASS_CLOSE_ACTION);
        filter.addAction(FILE_PICKER_ACTION);
        Context appContext = getContext().getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(tabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(tabReceiver, filter, appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        receiverRegistered = true;
    }

    private void unregisterTabReceiver() {
        if (!receiverRegistered) return;
        receiverRegistered = false;
        try {
            getContext().getApplicationContext().unregisterReceiver(tabReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // The teacher's tab commands (TGF.opentab, opentabclose, opentabselect, opentabselectd via
    // MainActivity) act on the tabs of the live view.
    public static void openTab(String url) {
        WebViewWork live = liveInstance;
        if (live == null || TextUtils.isEmpty(url)) return;
        live.addWebTab(url);
        live.showTab(urls.size() - 1);
    }

    public static void closeTab(String url) {
        WebViewWork live = liveInstance;
        int index = urls.indexOf(url);
        if (live != null && index >= 0) live.removeTab(index);
    }

    public static void selectTab(String url) {
        WebViewWork live = liveInstance;
        if (live != null) live.showTab(urls.indexOf(url));
    }

    public static void selectTabTitle(String title) {
        WebViewWork live = liveInstance;
        if (live != null) live.showTab(taburlTitles.indexOf(title));
    }

    private void showTab(int index) {
        if (index < 0) return;
        viewPager.setCurrentItem(index, false);
        selectTab(index);
    }

    public static boolean isPdfClassTabSelectedFast() {
        int index = selectedTabIndex;
        return index >= 0 && index < urls.size() && PdfClassViewerService.TAB_TAG.equals(urls.get(index));
    }

    public static int getCurrentTabIndexSafe() {
        int index = selectedTabIndex;
        return index < urls.size() ? index : -1;
    }

    public static String getCurrentTabTitleSafe() {
        return tabtitleselectd == null ? "" : tabtitleselectd;
    }

    public static String getCurrentTabUrlSafe() {
        return currentUrl == null ? "" : currentUrl;
    }

    /** 탭 목록을 비운다. 탭의 WebView는 파기하고, 교과수업 화면은 떼어 내기만 한다(서비스 소유). */
    public static void tabclear() {
        for (View view : new ArrayList<>(tabViewList)) {
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            if (view instanceof WebView) {
                WebView webView = (WebView) view;
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
            }
        }
        tabViewList.clear();
        urls.clear();
        taburlTitles.clear();
        SENDTABLIST = "";
        currentUrl = "";
        tabtitleselectd = "";
        selectedTabIndex = -1;
        WebViewWork live = liveInstance;
        if (live != null) live.tabAdapter.notifyDataSetChanged();
    }

    // ===================== 웹 수업 자료용 GeckoView (PdfClassViewerService) =====================
    public static GeckoView createEmbeddedLessonGeckoView(Context context, String resourceId) {
        try {
            DedupGeckoView view = new DedupGeckoView(context);
            view.setTag(resourceId);
            return view;
        } catch (Throwable t) {
            Log.e(TAG, "embedded gecko create failed resource=" + resourceId, t);
            return null;
        }
    }

    public static boolean loadEmbeddedLessonGeckoUrl(GeckoView view, String url, String resourceId) {
        if (view == null || TextUtils.isEmpty(url)) return false;
        try {
            GeckoSession session = view.getSession();
            if (session == null) {
                session = new GeckoSession();
                session.open(GeckoRuntime.getDefault(view.getContext()));
                view.setSession(session);
            }
            session.loadUri(url);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "embedded gecko load failed resource=" + resourceId + " url=" + url, t);
            return false;
        }
    }

    public static void setEmbeddedLessonGeckoActive(GeckoView view, boolean active, String reason) {
        GeckoSession session = view != null ? view.getSession() : null;
        if (session != null) session.setActive(active);
    }

    public static void destroyEmbeddedLessonGeckoView(GeckoView view, String reason) {
        if (view == null) return;
        try {
            GeckoSession session = view.releaseSession();
            if (session != null) session.close();
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        } catch (Throwable t) {
            Log.w(TAG, "embedded gecko destroy failed reason=" + reason, t);
        }
    }

    // ===================== 정리 =====================
    public void prepareForDestroy() {
        unregisterTabReceiver();
        for (View view : tabViewList) {
            if (view instanceof WebView) {
                ((WebView) view).stopLoading();
                ((WebView) view).onPause();
            }
        }
    }

    public void safelyDestroy() {
        try {
            destroyWebView();
        } catch (Throwable t) {
            Log.w(TAG, "safelyDestroy failed", t);
        }
    }

    public void destroyWebView() {
        unregisterTabReceiver();
        if (liveInstance == this) tabclear();
        if (liveInstance == this) liveInstance = null;
        removeAllViews();
    }
}
