/*
 * Shows one unlabeled button per ticket in a scrolling row, sizing each button from the parent's
 * width. setupPager must run after the parent is laid out: it divides the parent width among the
 * buttons, caps the size with a dimension resource, rebuilds the row and selects the first button.
 * Selection changes come only from setSelected, which notifies the listener and scrolls. An
 * out-of-range position is caught and logged.
 */
package jp.quatedor.ticket.activity.ticket;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import jp.quatedor.ticket.R;

/**
 * 親の横幅に合わせてサイズを決めるページインジケータ
 */
public final class PageIndicator2 extends HorizontalScrollView implements View.OnClickListener {

    private static final int INITIAL_DISPLEY_COUNT = 4;
    private static final int DEFULT_TEXT_SIZE = 10;
    private static final int RES_INDICATOR_RADIUS = R.dimen.indicator2_radius;
    private static final int RES_INDICATOR_MARGIN = R.dimen.indicator2_margin;
    /**
     * Same resource as RES_INDICATOR_RADIUS, so the cap equals the size init starts with; the
     * margin cap below likewise uses the margin resource.
     */
    private static final int RES_INDICATOR_RADIUS_MAX = R.dimen.indicator2_radius;
    private static final int RES_INDICATOR_MARGIN_MAX = R.dimen.indicator2_margin;
    private LinearLayout mContainer;
    private int mCount;
    private OnPageSelectionListener mListener;
    private int mMargin;
    private int mRadius;

    public PageIndicator2(Context context) {
        super(context);
        init(context);
    }

    public PageIndicator2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageIndicator2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onClick(View v) {
    }

    public void setOnPageSelectionListener(OnPageSelectionListener listener) {
        mListener = listener;
    }

    /**
     * set pager
     *
     * @param count ticket count
     */
    public void setupPager(final int count)  {
        mContainer.removeAllViews();
        mCount = count;

        //親のレイアウトから横幅求める。
        mRadius = mMargin = (((View) getParent()).getWidth()/mCount)/2;

        // Caps a large share so that few tickets do not produce oversized buttons.
        if (mMargin > (int) getResources().getDimension(RES_INDICATOR_MARGIN_MAX)) {
            mMargin =  (int) getResources().getDimension(RES_INDICATOR_MARGIN_MAX);
        }

        if (mRadius > (int) getResources().getDimension(RES_INDICATOR_RADIUS_MAX)) {
            mRadius =  (int) getResources().getDimension(RES_INDICATOR_RADIUS_MAX);
        }
        // ticketの作成
        for (int i = 0; i < mCount; i++) {
            Button button = new Button(getContext());
            button.setBackgroundResource(R.drawable.bg_indicator2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mRadius, mRadius);
            params.setMargins(0,0,mMargin,0);
            button.setLayoutParams(params);
            button.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFULT_TEXT_SIZE);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);
            button.setOnClickListener(this);
            mContainer.addView(button);
            // 背景と文字色をdisable用に変える
            button.setBackgroundResource(R.drawable.bg_indicator2_disabled);
            button.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator_disable));
            // Selected directly, without a listener call.
            if (i == 0) {
                button.setSelected(true);
            }
        }

        // The row starts with a gap equal to the margin between buttons.
        mContainer.setPadding(mMargin, 0, 0, 0);


    }

    /**
     * 選択したチケットをセレクト
     */
    public void setSelected(final int position) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View btn = mContainer.getChildAt(i);
            btn.setSelected(false);
        }

        try {
            View selected = mContainer.getChildAt(position);
            selected.setSelected(true);
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
            adjustIndicatorOffset(position);
        } catch (Exception e) {
            //指定位置のインジケータが存在しない場合のエラー
            e.printStackTrace();
        }
    }

    /**
     * スライドセレクト時の位置調整
     *
     * @param position
     */
    private void adjustIndicatorOffset(int position) {
        int shadowLength = getResources().getDimensionPixelSize(R.dimen.indicator2_shadow_length);
        // Scroll rule like PageIndicator's. It uses this class's shadow length, the mRadius
        // and mMargin set by setupPager, and the row's actual left padding.
        if (position * (mMargin + mRadius) + mContainer.getPaddingLeft() < getScrollX() + shadowLength) {
            smoothScrollTo(position * (mMargin + mRadius) - shadowLength + mContainer.getPaddingLeft(), 0);
        } else if ((position + 1) * (mMargin + mRadius) + mContainer.getPaddingLeft() > getScrollX() + getWidth()) {
            smoothScrollTo((position + 1) * (mMargin + mRadius) - getWidth() + mContainer.getPaddingLeft(), 0);
        }
    }

    /**
     * 初期化
     *
     * @param context context
     */
    private void init(Context context) {
        // These are only starting values, which setupPager replaces.
        mContainer = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        addView(mContainer, params);
        mContainer.setGravity(Gravity.LEFT);
        mRadius = (int) getResources().getDimension(RES_INDICATOR_RADIUS);
        mMargin = (int) getResources().getDimension(RES_INDICATOR_MARGIN);
    }

    /**
     * 配置の左寄せ
     *
     * @param count インジケータの個数
     * @return 左余白
     */
    private int getLeftPadding(final int count) {

        if (count <= INITIAL_DISPLEY_COUNT) {
            return getWidth() - (mMargin + mRadius) * count;
        }
        return getWidth() - mRadius / 2 - (mMargin + mRadius) * INITIAL_DISPLEY_COUNT;
    }


    /**
     * コールバック用インターフェース
     */
    public interface OnPageSelectionListener {

        /**
         * コールバック
         *
         * @param position ページのポジション
         */
        void onPageSelected(int position);

    }

}
