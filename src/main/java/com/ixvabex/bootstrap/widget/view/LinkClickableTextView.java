/*
 * TextView that makes every match of a pattern in its current text clickable; a click on any match
 * calls one listener with the view itself. Call setText before setLink, because setLink reads
 * getText and replaces the text with a spannable copy.
 */
package com.ixvabex.bootstrap.widget.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkClickableTextView extends TextView{

    public LinkClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLink (String text, OnLinkClickListener onLinkClickListener)
    {
        CharSequence textChar = getText();
        // The argument is compiled as a regular expression, so characters such as . or ( act as
        // pattern syntax, and literal text needs quoting.
        Pattern pattern = Pattern.compile(text);

        Matcher matcher = pattern.matcher(textChar);
        Spannable spannable = new SpannableString(textChar);

        while(matcher.find())
        {
            int begin = matcher.start();
            int end = matcher.end();
            final Span span = new Span(onLinkClickListener);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of the span.
            spannable.setSpan(span, begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spannable);
        // Without LinkMovementMethod the view would not pass touches on to the spans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class Span extends ClickableSpan
    {
        private OnLinkClickListener mListener = null;

        public Span(OnLinkClickListener onLinkClickListener)
        {
            mListener = onLinkClickListener;
        }

        @Override
        public void onClick(View widget) {
            // With a null listener the span is still clickable but does nothing.
            if(mListener != null)
            {
                mListener.onLinkClick(LinkClickableTextView.this);
            }
        }

    }

    public interface OnLinkClickListener
    {
        public void onLinkClick(LinkClickableTextView view);
    }
}
