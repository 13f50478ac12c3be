package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the looping pager library, which is not served here.
 * <p>
 * A plain ViewPager: the app's BannerPager wraps around by itself, and getAdapter() and the page
 * positions stay the caller's own.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
