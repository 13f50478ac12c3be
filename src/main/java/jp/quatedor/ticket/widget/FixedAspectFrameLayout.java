/*
 * Frame layout that derives one side from the other using a width-to-height ratio read from its
 * first styled attribute, with a default of 1.0 (square). When exactly one dimension is fixed, the
 * other is forced to an exact size before the normal frame measuring runs.
 */
package jp.quatedor.ticket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.quatedor.ticket.R;

/**
 * Frame layout with a fixed aspect ratio.
 */
public class FixedAspectFrameLayout extends FrameLayout {
    private float mAspectRate;

    public FixedAspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectFrameLayout);
        mAspectRate = array.getFloat(0, 1.0F);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // fix height.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // Example: width exactly 300 px at ratio 1.5 gives height 200; the int cast truncates,
            // so 301 px also gives 200.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(widthMeasureSpec)/mAspectRate), MeasureSpec.EXACTLY));
        }
        // fix width.
        else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // Example: height exactly 200 px at ratio 1.5 gives width 300.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int)(MeasureSpec.getSize(heightMeasureSpec)*mAspectRate), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else {
            // When both dimensions are exact or neither is, the specs pass through unchanged and
            // the ratio is not applied.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
