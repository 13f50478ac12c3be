/*
 * Hosts a looping ViewPager of banners that switches pages on its own every 4 seconds.
 * onFinishInflate finds the pager, gives it a negative page margin, and attaches a BannerAdapter
 * and a page listener. That listener stops rotation while the user drags or the pager settles, and
 * restarts it once idle. swapCursor passes new data to the adapter and then shows the pager and
 * rotates, or hides it and stops, depending on the page count. The host drives onResume and
 * onPause. The timer runs off the UI thread and posts each page change back through the Activity,
 * so the context must be an Activity.
 */
package jp.quatedor.ticket.activity.home;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.Timer;
import java.util.TimerTask;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.model.Banner;

public class BannerPager extends LinearLayout {

    /**
     * In milliseconds, used as both the first delay and the repeat period.
     */
    private final static int PAGER_SWITCHING_INTERVAL = 4000;
    private LoopViewPager mPager;
    private OnPagerActionListener mListener;
    /**
     * Non-null only while rotating; startRotation does nothing if it exists, so there is at most
     * one timer.
     */
    private Timer mPagerAutoScrollTimer;

    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mPager = (LoopViewPager) findViewById(R.id.banner_pager);
        mPager.setPageMargin(getPageMarginPixels());
        mPager.setAdapter(new BannerAdapter());
        mPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                if (mListener != null) {
                    // Only offsets strictly between 0.01 and 0.99 count as a swipe, so positions
                    // at rest are ignored. The listener may be told many times during one swipe.
                    if (0.01 < positionOffset && positionOffset < 0.99) {
                        mListener.onSwipe();
                    }
                }
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                switch (state) {
                // Idle restarts rotation with a new timer, so the next automatic switch comes 4
                // seconds after the page settles.
                case LoopViewPager.SCROLL_STATE_IDLE: // スクロール停止
                    startRotation();
                    break;
                case LoopViewPager.SCROLL_STATE_DRAGGING: // スクロール中
                case LoopViewPager.SCROLL_STATE_SETTLING:
                    stopRotation();
                    break;
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Tells the listener about each intercepted touch, then returns super.onTouchEvent's
        // result as the decision to intercept.
        mListener.onInterceptingTouchEvent();
        return super.onTouchEvent(ev);
    }

    /**
     * Rotation resumes only when there is at least one page.
     */
    public void onResume() {
        final PagerAdapter adapter = mPager.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            startRotation();
        }
    }

    public void onPause() {
        stopRotation();
    }

    /**
     * Also given to the adapter, so banner clicks reach the same listener as swipe and touch
     * events.
     */
    public void setOnPagerActionListener(OnPagerActionListener listener) {
        mListener = listener;
        final PagerAdapter adapter = mPager.getAdapter();
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter) adapter).setOnPagerActionListener(mListener);
        }
    }

    public void swapCursor(Cursor cursor) {
        final PagerAdapter adapter = mPager.getAdapter();
        if (adapter instanceof BannerAdapter) {
            ((BannerAdapter) adapter).swapCursor(cursor);
        }
        // With zero pages the pager is hidden and rotation stops; otherwise it is shown and
        // rotating.
        if (adapter.getCount() > 0) {
            startRotation();
            mPager.setVisibility(View.VISIBLE);
        } else {
            stopRotation();
            mPager.setVisibility(View.GONE);
        }
    }

    private void startRotation() {
        if (mPagerAutoScrollTimer == null) {
            mPagerAutoScrollTimer = new Timer();
            mPagerAutoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Wraps around. With 5 pages, item 4 becomes -1 and then 0; any
                            // earlier item just advances by one.
                            int item = mPager.getCurrentItem();
                            // 最後のページなら先頭に戻る
                            if (item >= mPager.getAdapter().getCount() - 1) {
                                item = -1;
                            }
                            mPager.setCurrentItem(item + 1);
                        }
                    });
                }

            }, PAGER_SWITCHING_INTERVAL, PAGER_SWITCHING_INTERVAL);
        }
    }

    private void stopRotation() {
        if (mPagerAutoScrollTimer != null) {
            // Cancelled and cleared so the next startRotation builds a fresh timer.
            mPagerAutoScrollTimer.cancel();
            mPagerAutoScrollTimer = null;
        }
    }

    /** 幅300dpのページの左右に前後のページが見えるようにマージンを計算する */
    private int getPageMarginPixels() {
        // For example, density 2 gives a 600 px page; on a 1080 px screen (1080 − 600) × 3/4 =
        // 360, so the margin is −360.
        final int viweWidth = (int) (300 * getResources().getDisplayMetrics().density);

        return -Math.round((getResources().getDisplayMetrics().widthPixels - viweWidth) * 3 / 4f);
    }

    public interface OnPagerActionListener {
        void onBannerClick(Banner banner);

        void onSwipe();

        void onInterceptingTouchEvent();
    }
}
