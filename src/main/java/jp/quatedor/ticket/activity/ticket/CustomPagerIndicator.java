/*
 * Draws a row of small round dots and a "current/total" label inflated from a layout, to show
 * which ticket is on screen. setTicketList builds the dots once, at most five with a trailing
 * "..." label, and stores the tag that changeColor reads, so it has to run before
 * setOnPageSelectionListener or movePage. setOnPageSelectionListener paints the first dot active,
 * and movePage then moves the highlight and updates the label. setDeviceChangeStatus slips a
 * larger gray circle behind each dot, and does so only once.
 */
package jp.quatedor.ticket.activity.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.quatedor.ticket.R;

/**
 * ドット形式のページインジケータ
 */
public class CustomPagerIndicator extends FrameLayout {

    /**
     * Width and height of each dot in pixels, since FrameLayout.LayoutParams takes pixel sizes.
     */
    private final int PAGER_SIZE = 20;
    /**
     * Cap on drawn dots; a longer list gets a "..." label after the fifth dot.
     */
    private final int MAX_COUNT = 5;
    private final String COUNT_FORMAT = "%d/%d";
    private TextView mCurrentCount;
    private OnPageSelectionListener mListener;
    private ArrayList<View> mViewArray;
    private int mTicketCount = 0; //チケット数
    private String mTag; // QRタグ名
    /**
     * Index of the highlighted ticket; it stays -1 until setPage runs, and movePage does not
     * recolor while it is negative.
     */
    private int mCurrentTicket = -1;
    /**
     * Makes setDeviceChangeStatus run once, so the gray circles are not stacked again.
     */
    private boolean changed = false;

    public CustomPagerIndicator(@NonNull Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initView();
    }


