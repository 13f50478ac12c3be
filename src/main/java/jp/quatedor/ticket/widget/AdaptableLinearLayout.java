package jp.quatedor.ticket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Simple ListView like widget which is backed by LinearLayout.
 * This widget be able to do scroll by ScrollView. So you can embed wider area by this widget.
 */
public class AdaptableLinearLayout extends LinearLayout {

    private ListAdapter mAdapter;
    private Drawable mDivider;
    private int mDividerHeight;

    public AdaptableLinearLayout(Context context) {
        super(context);
        mDivider = new ColorDrawable(Color.TRANSPARENT);
        // One pixel of transparent spacing between items unless changed.
        mDividerHeight = 1;

        init();
    }

    public AdaptableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDivider = new ColorDrawable(Color.TRANSPARENT);
        mDividerHeight = 1;
        loadAttribute(context ,attrs);

        init();
    }

    private void loadAttribute(Context context, AttributeSet attrs) {
        if (attrs != null) {
            int[] xAttribute = {
                    android.R.attr.divider,
                    android.R.attr.dividerHeight
            };
            TypedArray a = context.obtainStyledAttributes(attrs, xAttribute);
            // If attrs are present but set no divider, getDrawable returns null, which turns
            // dividers off instead of keeping the transparent default.
            mDivider = a.getDrawable(0); // index of android.R.attr.divider
            mDividerHeight = a.getDimensionPixelSize(1, mDividerHeight);
            a.recycle();
        }
    }

    /**
     * Always vertical; an orientation set in XML is overwritten.
     */
    private void init() {
        // Override orientation.
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Set data observer to the adapter. So you do not need to retry creating list again.
     */
    private DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reCreateList();
        }

        @Override
        public void onInvalidated() {
            reCreateList();
        }
    };

    /**
     * Set adapter for this widget.
     * @param adapter with ListAdapter.
     */
    public void setAdapter(ListAdapter adapter) {
        // Detach from the old adapter first so its later changes no longer rebuild this layout.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        mAdapter = adapter;
        reCreateList();

        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
    }


    /**
     *<p>Get adapter of this list.</p>
     *
     *@return ListAdapter.
     */
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Set divider of this list view. If parameter is null, this widget display no rule.
     * @param divider If null, display no rule.
     */
    public void setDivider(Drawable divider) {
        // setDivider and setDividerHeight take effect only at the next rebuild, when an adapter is
        // set or its data changes.
        mDivider = divider;
    }

    /**
     * Get rule image drawable.
     * @return Drawable.
     */
    public Drawable getDivider() {
        return mDivider;
    }

    /**
     * Set divider's height.
     * @param div height.
     */
    public void setDividerHeight(int div) {
        mDividerHeight = div;
    }

    /**
     * Get divider's height.
     * @return divider's height.
     */
    public int getDividerHeight() {
        return mDividerHeight;
    }

    /**
     * Re create list view.
     */
    private void reCreateList() {
        // Rebuilds every child from scratch. getView gets a null convertView, so no views are
        // reused.
        removeAllViews();
        // A null divider or a height of 0 or less shows no rules.
        boolean showDivider = mDivider != null && mDividerHeight > 0;
        LinearLayout.LayoutParams paramrule = new LayoutParams(LayoutParams.MATCH_PARENT, mDividerHeight);

        if (mAdapter != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                addView(mAdapter.getView(i, null, this));

                if (showDivider) {
                    View rule = new View(getContext());
                    // All rules share one Drawable instance.
                    rule.setBackground(mDivider);
                    // not show last divider.
                    if (i != count - 1) {
                        // Rules go only between items: 3 items give item, rule, item, rule, item.
                        addView(rule, paramrule);
                    }
                }
            }
        }
    }
}
