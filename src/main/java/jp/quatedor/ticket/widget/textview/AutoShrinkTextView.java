/*
 * Shrinks the text size until the widest line fits the width left inside the compound padding.
 * onMeasure, onSizeChanged and onTextChanged each call refitText, which always starts again from
 * the size captured at construction. It tries sizes on the scratch mTestPaint, a copy of the
 * view's paint, and changes the view's size only once.
 */
package jp.quatedor.ticket.widget.textview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字が幅に収まるまで文字サイズを縮める TextView.
 * <p>
 * The size given in the layout is the largest size. It is recomputed from that size whenever the
 * text or the width changes, so a recycled cell grows back for a shorter text.
 */
public class AutoShrinkTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;
    private static final float STEP_PX = 1;

    private final TextPaint mTestPaint = new TextPaint();
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        // The floor is capped at the layout size, so a layout size below 8sp is kept and never
        // grown.
        mMinTextSize = Math.min(mMaxTextSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width sets no limit, so there is nothing to fit.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            refitText(MeasureSpec.getSize(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(getWidth());
    }

    /**
     * 最大サイズから1pxずつ縮めて、一番長い行が幅に収まるサイズにする
     */
    private void refitText(int viewWidth) {
        // The TextView constructor sets the text before mMaxTextSize is known.
        if (mMaxTextSize <= 0) return;
        int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) return;

        String text = getText().toString();
        mTestPaint.set(getPaint());
        float size = mMaxTextSize;
        mTestPaint.setTextSize(size);
        // Steps down 1px at a time. Example: max 24px, and text that first fits at 21px, tries 24,
        // 23, 22 and stops at 21. If nothing fits, it stops at the floor and the text may still
        // overflow.
        while (size > mMinTextSize && widestLine(text) > available) {
            size = Math.max(mMinTextSize, size - STEP_PX);
            mTestPaint.setTextSize(size);
        }
        // Skips setTextSize when the size is unchanged, which avoids a needless relayout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private float widestLine(String text) {
        float widest = 0;
        // Text with no newline is measured as a single line, and empty text measures 0.
        for (String line : text.split("\n")) {
            widest = Math.max(widest, mTestPaint.measureText(line));
        }
        return widest;
    }
}
