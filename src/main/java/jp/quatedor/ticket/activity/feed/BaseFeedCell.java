/*
 * Renders a feed entry's HTML-like description inside a list cell, either folded to a short
 * preview or expanded in full, splitting the text around img tags into linkified text views and
 * sized image views. bind stores the feed and picks one of the two layouts. The folded layout ends
 * in an expand label whose link uses the expand scheme; clicking it rebuilds the area in full and
 * tells the listener, so the owner can remember the state. Other links open a web screen or the
 * browser. initViews must run before bind, because bind and both layout methods use the views and
 * the width it looks up.
 */
package jp.quatedor.ticket.activity.feed;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvabex.bootstrap.utils.link.MutableLinkMovementMethod;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity2;
import jp.quatedor.ticket.model.Feed;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.LinkUrlUtil;
import jp.quatedor.ticket.widget.urlimageview.UrlImageView;

public class BaseFeedCell extends FrameLayout {
    /**
     * Character limits for folded text: the larger one applies when no image leads the
     * description, the smaller one to text that follows a leading image.
     */
    protected static final int LARGE_SUBSTRING_SLESHOLD = 200;
    protected static final int SMALL_SUBSTRING_SLESHOLD = 60;
    /**
     * Group numbers in IMAGE_TAG_PATTERN: group 2 is the src value, and groups 5 and 8 are the
     * width and height digits.
     */
    protected static final int REGEX_URL_INDEX = 2;
    protected static final int REGEX_WIDTH_INDEX = 5;
    protected static final int REGEX_HEIGHT_INDEX = 8;
    /**
     * Matches only tags where src, width and height appear in that order, each after one
     * whitespace character; the lazy value groups stop before trailing non-digits, so
     * width="640px" yields 640 in group 5.
     */
    protected static final java.util.regex.Pattern IMAGE_TAG_PATTERN = java.util.regex.Pattern.compile("<img.*?src=([\\\"'])(.*?)([\\\"'])\\swidth=([\\\"'])(.*?)([^0-9>]*?[\\\"'])\\sheight=([\\\"'])(.*?)([^0-9>]*?[\\\"']).*?>");

    // リンクとして扱う文字列のパターン
    protected Pattern LINK_PATTERN = Pattern
            .compile("(･･･さらに表示|https?://[^\\s]*)(\\s|$)");
    /**
     * The possessive URL match cannot backtrack, so a URL running straight into a space and the
     * expand label is left unlinked rather than linked in part. Both patterns are replaced from
     * string resources in createLinkifiedTextView before they are used.
     */
    protected Pattern LINK_TRUCNATED_PATTERN = Pattern
            .compile("(･･･さらに表示|https?://[^\\s]++(?!\\s･･･さらに表示))");

    // テキストを伏せて表示した際に付与する文字列
    protected static String TEXT_EXPAND_SUFFIX = " ･･･さらに表示";

    // url expandリンクのためのスキーマ
    protected static final String SCHEME_EXPAND = "expand";

    // テキストを伏せて表示した際に付与されるURL
    protected static final String URL_EXPAND = SCHEME_EXPAND + "://";

    /**
     * Cleared and refilled by each layout call.
     */
    protected LinearLayout mDescriptionArea;
    /**
     * Pixel width every description image is drawn at; image heights are scaled to it.
     */
    protected int mContentWidth;
    /**
     * Set at the end of bind and read only when the expand link is clicked.
     */
    protected OnExpandLabelClickedListener mListener;
    /**
     * Feed currently shown; click handlers read it at click time, so after the cell is recycled
     * they act on the latest bound feed.
     */
    protected Feed mFeed;

    private TextView mRibbon;
    private View mMargin;
    private View mShadow;

    @SuppressWarnings("UnusedDeclaration")
    public BaseFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the child views of the inflated layout; subclasses call it through super before
     * finding their own views.
     */
    protected void initViews() {
        mRibbon = (TextView) findViewById(R.id.cell_feed_ribbon);
        mMargin = findViewById(R.id.cell_feed_top_margin);
        mShadow = findViewById(R.id.cell_feed_shadow);
        mDescriptionArea = (LinearLayout) findViewById(R.id.cell_feed_description_area);
        mContentWidth = getResources().getDimensionPixelSize(R.dimen.feed_content_width);
    }

    public void bind(Feed feed, boolean topOfCategoryList, boolean isDescriptionExpanded, boolean isNormalUse, boolean isFirstFeed, OnExpandLabelClickedListener listener) {
        mFeed = feed;

        mMargin.setVisibility(View.VISIBLE);

        // The expanded state comes from the caller, which lets a recycled cell restore a feed the
        // user already expanded.
        if (isDescriptionExpanded) {
            setAllDescription(feed.getDescription());
        } else {
            setFoldedDescription(feed.getDescription());
        }

        mListener = listener;
    }

