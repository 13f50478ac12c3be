/*
 * Cell for feeds outside the information category. Besides the date and title, it sizes a video
 * thumbnail from the feed's aspect ratio and opens the video URL in a web screen when the
 * thumbnail is clicked. It overrides folding: a feed with a video thumbnail shows at most 60
 * characters of text before the first tag and never a leading image, while a feed without one
 * folds as the base cell does. The override reads mFeed, so it relies on the base bind storing the
 * feed before the description is laid out.
 */
package jp.quatedor.ticket.activity.feed;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.model.Feed;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.widget.textview.AutoShrinkTextView;
import jp.quatedor.ticket.widget.urlimageview.UrlImageView;

import org.apache.http.util.TextUtils;

public class FeedNewsCell extends BaseFeedCell {

    private TextView mDay;
    private AutoShrinkTextView mTitle;
    private UrlImageView mVideoThumbnail;

    private String mVideoUrl;

    @SuppressWarnings("UnusedDeclaration")
    public FeedNewsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views must be looked up right after inflation, because bind relies on them.
     */
    public static FeedNewsCell inflate(Context context) {
        FeedNewsCell cell = (FeedNewsCell) View.inflate(context, R.layout.view_feed_news_cell, null);
        cell.initViews();
        return cell;
    }

    @Override
    protected void initViews() {
        super.initViews();

        mTitle = (AutoShrinkTextView) findViewById(R.id.cell_feed_news_name);
        mDay = (TextView) findViewById(R.id.cell_feed_news_day);

        mVideoThumbnail = (UrlImageView) findViewById(R.id.cell_feed_video_thumbnail);
    }

    @Override
    public void bind(final Feed feed, boolean topOfCategoryList, boolean isExpand, boolean isNormalUse, boolean isFirstFeed, OnExpandLabelClickedListener listener) {
        super.bind(feed, topOfCategoryList, isExpand, isNormalUse, isFirstFeed, listener);

        // タイトルが空なら表示しない
        if (TextUtils.isEmpty(feed.getTitle())) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setText(feed.getTitle());
            mTitle.setVisibility(View.VISIBLE);
        }

        mDay.setText(feed.getPubDate());

        // 動画サムネイル処理
        Resources res = getResources();
        // The thumbnail width matches the content width used for description images.
        int videoWidth = res.getDimensionPixelSize(R.dimen.feed_content_width);
        int videoDefaultHeight =  res.getDimensionPixelSize(R.dimen.feed_video_default_height);

        String thumbnailUrl = feed.getVideoThumbnailUrl();
        if(!TextUtils.isEmpty(thumbnailUrl)){
            int videoHeight;
            float tmp = feed.getVideoThumbnailAspectRatio();
            // -1 marks a missing ratio and falls back to the default height; otherwise the height
            // is the width times the ratio, truncated, so 600 × 0.5625 = 337.5 gives 337.
            videoHeight = tmp != -1.0F ? (int)(videoWidth*tmp) : videoDefaultHeight;

            mVideoThumbnail.setUrlWithSize(thumbnailUrl, videoWidth, videoHeight);
            // Both branches leave the thumbnail GONE, though in this one its URL and size are
            // still loaded.
            mVideoThumbnail.setVisibility(View.GONE);
        }else{
            mVideoThumbnail.setVisibility(View.GONE);
        }

        // ビデオURLをセットするが、サムネイルは表示しないままにしておく
        mVideoUrl = feed.getVideoUrl();
        mVideoThumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty video URL the click does nothing, and no analytics event is sent.
                if (!TextUtils.isEmpty(mVideoUrl)) {
                    AbstractBaseActivity act = (AbstractBaseActivity) getContext();
                    if(act != null){
                        DefaultWebActivity.start(act, mVideoUrl);
                    }
                    Analytics.sendEvent(getContext(), Analytics.EventWithLabel.FEED_MOVIE, mFeed.getItemId());
                }

            }
        });
    }

    /**
     * Folding limits depend on whether the feed has a video thumbnail. With one, text before the
     * first tag is cut at 60 characters, and a tag at position 0 yields an empty text with only
     * the expand label, since m.start() is 0 and showExpandLabel stays true. Without one, a
     * leading image is shown with up to 60 characters after it, or else up to 200 characters
     * before the first tag.
     */
    @Override
    protected void setFoldedDescription(String description) {
        mDescriptionArea.removeAllViews();

        // 表示文章
        String omittedText;

        // 畳まれるかどうか
        boolean isFolded = false;

        // 「さらに表示」を付与するかどうか
        boolean showExpandLabel = true;

        Matcher m = IMAGE_TAG_PATTERN.matcher(description);

        // The feed, not the description, decides the limit, so bind must set mFeed before this
        // runs, as the base bind does.
        if (!TextUtils.isEmpty(mFeed.getVideoThumbnailUrl())) {
            // 動画がついている場合は最大表示文字数 SMALL_SUBSTRING_SLESHOLD

            if (m.find()) {
                // タグ前のテキストが制限文字数を超えているかチェック
                isFolded = m.start() > SMALL_SUBSTRING_SLESHOLD;
                omittedText = description.substring(0, isFolded ? SMALL_SUBSTRING_SLESHOLD : m.start());
            } else {
                isFolded = description.length() > SMALL_SUBSTRING_SLESHOLD;
                if (isFolded) {
                    omittedText = description.substring(0, SMALL_SUBSTRING_SLESHOLD);
                } else {
                    omittedText = description;
                    showExpandLabel = false;
                }
            }
        } else {

            if (m.find()) {
                if (m.start() != 0) {
                    // タグの前にテキストがあるのでタグ前までをテキスト化
                    isFolded = m.start() > LARGE_SUBSTRING_SLESHOLD;
                    omittedText = description.substring(0, isFolded ? LARGE_SUBSTRING_SLESHOLD : m.start());
                } else {
                    // 先頭のタグ部分を画像として処理
                    Integer nh = scaledImageHeight(m);
                    if (nh != null) {
                        UrlImageView contentThumbnail = new UrlImageView(getContext());
                        contentThumbnail.setUrlWithSize(m.group(REGEX_URL_INDEX), mContentWidth, nh);
                        mDescriptionArea.addView(contentThumbnail);
                    }

                    int start = m.end();
                    // When another tag follows, the expand label stays even if the text is short,
                    // because content past that tag is hidden.
                    if (m.find(start)) {
                        // 次のタグ前までのテキストが制限文字数を超えているかチェック
                        isFolded = (m.start() - start) > SMALL_SUBSTRING_SLESHOLD;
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
        }

        // The second argument controls the expand label, and the third picks the truncated link
        // pattern.
        mDescriptionArea.addView(createLinkifiedTextView(omittedText, showExpandLabel, isFolded));
    }

}
