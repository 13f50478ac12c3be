package com.ixvabex.bootstrap.utils.link;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * URLのクリックをリスナーに渡す LinkMovementMethod.
 * <p>
 * It stays a LinkMovementMethod so that Linkify keeps it. When a listener is set, a tap released
 * over a URLSpan goes to the listener instead of the span's own onClick.
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

    private OnUrlClickListener mOnUrlClickListener;

    public MutableLinkMovementMethod() {
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mOnUrlClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (mOnUrlClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            URLSpan span = findUrlSpan(widget, buffer, event);
            if (span != null) {
                mOnUrlClickListener.onUrlClick(widget, Uri.parse(span.getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * タッチ位置の URLSpan を返す (なければ null)
     */
    private static URLSpan findUrlSpan(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) return null;
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    public interface OnUrlClickListener {
        void onUrlClick(TextView widget, Uri uri);
    }
}
