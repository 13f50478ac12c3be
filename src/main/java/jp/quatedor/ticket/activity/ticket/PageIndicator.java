/*
 * Shows one numbered square button per ticket in a horizontally scrolling row, drawn in the
 * disabled style when a ticket is disabled. The two list setters rebuild the row and select the
 * first button. A tap turns the button's label into a zero-based index and goes through
 * setSelected, which restyles the buttons, notifies the listener and scrolls the button into view.
 * init reads mRadius and mMargin once, and the build, padding and scroll math all share them.
 * getLeftPadding uses getWidth(), which is 0 until the view has been laid out.
 */
package jp.quatedor.ticket.activity.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.util.List;

import jp.quatedor.ticket.R;

/**
 * 番号ボタン形式のページインジケータ
 */
public final class PageIndicator extends HorizontalScrollView implements View.OnClickListener {

    /**
     * Number of buttons shown in full when there are more; getLeftPadding uses it.
     */
    private static final int INITIAL_DISPLEY_COUNT = 4;
    private static final int DEFULT_TEXT_SIZE = 10;
    private static final int RES_INDICATOR_RADIUS = R.dimen.indicator_radius;
    private static final int RES_INDICATOR_MARGIN = R.dimen.indicator_margin;
    private LinearLayout mContainer;
    /**
     * Set by the list setters; getLeftPadding reads it when computing scroll positions.
     */
    private int mCount;
    private OnPageSelectionListener mListener;
    private int mMargin;
    /**
     * Pixel size used as both the width and the height of each button.
     */
    private int mRadius;

    public PageIndicator(Context context) {
        super(context);
        init(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public void onClick(View v) {
        // Labels run from "1" to n, so subtracting 1 gives the child index: "3" becomes 2.
        int current = Integer.valueOf(((Button) v).getText().toString()).intValue() - 1;
        setSelected(current);
    }

    public void setOnPageSelectionListener(OnPageSelectionListener listener) {
        mListener = listener;
    }

    /**
     * チケットリストをセット
     * @param data TicketActivity.ViewTicket
     */
    public void setTicketList(final List<TicketActivity.ViewTicket> data) {
        // Clearing first means each call replaces the row instead of adding to it.
        mContainer.removeAllViews();
        mCount = data.size();

        for (int i = 0; i < mCount; i++) {
            Button button = new Button(getContext());
            button.setBackgroundResource(R.drawable.bg_indicator);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mRadius, mRadius);
            // A right margin only, so each button advances the row by mMargin + mRadius, the step
            // the scroll math uses.
            params.setMargins(0,0,mMargin,0);
            button.setLayoutParams(params);
            button.setText(String.valueOf(i + 1));
            button.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator));
            button.setTypeface(null, Typeface.NORMAL);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFULT_TEXT_SIZE);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);
            button.setOnClickListener(this);
            mContainer.addView(button);

            // チケットがdisableの時、non-selectedの色を変える
            if (!data.get(i).isEnable()) {
                button.setBackgroundResource(R.drawable.bg_indicator_disabled);
                button.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator_disable));
                button.setTypeface(null, Typeface.NORMAL);
            }
            // Sets the selected state directly: the first button is not bolded and the listener is
            // not called, unlike setSelected.
            if (i == 0) {
                button.setSelected(true);
            }
        }

        // Pushes the row toward the right edge. With width 400, radius 40, margin 10 and three
        // buttons, 400 - 150 = 250 and the row ends exactly at 400.
        mContainer.setPadding(getLeftPadding(mCount), 0, 0, 0);
    }

    /**
     * チケットリストをセット(NewTicketActivity用)
     * @param data NewTicketActivity.NewViewTicket
     */
    public void setNewTicketList(final List<NewTicketActivity.NewViewTicket> data) {
        mContainer.removeAllViews();
        mCount = data.size();

        for (int i = 0; i < mCount; i++) {
            Button button = new Button(getContext());
            button.setBackgroundResource(R.drawable.bg_indicator);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mRadius, mRadius);
            params.setMargins(0,0,mMargin,0);
            button.setLayoutParams(params);
            button.setText(String.valueOf(i + 1));
            button.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator));
            button.setTypeface(null, Typeface.NORMAL);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFULT_TEXT_SIZE);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 0, 0, 0);
            button.setOnClickListener(this);
            mContainer.addView(button);

            // チケットがdisableの時、non-selectedの色を変える
            if (!data.get(i).isEnable()) {
                button.setBackgroundResource(R.drawable.bg_indicator_disabled);
                button.setTextColor(getResources().getColorStateList(R.color.text_ticket_indicator_disable));
                button.setTypeface(null, Typeface.NORMAL);
            }
            if (i == 0) {
                button.setSelected(true);
            }
        }

        mContainer.setPadding(getLeftPadding(mCount), 0, 0, 0);
    }

    /**
     * 選択したチケットをセレクト
     */
    public void setSelected(final int position) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            Button btn = (Button) mContainer.getChildAt(i);
            btn.setSelected(false);
            btn.setTypeface(null, Typeface.NORMAL);
        }

        Button selected = (Button) mContainer.getChildAt(position);
        selected.setSelected(true);
        selected.setTypeface(null, Typeface.BOLD);

        if (mListener != null) {
            mListener.onPageSelected(position);
        }
        adjustIndicatorOffset(position);
    }

    /**
     * スライドセレクト時の位置調整
     *
     * @param position
     */
    private void adjustIndicatorOffset(int position) {
        // A button's left edge is position * (mMargin + mRadius) + left padding. If that edge is
        // under the left shadow, the row scrolls so it sits shadowLength inside. If the right edge
        // is past the viewport, the row scrolls to align it. With a step of 50, padding 180 and
        // width 400, position 4 ends at 430 and the row scrolls to 30.
        int shadowLength = getResources().getDimensionPixelSize(R.dimen.indicator_shadow_length);
        if (position * (mMargin + mRadius) + getLeftPadding(mCount) < getScrollX() + shadowLength) {
            smoothScrollTo(position * (mMargin + mRadius) - shadowLength + getLeftPadding(mCount), 0);
        } else if ((position + 1) * (mMargin + mRadius) + getLeftPadding(mCount) > getScrollX() + getWidth()) {
            smoothScrollTo((position + 1) * (mMargin + mRadius) - getWidth() + getLeftPadding(mCount), 0);
        }
    }

    /**
     * 初期化
     *
     * @param context context
     */
    private void init(Context context) {
        mContainer = new LinearLayout(context);
        // The container wraps its content horizontally so the scroll view can scroll across it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        addView(mContainer, params);
        mContainer.setGravity(Gravity.LEFT);
        // getDimension returns pixels as a float, and the cast truncates them.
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
        // Four or fewer buttons fit entirely and end flush with the right edge.
        if (count <= INITIAL_DISPLEY_COUNT) {
            return getWidth() - (mMargin + mRadius) * count;
        }
        // With more buttons, four full steps plus half a button are visible. With width 400,
        // radius 40 and margin 10 the padding is 180, so the fifth button starts at 380 and shows
        // its first 20 pixels.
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