    /**
     * Builds the preview. A leading image is shown, followed by at most 60 characters up to the
     * next tag; otherwise at most 200 characters up to the first tag are shown. A 250-character
     * description with no tags shows its first 200 characters plus the expand label, while one of
     * 150 characters is shown whole without the label. When the first tag is not at the start, the
     * label is always kept.
     */
    protected void setFoldedDescription(String description) {
        mDescriptionArea.removeAllViews();

        String omittedText;

        // 畳まれるかどうか
        boolean isFolded = false;

        // 「さらに表示」を付与するかどうか
        boolean showExpandLabel = true;

        Matcher m = IMAGE_TAG_PATTERN.matcher(description);
        if (m.find()) {
            if (m.start() == 0) {
                // 最初に出現するimgが先頭にある場合のみ画像を表示
                Integer nh = scaledImageHeight(m);
                if (nh != null) {
                    UrlImageView contentThumbnail = new UrlImageView(getContext());
                    contentThumbnail.setUrlWithSize(m.group(REGEX_URL_INDEX), mContentWidth, nh);
                    mDescriptionArea.addView(contentThumbnail);
                }

                int start = m.end();
                // When another tag follows, the expand label stays even if the text is short,
                // because whatever comes after that tag is not shown.
                if (m.find(start)) {
                    // 次のタグ前までのテキストが SMALL_SUBSTRING_SLESHOLD を超えているかチェック
                    isFolded = (m.start() - start) > SMALL_SUBSTRING_SLESHOLD;

                    // 制限文字数を超えていれば制限文字数で
                    // 超えていなければ次のタグの前までで文字列を切る
                    omittedText = description.substring(start, isFolded ? start + SMALL_SUBSTRING_SLESHOLD : m.start());
                } else {
                    // タグ後のテキストが制限文字数を超えているかチェック
                    omittedText = description.substring(start);
                    isFolded = omittedText.length() > SMALL_SUBSTRING_SLESHOLD;

                    if (isFolded) {
                        omittedText = omittedText.substring(0, SMALL_SUBSTRING_SLESHOLD);
                    } else {
                        showExpandLabel = false;
                    }
                }

            } else {

                // タグ前のテキストが制限文字数を超えているかチェック
                isFolded = m.start() > LARGE_SUBSTRING_SLESHOLD;

                // 制限文字数を超えていれば制限文字数で
                // 超えていなければimgタグの前までで文字列を切る
                omittedText = description.substring(0, isFolded ? LARGE_SUBSTRING_SLESHOLD : m.start());
            }
        } else {
            // テキストの文字列数が制限数を超えているなら畳み込み確定
            isFolded = description.length() > LARGE_SUBSTRING_SLESHOLD;

            if (isFolded) {
                omittedText = description.substring(0, LARGE_SUBSTRING_SLESHOLD);
            } else {
                omittedText = description;
                showExpandLabel = false;
            }
        }

        // The second argument decides whether the expand label is appended, and the third selects
        // the truncated link pattern.
        mDescriptionArea.addView(createLinkifiedTextView(omittedText, showExpandLabel, isFolded));
    }

    /**
     * Walks the img tags in order: the text before each tag becomes a text view, the tag becomes
     * an image when its size is usable, and the text after the last tag is added at the end. For
     * "abc<img …>def" that gives the text "abc", the image, then "def". A tag whose size cannot be
     * parsed adds nothing.
     */
    protected void setAllDescription(String description) {
        mDescriptionArea.removeAllViews();

        Matcher m = IMAGE_TAG_PATTERN.matcher(description);
        int searchOffset = 0;

        // 各タグの終わり
        int end;
        while (m.find(searchOffset)) {

            int start = m.start();
            end = m.end();

            // タグ前のテキスト
            String textBeforeTag = description.substring(searchOffset, start);
            if (!TextUtils.isEmpty(textBeforeTag)) {
                mDescriptionArea.addView(createLinkifiedTextView(textBeforeTag, false, false));
            }

            // タグ部分を処理
            Integer nh = scaledImageHeight(m);
            if (nh != null) {
                UrlImageView contentThumbnail = new UrlImageView(getContext());
                contentThumbnail.setUrlWithSize(m.group(REGEX_URL_INDEX), mContentWidth, nh);
                mDescriptionArea.addView(contentThumbnail);
            }

            // Resuming after the tag's end keeps the tag markup out of the text views.
            searchOffset = end;
        }

        String rem = description.substring(searchOffset);
        if (!TextUtils.isEmpty(rem)) {
            mDescriptionArea.addView(createLinkifiedTextView(rem, false, false));
        }
    }

