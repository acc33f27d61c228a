/*
 * Supplies ViewPager pages by matching each tab title to a view type: "교재" gives GeckoPdf, "영상"
 * gives GeckoYoutube and "수업도구" gives WebViewWork. Any other title gives no page. The adapter
 * keeps the latest video and WebViewWork views so callers can pause the video or reach
 * WebViewWork, and it reports each new WebViewWork to the listener.
 */
package com.rentanix.classhelper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

/**
 * ViewPager 기반 오버레이 어댑터
 * - 유튜브, PDF 등의 View를 ViewPager에 추가
 * - 뷰 생성 및 관리에 집중
 */
public class OverlayPagerAdapter extends PagerAdapter {

    private final Context context;
    private final String[] tabTitles;

    /**
     * Holds the latest video page; destroyItem does not clear it.
     */
    private GeckoYoutube geckoYoutube;

    private WebViewWork webViewWork;  // 생성된 WebViewWork 참조
    private final OnWebViewWorkCreatedListener listener;

    public interface OnWebViewWorkCreatedListener {
        void onWebViewWorkCreated(WebViewWork webViewWork);
    }

    // listener: WebViewWork 생성 시 알림을 받을 콜백
    public OverlayPagerAdapter(Context context, String[] tabTitles, OnWebViewWorkCreatedListener listener) {
        this.context = context;
        this.tabTitles = tabTitles;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = null;
        String title = tabTitles[position];

        switch (title) {
            case "교재":
                view = createPDFView();
                break;
            case "영상":
                view = createYouTubeView();
                if (view instanceof GeckoYoutube) {
                    this.geckoYoutube = (GeckoYoutube) view;
                }
                break;

            case "수업도구":
                view = createWebViewWork();
                if (view instanceof WebViewWork) {
                    this.webViewWork = (WebViewWork) view;
                    if (listener != null) {
                        // Called each time the page is created again, so the listener may receive
                        // several different instances over time.
                        listener.onWebViewWorkCreated(webViewWork);
                    }
                }
                break;
        }

        if (view != null) {
            container.addView(view);
        }

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only removes the view; the geckoYoutube and webViewWork fields still hold their last
        // instance.
        container.removeView((View) object);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    /**
     * 유튜브 뷰 생성
     */
    private View createYouTubeView() {
        return new GeckoYoutube(context);
    }

    /**
     * PDF 뷰 생성
     */
    private View createPDFView() {
        return new GeckoPdf(context);
    }


    private View createWebViewWork() {
        return new WebViewWork(context);
    }

    public WebViewWork getWebViewWork() {
        return webViewWork;
    }

    /**
     * 영상 탭이 아니면 유튜브 일시정지
     */
    public void pauseYouTubeIfNecessary(int currentPosition) {
        if (geckoYoutube != null &&
                currentPosition != getPositionForTabTitle("영상")) {
            geckoYoutube.pauseVideo();
        }
    }


    /**
     * 특정 탭의 위치 반환 (없으면 -1)
     */
    private int getPositionForTabTitle(String title) {
        // Returns the first match; titles are compared exactly with equals.
        for (int i = 0; i < tabTitles.length; i++) {
            if (tabTitles[i].equals(title)) {
                return i;
            }
        }
        return -1;
    }


}
