package com.rentanix.classhelper;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

/**
 * "영상" 탭: 수업 파일의 html파일(영상 페이지)을 WebView로 재생한다.
 * The page is baseUrl + htmlContent: a full URL is used as it is, a bare file name is read from
 * the app's files folder where the lesson was unpacked.
 */
public class GeckoYoutube extends FrameLayout {
    public static String baseUrl = "";
    public static String htmlContent = "";

    private static final String PAUSE_JS = "(function(){"
            + "document.querySelectorAll('video,audio').forEach(function(m){try{m.pause();}catch(e){}});"
            + "document.querySelectorAll('iframe').forEach(function(f){try{f.contentWindow.postMessage("
            + "'{\"event\":\"command\",\"func\":\"pauseVideo\",\"args\":\"\"}','*');}catch(e){}});"
            + "})();";

    private final WebView webView;

    public GeckoYoutube(Context base) {
        super(new ContextThemeWrapper(base, R.style.AppTheme));
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_youtube, this, true);
        webView = findViewById(R.id.YwebView);
        Toolbar toolbar_youtube = findViewById(R.id.toolbar_youtube);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        String videoPage = XmlProcessor.getHtml파일();
        if (videoPage != null) {
            baseUrl = videoPage.contains("://") ? "" : "file://" + getContext().getFilesDir().getAbsolutePath() + "/";
            htmlContent = videoPage;
            webView.loadUrl(baseUrl + htmlContent);
        }

        toolbar_youtube.setTitle("영상");
        toolbar_youtube.setTitleTextColor(Color.BLACK);
        toolbar_youtube.inflateMenu(R.menu.youtube_menu);
        toolbar_youtube.getMenu().findItem(R.id.menu_maximize).setVisible(false);
        toolbar_youtube.getMenu().findItem(R.id.menu_minimize).setVisible(false);
        toolbar_youtube.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_refresh) {
                webView.reload();
                return true;
            } else if (item.getItemId() == R.id.menu_home) {
                webView.loadUrl(baseUrl + htmlContent);
                return true;
            }
            return false;
        });
    }

    /** 다른 탭으로 넘어가면 재생 중인 영상을 멈춘다. */
    public void pauseVideo() {
        try {
            webView.evaluateJavascript(PAUSE_JS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
