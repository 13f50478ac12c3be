/*
 * Shows a web page's full-screen video view in a black container laid over the activity's decor
 * view, hides the status and navigation bars, and takes it all down again. onShowCustomView fills
 * the view fields and saves the old system UI flags. onHideCustomView restores them and clears the
 * fields; the WebView calls it directly, and other code can reach it through finishFullscreen.
 * mCustomView is non-null exactly while full screen is shown.
 */
package com.ixvabex.bootstrap.widget.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * 動画をフルスクリーン表示する WebChromeClient.
 * <p>
 * The constructor keeps only the activity, so it may run in a field initialiser before onCreate.
 * The window is touched only when a video asks for full screen.
 */
public class FullscreenVideoWebChromeClient extends WebChromeClient {

    private final Activity mActivity;
    private FrameLayout mFullscreenContainer;
    /**
     * Non-null only between a show and the matching hide; isFullscreen and both guards rely on it.
     */
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Flags read from the decor view before the full-screen flags are set, and written back on
     * hide.
     */
    private int mOriginalSystemUiVisibility;

    public FullscreenVideoWebChromeClient(Activity activity) {
        mActivity = activity;
    }

    public boolean isFullscreen() {
        return mCustomView != null;
    }

    /**
     * フルスクリーンを終了する
     *
     * @return 終了した場合 true
     */
    public boolean finishFullscreen() {
        if (!isFullscreen()) return false;
        onHideCustomView();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while one is up is refused: its callback is told at once that the view is
        // hidden, and the view already shown stays.
        if (mCustomView != null) {
            // 表示中なら新しいビューは使わない
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;

        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        mFullscreenContainer = new FrameLayout(mActivity);
        // Black fills any area the video view leaves uncovered.
        mFullscreenContainer.setBackgroundColor(Color.BLACK);
        mFullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(mFullscreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Read before setSystemUiVisibility, otherwise the saved value would be the full-screen
        // flags and hiding could not bring the bars back.
        mOriginalSystemUiVisibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) return;

        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        // The container is emptied first, so the video view has no parent left once the container
        // is removed.
        mFullscreenContainer.removeAllViews();
        decor.removeView(mFullscreenContainer);
        decor.setSystemUiVisibility(mOriginalSystemUiVisibility);
        mFullscreenContainer = null;
        mCustomView = null;

        CustomViewCallback callback = mCustomViewCallback;
        mCustomViewCallback = null;
        // The page is told last; it may call onHideCustomView again, which now does nothing.
        if (callback != null) callback.onCustomViewHidden();
    }
}
