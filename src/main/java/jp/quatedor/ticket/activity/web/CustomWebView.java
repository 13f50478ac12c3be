/*
 * Tells a listener each time vertical scrolling turns between down and up, remembering the last
 * direction in mIsScrollingDown. Repeated moves in the same direction are not reported.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * スクロール方向の変化を通知する WebView.
 */
public class CustomWebView extends WebView {

    private OnScrollDirectionChangeListener mOnScrollDirectionChangeListener;
    /** null: まだスクロールしていない */
    private Boolean mIsScrollingDown;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollDirectionChangeListener(OnScrollDirectionChangeListener listener) {
        mOnScrollDirectionChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A horizontal-only scroll leaves t unchanged and is ignored.
        if (t == oldt) return;
        boolean isScrollingDown = t > oldt;
        // 向きが変わったときだけ通知する
        if (mIsScrollingDown == null || mIsScrollingDown != isScrollingDown) {
            // Example: 0→50 reports down, 50→80 reports nothing, 80→60 reports up. The direction
            // is stored even with no listener, so a listener set later hears only the next change.
            mIsScrollingDown = isScrollingDown;
            if (mOnScrollDirectionChangeListener != null) {
                mOnScrollDirectionChangeListener.onScrollDirectionChanged(isScrollingDown);
            }
        }
    }

    public interface OnScrollDirectionChangeListener {
        void onScrollDirectionChanged(boolean isScrollingDown);
    }
}