    /**
     * The height keeps the tag's aspect ratio at the content width, using integer division. For
     * example, 600 * 480 / 640 gives 450. Returns null when the tag's size is not usable.
     */
    protected Integer scaledImageHeight(Matcher m) {
        try {
            int rw = Integer.parseInt(m.group(REGEX_WIDTH_INDEX));
            int rh = Integer.parseInt(m.group(REGEX_HEIGHT_INDEX));
            // A zero width would divide by zero, so the image is skipped instead.
            if (rw == 0) {
                return null;
            }
            // Multiplying before dividing keeps the precision that integer division would
            // otherwise lose.
            return mContentWidth * rh / rw;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Turns a fragment into a TextView: line breaks become <br> so Html.fromHtml keeps them,
     * matches of the chosen pattern are linkified, and clicks are routed by URI scheme.
     */
    protected TextView createLinkifiedTextView(String text, boolean isFolded, boolean fullUrlOnly) {
        TextView descTextView = new TextView(getContext());
        // \r\n is replaced before \n so a CRLF break becomes a single <br> with no stray \r left
        // behind.
        text = java.util.regex.Pattern.compile("\r\n").matcher(text).replaceAll("<br>");
        text = java.util.regex.Pattern.compile("\n").matcher(text).replaceAll("<br>");

        // These resource values overwrite the defaults on every call; TEXT_EXPAND_SUFFIX is
        // static, so its value is shared by all cells.
        TEXT_EXPAND_SUFFIX = getResources().getString(R.string.show_more);
        LINK_PATTERN = Pattern.compile(getResources().getString(R.string.link_pattern));
        LINK_TRUCNATED_PATTERN = Pattern.compile(getResources().getString(R.string.link_trucnated_pattern));
        if (isFolded) {
            descTextView.setText(Html.fromHtml(text + " " + TEXT_EXPAND_SUFFIX));
        } else {
            descTextView.setText(Html.fromHtml(text));
        }

        MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri uri) {

                // The expand link is recognised only by its scheme; the area is rebuilt in full in
                // place, then the listener records the state.
                if (SCHEME_EXPAND.equals(uri.getScheme())) {
                    // uriクリックイベント expand(展開)

                    setAllDescription(mFeed.getDescription());
                    if (mListener != null) {
                        mListener.onExcpandLabelClicked(mFeed);
                    }
                    Analytics.sendEvent(getContext(), Analytics.EventWithLabel.FEED_EXPAND, mFeed.getItemId());

                } else {
                    // uriクリックイベント リンク

                    AbstractBaseActivity activity = (AbstractBaseActivity) getContext();
                    String url = uri.toString();
                    // Links carrying the external flag open in the browser with the flag removed;
                    // all others open in the in-app web screen.
                    if(LinkUrlUtil.hasExternalLinkFlag(url)){
                        activity.startBrowser(LinkUrlUtil.removeExternalLinkFlag(url), false);
                    }else{
                        if(activity != null) {
                            DefaultWebActivity2.start(activity, url);
                        }
                    }
                    Analytics.sendEvent(getContext(), Analytics.EventWithLabel.FEED_LINK, mFeed.getItemId());
                }
            }
        });
        descTextView.setMovementMethod(method);

        descTextView.setLongClickable(false);

        // Linkify passes each matched text here. The expand label, compared with the suffix minus
        // its leading space, maps to the expand URL. Any other match keeps group 1, which drops
        // the trailing whitespace that LINK_PATTERN includes.
        Linkify.TransformFilter linkifyFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {

                // 「さらに表示」は展開用のURLに置き換える
                if (TEXT_EXPAND_SUFFIX.trim().equals(url)) {
                    return URL_EXPAND;
                }

                return match.group(1);
            }
        };

        // リンク色を設定
        descTextView.setLinkTextColor(Color.parseColor("#E95384"));
        Linkify.addLinks(descTextView, fullUrlOnly ? LINK_TRUCNATED_PATTERN : LINK_PATTERN, null, null, linkifyFilter);
        // Runs after addLinks because it rebuilds the spans that Linkify just added.
        stripUnderlines(descTextView);
        return descTextView;
    }

    /**
     * Copies the text into a new SpannableString and removes each URLSpan, then puts it back over
     * the same range. Only the expand link is swapped for a grey span without underline; other
     * links keep their default look.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);

            // 「さらに表示」URLのみ下線なし・灰色にする
            if (URL_EXPAND.equals(span.getURL())) {
                span = new URLSpanNoUnderline(span.getURL(), "#a7a7a7");
            }
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * Draws a link without an underline, optionally in a given color; the color string is parsed
     * on every draw.
     */
    private class URLSpanNoUnderline extends URLSpan {

        String mColor = null;

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        public URLSpanNoUnderline(String url, String color) {
            super(url);
            mColor = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            if (mColor != null) {
                ds.setColor(Color.parseColor(mColor));
            }
        }
    }

    /**
     * Lets the list owner learn which feed was expanded, so it can pass the expanded state into
     * later bind calls.
     */
    public static interface OnExpandLabelClickedListener {
        void onExcpandLabelClicked(Feed feed);
    }
}