    public CustomPagerIndicator(@NonNull Context context, @Nullable AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public CustomPagerIndicator(@NonNull Context context) {
        super(context);
        initView();
    }

    /**
     * チケットの追加
     *
     * @param count チケット数
     */
    public void setTicketList(int count, float offSet, String tag) {
        // Keeps the full count even when the dots are capped at five, so the label still shows the
        // real total.
        mTicketCount = count;
        mTag = tag;

        //faceQRだったら消す
        if(tag.equals("faceQR")){
            mCurrentCount.setVisibility(View.GONE);
        }


        // Built only on the first call, while the list is empty. Its x of offSet/2 + 100 is one
        // 40-pixel step past the fifth dot: with offSet 400 the dots sit at 100..260 and "..." at
        // 300.
        if (count > MAX_COUNT && !tag.equals("faceQR") && mViewArray.size() == 0) {

            TextView textView = new TextView(getContext());
            textView.setText("...");
            textView.setTextSize(11);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(params);
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            textView.setX(offSet / 2 + 100);
            addView(textView);

            // From here only five dots are drawn; mTicketCount still holds the larger number.
            count = MAX_COUNT;
        }

        // Dots are created only once, so later calls update the count and tag but keep the
        // existing dots.
        if (mViewArray.size() == 0) {
            // Centers the row around offSet/2 with a 40-pixel step (MAX_COUNT * 8): offSet 400 and
            // count 3 give 200 - 60 = 140, so the dots sit at 140, 180 and 220.
            int value = ((int) (offSet / 2)) - (count * 20);
            for (int i = count; i > 0; i--) {
                // The first pass keeps the start position; each later pass moves one step right.
                if (count != i) {
                    value = value + MAX_COUNT * 8;
                }

                View view = createPagerDot();
                view.setX(value);
                mViewArray.add(view);
                addView(view);
            }
        }

    }

    /**
     * リスナー設定
     *
     * @param listener OnPageSelectionListener
     */
    public void setOnPageSelectionListener(OnPageSelectionListener listener) {
        mListener = listener;
        mCurrentCount.setText(String.format(COUNT_FORMAT, 1, mTicketCount));
        // setPage calls changeColor(0), so at least one dot must already exist, which means
        // setTicketList ran with a count above zero.
        setPage();
    }


    private void initView() {
        // Inflating with this view as root attaches the layout's children to this frame, so the
        // label is looked up inside it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.include_custom_index, this);
        mCurrentCount = view.findViewById(R.id.current_page_count);
        mViewArray = new ArrayList<>();

    }

    /**
     * 初期画面のみ
     */
    private void setPage() {

        //最初のセットをEnableに
        changeColor(0, true);

        //以降かすれる状態に変更する
        for (int i = 1; i < mViewArray.size(); i++) {
            changeColor(i, false);
        }

        mCurrentCount.setText(String.format(COUNT_FORMAT, 1, mTicketCount));
        // Being 0 instead of -1 lets movePage start recoloring dots.
        mCurrentTicket = 0;
    }


    /**
     * Stores position as the current ticket and shows it 1-based: moving from 1 to 2 with five
     * dots whitens dot 2, dims dot 1 and sets the label to "3/total".
     */
    public void movePage(int position) {
        //チケット変更時のみ
        if(0 <= position && 0 <= mCurrentTicket){
            // Dots are recolored only when the old and new positions differ and both are below the
            // dot count. This keeps indexes inside the drawn dots. A move to or from a position
            // with no dot changes only the label.
            if((mViewArray.size() > position && position > mCurrentTicket) || // 移動先がドット数以内で前方へ移動する場合
                    (mCurrentTicket < mViewArray.size() && mCurrentTicket > position)) { // 移動前がドット数以内で後方へ移動する場合
                changeColor(position, true);
                changeColor(mCurrentTicket, false);
            }
        }
        // Stored even when negative, in which case the next move recolors nothing either.
        mCurrentTicket = position;
        mCurrentCount.setText(String.format(COUNT_FORMAT, position + 1, mTicketCount));
    }

    /**
     * ページャーのドットを生成する
     */
    private View createPagerDot() {

        // Each dot gets its own GradientDrawable, so changeColor can change one dot's color
        // without touching the others.
        View view = new View(getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#6E6E6E"));
        // A 20-pixel square with 10-pixel corner radii is drawn as a circle.
        gd.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PAGER_SIZE, PAGER_SIZE);
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setBackground(gd);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * ドットの色を変更する
     *
     * @param page     対象のドット位置
     * @param isChange true:白, false:薄色
     */
    private void changeColor(int page, boolean isChange) {

        // The cast relies on createPagerDot having set a GradientDrawable. mTag must already be
        // set by setTicketList, because both branches call equals on it.
        GradientDrawable dwabale = (GradientDrawable) mViewArray.get(page).getBackground();

        if (isChange) {
            // faceQRの色をアップデート
            if(mTag.equals("faceQR")){
                dwabale.setColor(Color.parseColor("#000000"));
            }
            else{
                dwabale.setColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            // faceQRの色をアップデート
            if(mTag.equals("faceQR")){
                dwabale.setColor(Color.parseColor("#808080"));
            }else{
                dwabale.setColor(Color.parseColor("#6E6E6E"));
            }
        }

        mViewArray.get(page).setBackground(dwabale);
    }


    //スマホ切替対応
    public void setDeviceChangeStatus() {
        if(!changed){
            mCurrentCount.setTextColor(Color.parseColor("#6E6E6E"));
            for(int i = 0; i < mViewArray.size(); i++){
                // A 26-pixel circle shifted left by 3 pixels, (26 - 20) / 2, is centered behind
                // the 20-pixel dot.
                View newView = new View(getContext());
                View referenceView = mViewArray.get(i);

                int size = 26;
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(Color.parseColor("#6E6E6E"));
                gd.setCornerRadii(new float[]{13, 13, 13, 13, 13, 13, 13, 13});

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                params.gravity = Gravity.CENTER_VERTICAL;
                newView.setBackground(gd);
                newView.setLayoutParams(params);
                newView.setX(referenceView.getX() - 3);

                // Removing the dot and adding it back after the new circle puts it later among the
                // children, so FrameLayout draws it on top. mViewArray still holds the original
                // dots, so changeColor keeps coloring them.
                removeView(referenceView);

                addView(newView);
                addView(referenceView);

            }
            changed = true;
        }
    }

    /**
     * Callback that receives a zero-based page position.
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
